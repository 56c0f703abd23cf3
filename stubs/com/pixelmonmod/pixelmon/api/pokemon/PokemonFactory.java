// Stand-in for Pixelmon's PokemonFactory: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.Locale;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class PokemonFactory {
    private PokemonFactory() {}

    public static Pokemon create(Species species) { return new Pokemon(species, 1); }

    public static Pokemon create(CompoundTag nbt, HolderLookup.Provider registries) { return new Pokemon().readFromNBT(nbt, registries); }

    /**
     * Stub-only, for the console host: {@code "pikachu 12 egg untradeable"}
     * (species, then an optional level, then flags in any order).
     */
    public static Pokemon fromSpec(String spec) {
        String[] words = spec.trim().split("\\s+");
        Pokemon pokemon = create(Species.of(words[0]));
        for (int i = 1; i < words.length; i++) {
            String word = words[i], key = word.toLowerCase(Locale.ROOT);
            if (key.matches("\\d+")) { pokemon.setLevel(Integer.parseInt(key)); pokemon.setHealth(10 + 2 * pokemon.getPokemonLevel()); }
            else if (key.equals("egg")) pokemon.setEgg(true);
            else if (key.equals("untradeable")) pokemon.setUntradeable(true);
            else throw new IllegalArgumentException("Unknown Pokemon spec word: " + word);
        }
        return pokemon;
    }
}
