// Stand-in for Minecraft's Registry: not part of the mod.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);
    T get(ResourceLocation name);
    boolean containsKey(ResourceLocation name);
    Set<ResourceLocation> keySet();

    /**
     * Casts to this stub's DefaultedMappedRegistry, where the game accepts any writable registry.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation name, T value) {
        ((DefaultedMappedRegistry<V>) registry).register(name, value);
        return value;
    }
}
