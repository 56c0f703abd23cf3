// Stand-in for Minecraft's Packet: not part of the mod.
package net.minecraft.network.protocol;

/** A message to a client, addressed to its listener type T. */
public interface Packet<T> { }
