// Stand-in for Minecraft's DataComponentPatch: not part of the mod.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Changes to an item's default components: a value per set component, empty for a removed one ("!id" in codecs). */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<T, T> out = new LinkedHashMap<>();
            for (var e : patch.map.entrySet()) {
                if (e.getValue().isEmpty()) {
                    out.put(ops.createString("!" + e.getKey()), ops.emptyMap());
                    continue;
                }
                DataResult<T> value = ((Codec<Object>) e.getKey().codec()).encodeStart(ops, e.getValue().get());
                if (value.isError()) return value;
                out.put(ops.createString(e.getKey().toString()), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMapEntries(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
                StringBuilder errors = new StringBuilder();
                entries.accept((k, v) -> {
                    String key = ops.getStringValue(k).result().orElse("");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : DataComponents.BY_NAME.get(id.toString());
                    if (type == null) {
                        errors.append("No component with type: '").append(key).append("' ");
                        return;
                    }
                    if (removed) map.put(type, Optional.empty());
                    else type.codec().parse(ops, v).resultOrPartial(m -> errors.append(key).append(": ").append(m).append(' '))
                            .ifPresent(value -> map.put(type, Optional.of(value)));
                });
                return errors.isEmpty() ? DataResult.success(new DataComponentPatch(map)) : DataResult.error(() -> errors.toString().trim());
            });
        }
    };

    /** The number of entries, then per entry its type id, whether it is set, and the value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of((buf, patch) -> {
        // Unlike the game, this stub writes one count for set and removed entries together, and
        // each type's id as text. The game writes the two counts apart and names each type by its
        // registry number.
        buf.writeVarInt(patch.map.size());
        patch.map.forEach((type, value) -> {
            buf.writeUtf(type.toString());
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> write(buf, type, v));
        });
    }, buf -> {
        Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            String id = buf.readUtf();
            DataComponentType<?> type = DataComponents.BY_NAME.get(id);
            if (type == null) throw new IllegalStateException("Unknown component type " + id);
            map.put(type, buf.readBoolean() ? Optional.of(type.streamCodec().decode(buf)) : Optional.empty());
        }
        return new DataComponentPatch(map);
    });

    final Map<DataComponentType<?>, Optional<?>> map;

    @SuppressWarnings("unchecked")
    private static <T> void write(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map)); }

    public boolean isEmpty() { return map.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && map.equals(p.map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() {
        return map.entrySet().stream().map(e -> e.getValue().map(v -> e.getKey() + "=>" + v).orElse("!" + e.getKey()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
