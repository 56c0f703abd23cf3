// Stand-in for Pixelmon's PokemonStorage: not part of the mod.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A fixed number of slots, each empty or holding one Pokémon. */
public abstract class PokemonStorage {
    public final UUID uuid;
    protected final Pokemon[] slots;

    protected PokemonStorage(UUID uuid, int size) { this.uuid = uuid; this.slots = new Pokemon[size]; }

    public synchronized Pokemon get(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : null; }

    public synchronized void set(int slot, Pokemon pokemon) { slots[slot] = pokemon; }

    public synchronized boolean hasSpace() { return getFirstEmptyPosition() >= 0; }

    /** Puts the Pokémon into the first empty slot; false when full. */
    public synchronized boolean add(Pokemon pokemon) {
        int slot = getFirstEmptyPosition();
        if (slot < 0) return false;
        slots[slot] = pokemon;
        return true;
    }

    protected int getFirstEmptyPosition() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    public synchronized CompoundTag writeToNBT(CompoundTag nbt, HolderLookup.Provider registries) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) nbt.put("slot" + i, slots[i].writeToNBT(new CompoundTag(), registries));
        return nbt;
    }
}
