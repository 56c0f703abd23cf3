/*
 * Round-trips item stacks through ItemStackJson and NBT tags through NbtStorageCodec. Each check
 * confirms that decoding restores the value and that encoding gives the same text every time.
 * Empty and unreadable inputs must decode to empty values.
 */
package dev.frogs.stellargts.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageCodecsTest {
    @Test void namedItemWithLoreSurvivesJsonAndEncodesTheSameTwice(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir);
        ItemStack stack = new ItemStack(Items.DIAMOND, 3);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("first"), Component.literal("second"))));
        String json = ItemStackJson.encode(server, stack).toString();
        ItemStack back = ItemStackJson.decode(server, JsonParser.parseString(json));
        // The name, lore and count survive the round trip through JSON text.
        assertTrue(ItemStack.isSameItemSameComponents(stack, back));
        assertEquals(3, back.getCount());
        assertEquals("Shiny", back.getHoverName().getString());
        // A copy and the decoded stack both encode to the identical string.
        assertEquals(json, ItemStackJson.encode(server, stack.copy()).toString());
        assertEquals(json, ItemStackJson.encode(server, back).toString());
    }

    @Test void nothingToDecodeGivesAFreshEmptyStack(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir);
        // null, JSON null, an empty object and a bare string each decode to an empty stack that is
        // a new object, not the shared ItemStack.EMPTY.
        for (var json : new com.google.gson.JsonElement[] {null, JsonNull.INSTANCE, JsonParser.parseString("{}"), JsonParser.parseString("\"junk\"")}) {
            ItemStack stack = ItemStackJson.decode(server, json);
            assertTrue(stack.isEmpty());
            assertNotSame(ItemStack.EMPTY, stack);
        }
        // An empty stack encodes as {}.
        assertEquals("{}", ItemStackJson.encode(server, ItemStack.EMPTY).toString());
    }

    @Test void nbtRoundTripsAndEmptyTextIsAnEmptyTag() {
        CompoundTag tag = new CompoundTag();
        // Embedded quotes, a UUID and a nested long exercise escaping and typed values in the text
        // form.
        tag.putString("species", "Pikachu \"Sparky\"");
        tag.putInt("level", 12);
        tag.putUUID("uuid", UUID.randomUUID());
        CompoundTag data = new CompoundTag();
        data.putLong("created_at", 1_700_000_000_000L);
        tag.put("persistent", data);
        String text = NbtStorageCodec.encode(tag);
        assertEquals(tag, NbtStorageCodec.decode(text));
        // Decoding and then re-encoding gives back the same text.
        assertEquals(text, NbtStorageCodec.encode(NbtStorageCodec.decode(text)));
        // An empty string and null both decode to an empty tag.
        assertTrue(NbtStorageCodec.decode("").isEmpty());
        assertTrue(NbtStorageCodec.decode(null).isEmpty());
    }
}
