// Stand-in for Minecraft's DefaultedMappedRegistry: not part of the mod.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public DefaultedMappedRegistry(String defaultKey) { this.defaultKey = ResourceLocation.parse(defaultKey); }

    /**
     * Unlike the game's registry, this stub is never frozen, so registration is accepted at any
     * time.
     */
    synchronized void register(ResourceLocation name, T value) {
        if (byKey.containsKey(name) || byValue.containsKey(value)) throw new IllegalStateException("Duplicate registration " + name);
        byKey.put(name, value);
        byValue.put(value, name);
    }

    @Override public ResourceLocation getKey(T value) { return byValue.getOrDefault(value, defaultKey); }
    @Override public T get(ResourceLocation name) {
        T value = name == null ? null : byKey.get(name);
        return value != null ? value : byKey.get(defaultKey);
    }
    @Override public boolean containsKey(ResourceLocation name) { return byKey.containsKey(name); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byKey.keySet()); }
}
