// Stand-in for Pixelmon's IStorageSaveAdapter: not part of the mod.
package com.pixelmonmod.pixelmon.api.storage;

import net.minecraft.core.HolderLookup;

public interface IStorageSaveAdapter {
    void save(PokemonStorage storage, HolderLookup.Provider registries);
}
