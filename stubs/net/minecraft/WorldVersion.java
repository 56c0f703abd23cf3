// Stand-in for Minecraft's WorldVersion: not part of the mod.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
