// Stand-in for Pixelmon's Pokemon: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties;
import com.pixelmonmod.pixelmon.api.pokemon.stats.EVStore;
import com.pixelmonmod.pixelmon.api.pokemon.stats.IVStore;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** One Pokémon: what it is, its flags, stats and persistent data, written to and read from NBT. */
public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species = Species.of("missingno");
    private String form = "";
    private String palette = "none";
    private String nickname = "";
    private int level = 1;
    private int health = 1;
    private boolean egg;
    private boolean untradeable;
    private Gender gender = Gender.NONE;
    private Nature nature = Nature.HARDY;
    private IVStore ivs = new IVStore(new int[6]);
    private EVStore evs = new EVStore(new int[6]);
    private CompoundTag persistentData = new CompoundTag();

    /** A fresh wild-like Pokémon: random nature, gender and IVs; health from its level. */
    Pokemon(Species species, int level) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        this.species = species;
        this.level = level;
        // Health here is simply 10 + 2 × level (level 12 gives 34), whereas Pixelmon works out HP
        // from the species' base stats, IVs, EVs and level.
        this.health = 10 + 2 * level;
        // Every species gets male or female at even odds, genderless ones included, whereas
        // Pixelmon follows each species' gender ratio.
        this.gender = random.nextBoolean() ? Gender.MALE : Gender.FEMALE;
        this.nature = Nature.values()[random.nextInt(Nature.values().length)];
        this.ivs = new IVStore(random.ints(6, 0, 32).toArray());
    }

    Pokemon() {}

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Species getSpecies() { return species; }
    public Stats getForm() { return new Stats(form); }
    public PaletteProperties getPalette() { return new PaletteProperties(palette); }
    public boolean isShiny() { return palette.equals("shiny"); }
    public String getNickname() { return nickname.isEmpty() ? null : nickname; }
    public String getDisplayName() { return nickname.isEmpty() ? species.getName() : nickname; }
    public int getPokemonLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getHealth() { return health; }
    public void setHealth(int health) { this.health = Math.max(0, health); }
    public boolean isEgg() { return egg; }
    /** Stub-only: makes this Pokémon an egg (or hatches it). */
    public void setEgg(boolean egg) { this.egg = egg; }
    public boolean isUntradeable() { return untradeable; }
    public void setUntradeable(boolean untradeable) { this.untradeable = untradeable; }
    public Gender getGender() { return gender; }
    public Nature getNature() { return nature; }
    public IVStore getIVs() { return ivs; }
    public EVStore getEVs() { return evs; }
    public CompoundTag getPersistentData() { return persistentData; }

    public CompoundTag writeToNBT(CompoundTag nbt, HolderLookup.Provider registries) {
        nbt.putUUID("UUID", uuid);
        nbt.putString("Species", species.getName());
        nbt.putString("Form", form);
        nbt.putString("Palette", palette);
        nbt.putString("Nickname", nickname);
        nbt.putInt("Level", level);
        nbt.putInt("Health", health);
        nbt.putBoolean("Egg", egg);
        nbt.putBoolean("Untradeable", untradeable);
        nbt.putString("Gender", gender.name());
        nbt.putString("Nature", nature.name());
        nbt.putIntArray("IVs", ivs.getArray());
        nbt.putIntArray("EVs", evs.getArray());
        nbt.put("PersistentData", persistentData.copy());
        return nbt;
    }

    /** Throws on a tag that is not a Pokémon, as the real reader does on malformed data. */
    public Pokemon readFromNBT(CompoundTag nbt, HolderLookup.Provider registries) {
        if (!nbt.hasUUID("UUID") || nbt.getString("Species").isBlank()) throw new IllegalArgumentException("Not a Pokemon tag");
        uuid = nbt.getUUID("UUID");
        species = Species.of(nbt.getString("Species"));
        form = nbt.getString("Form");
        palette = nbt.getString("Palette");
        nickname = nbt.getString("Nickname");
        level = nbt.getInt("Level");
        health = nbt.getInt("Health");
        egg = nbt.getBoolean("Egg");
        untradeable = nbt.getBoolean("Untradeable");
        gender = Gender.valueOf(nbt.getString("Gender"));
        nature = Nature.valueOf(nbt.getString("Nature"));
        ivs = new IVStore(stats(nbt.getIntArray("IVs")));
        evs = new EVStore(stats(nbt.getIntArray("EVs")));
        persistentData = nbt.getCompound("PersistentData").copy();
        return this;
    }

    private static int[] stats(int[] values) {
        if (values.length != 6) throw new IllegalArgumentException("Bad stat array");
        return values;
    }
}
