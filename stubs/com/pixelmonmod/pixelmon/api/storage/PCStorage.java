// Stand-in for Pixelmon's PCStorage: not part of the mod.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.UUID;

/** The PC: 30 boxes of 30 slots, as one run of slots. */
public class PCStorage extends PokemonStorage {
    public PCStorage(UUID uuid) { super(uuid, 30 * 30); }
}
