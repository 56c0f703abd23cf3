// Stand-in for Minecraft's StreamDecoder: not part of the mod.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
