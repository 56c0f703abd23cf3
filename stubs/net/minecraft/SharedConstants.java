// Stand-in for Minecraft's SharedConstants: not part of the mod.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.21.1";

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
