// Stand-in for Pixelmon's Species: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import java.util.List;
import java.util.Locale;

public final class Species {
    /** A few national dex numbers; species outside this list get dex 0. */
    private static final List<String> DEX = List.of("bulbasaur:1", "charmander:4", "squirtle:7", "pikachu:25", "gengar:94",
            "magikarp:129", "eevee:133", "mewtwo:150", "mew:151", "lugia:249", "rayquaza:384", "lucario:448", "hoopa:720");
    private final String name;
    private final int dex;

    private Species(String name, int dex) { this.name = name; this.dex = dex; }

    /** Stub-only: the species of this name (as Pixelmon's species registry would give it). */
    public static Species of(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        int dex = DEX.stream().filter(e -> e.startsWith(key + ":")).mapToInt(e -> Integer.parseInt(e.substring(key.length() + 1))).findFirst().orElse(0);
        return new Species(key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1), dex);
    }

    public String getName() { return name; }

    public int getDex() { return dex; }
}
