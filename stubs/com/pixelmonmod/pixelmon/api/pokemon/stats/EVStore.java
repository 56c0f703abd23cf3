// Stand-in for Pixelmon's EVStore: not part of the mod.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public final class EVStore {
    private final int[] values;

    public EVStore(int[] values) { this.values = values.clone(); }

    public int getStat(BattleStatsType stat) { return values[stat.ordinal()]; }

    public int[] getArray() { return values.clone(); }
}
