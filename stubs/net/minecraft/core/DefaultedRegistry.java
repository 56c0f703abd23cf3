// Stand-in for Minecraft's DefaultedRegistry: not part of the mod.
package net.minecraft.core;

/** get and getKey answer the default entry (air for items) for unknown names and values. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
