package dev.frogs.stellargts.storage;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * A CompoundTag as SNBT text. The game's writer sorts keys, so equal tags give the same text (it
 * is compared and hashed), and the text reads back to an equal tag.
 */
public final class NbtStorageCodec {
    private NbtStorageCodec() {}

    public static String encode(CompoundTag tag) {
        return tag.toString();
    }

    /** "" and null (nothing stored, e.g. an item listing) give an empty tag; unreadable text throws. */
    public static CompoundTag decode(String text) {
        if (text == null || text.isEmpty()) return new CompoundTag();
        try {
            return TagParser.parseTag(text);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException("Unreadable stored NBT: " + e.getMessage(), e);
        }
    }
}
