// Stand-in for Minecraft's ScoreAccess: not part of the mod.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();
    void set(int value);
}
