// Stand-in for Minecraft's DataComponentMap: not part of the mod.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Only lookup is offered here; the game's DataComponentMap is also iterable and has a key set, a
 * size and a stream, which this stub leaves out.
 */
public interface DataComponentMap {
    DataComponentMap EMPTY = builder().build();

    <T> T get(DataComponentType<? extends T> type);

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    static Builder builder() { return new Builder(); }

    static String toString(Map<DataComponentType<?>, ?> map) {
        return map.entrySet().stream().map(e -> e.getKey() + "=>" + e.getValue()).collect(Collectors.joining(", ", "{", "}"));
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<>(map));
            return new DataComponentMap() {
                @SuppressWarnings("unchecked")
                @Override public <T> T get(DataComponentType<? extends T> type) { return (T) copy.get(type); }
                @Override public String toString() { return DataComponentMap.toString(copy); }
            };
        }
    }
}
