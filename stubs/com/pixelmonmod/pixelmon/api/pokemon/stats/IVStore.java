// Stand-in for Pixelmon's IVStore: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public final class IVStore {
    private final int[] values;

    public IVStore(int[] values) { this.values = values.clone(); }

    public int getStat(BattleStatsType stat) { return values[stat.ordinal()]; }

    public int[] getArray() { return values.clone(); }
}
