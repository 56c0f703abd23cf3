// Stand-in for Minecraft's DataComponents: not part of the mod.
package net.minecraft.core.component;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public class DataComponents {
    static final Map<String, DataComponentType<?>> BY_NAME = new HashMap<>();
    /** A component as its JSON text inside a string, like the game's flat component codec. */
    private static final Codec<Component> TEXT = Codec.STRING.flatXmap(json -> {
        try {
            Component c = Component.Serializer.fromJson(json, RegistryAccess.EMPTY);
            return c != null ? DataResult.success(c) : DataResult.error(() -> "Empty text component");
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Invalid text component: " + e.getMessage());
        }
    }, c -> DataResult.success(Component.Serializer.toJson(c, RegistryAccess.EMPTY)));

    /** On the network as SNBT, which keeps every tag type (JSON does not). */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC, StreamCodec.of(
            (buf, data) -> buf.writeUtf(data.copyTag().toString(), 262144), buf -> {
                // The game sends custom data as binary NBT. Here the tag goes as its SNBT text, at
                // most 262144 characters, and TagParser reads it back.
                try {
                    return CustomData.of(TagParser.parseTag(buf.readUtf(262144)));
                } catch (CommandSyntaxException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", range(1, 99));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", range(1, Integer.MAX_VALUE));
    public static final DataComponentType<Integer> DAMAGE = register("damage", range(0, Integer.MAX_VALUE));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
    public static final DataComponentType<ItemLore> LORE = register("lore", TEXT.listOf().flatXmap(
            lines -> lines.size() > ItemLore.MAX_LINES ? DataResult.error(() -> "Too many lore lines") : DataResult.success(new ItemLore(lines)),
            lore -> DataResult.success(lore.lines())));
    public static final DataComponentType<Rarity> RARITY = register("rarity", Codec.STRING.flatXmap(name -> {
        for (Rarity r : Rarity.values()) if (r.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(r);
        return DataResult.error(() -> "Unknown rarity: " + name);
    }, r -> DataResult.success(r.name().toLowerCase(Locale.ROOT))));

    private static Codec<Integer> range(int min, int max) {
        return Codec.INT.flatXmap(check(min, max), check(min, max));
    }

    private static java.util.function.Function<Integer, DataResult<Integer>> check(int min, int max) {
        return v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    private static <T> DataComponentType<T> register(String path, Codec<T> codec) {
        // Each component without its own stream codec goes over the network as the JSON text of
        // its codec, for example max_stack_size 64 as the string "64". The game gives each type a
        // binary stream codec instead, such as a varint for the integer components.
        return register(path, codec, StreamCodec.of(
                (buf, value) -> buf.writeUtf(codec.encodeStart(buf.registryAccess().createSerializationContext(JsonOps.INSTANCE), value).getOrThrow().toString(), 262144),
                buf -> codec.parse(buf.registryAccess().createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(buf.readUtf(262144))).getOrThrow()));
    }

    private static <T> DataComponentType<T> register(String path, Codec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
        String name = "minecraft:" + path;
        DataComponentType<T> type = new DataComponentType<>() {
            @Override public Codec<T> codec() { return codec; }
            @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
            @Override public String toString() { return name; }
        };
        BY_NAME.put(name, type);
        return type;
    }
}
