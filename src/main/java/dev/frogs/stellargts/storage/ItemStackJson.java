package dev.frogs.stellargts.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * An ItemStack as JSON through the game's own item codec, components included. Object keys are
 * sorted, so equal stacks always give the same text (it is hashed and compared).
 */
public final class ItemStackJson {
    private ItemStackJson() {}

    /** The empty stack gives {}; a stack the codec refuses (e.g. a count above 99) throws. */
    public static JsonElement encode(MinecraftServer server, ItemStack stack) {
        return sorted(ItemStack.OPTIONAL_CODEC.encodeStart(ops(server), stack).getOrThrow());
    }

    /**
     * null, JSON null, {} and anything undecodable give an empty stack. It is a fresh one, never the
     * shared ItemStack.EMPTY, because callers decorate the result.
     */
    public static ItemStack decode(MinecraftServer server, JsonElement json) {
        ItemStack stack = json == null ? ItemStack.EMPTY : ItemStack.OPTIONAL_CODEC.parse(ops(server), json).result().orElse(ItemStack.EMPTY);
        return stack.isEmpty() ? new ItemStack(Items.AIR) : stack;
    }

    private static DynamicOps<JsonElement> ops(MinecraftServer server) {
        return server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    private static JsonElement sorted(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            element.getAsJsonArray().forEach(e -> out.add(sorted(e)));
            return out;
        }
        if (!element.isJsonObject()) return element;
        JsonObject out = new JsonObject();
        new TreeMap<>(element.getAsJsonObject().asMap()).forEach((k, v) -> out.add(k, sorted(v)));
        return out;
    }
}
