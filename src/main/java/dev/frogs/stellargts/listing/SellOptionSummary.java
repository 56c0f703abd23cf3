/*
 * Carries one option a player could put up for sale to the network and back, with a codec that
 * writes and reads its nine fields in one fixed order, each string under its own length cap.
 * Decode and encode must keep the same field order and caps, or every later field is misread.
 * readList reads a VarInt count and then that many entries with the same codec.
 */
package dev.frogs.stellargts.listing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record SellOptionSummary(
        String kind,
        int slot,
        String title,
        String details,
        String cardDetails,
        boolean sellable,
        String reason,
        String assetId,
        ItemStack icon
) {
    /**
     * Shared cap for both detail strings; writeUtf rejects a longer string instead of cutting it,
     * so text sent here must already fit.
     */
    private static final int DETAILS_LIMIT = 16384;

    public static final StreamCodec<RegistryFriendlyByteBuf, SellOptionSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SellOptionSummary decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so these reads run in the exact
            // order encode writes the fields.
            return new SellOptionSummary(
                    buf.readUtf(16),
                    buf.readVarInt(),
                    buf.readUtf(128),
                    buf.readUtf(DETAILS_LIMIT),
                    buf.readUtf(DETAILS_LIMIT),
                    buf.readBoolean(),
                    buf.readUtf(128),
                    buf.readUtf(160),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SellOptionSummary value) {
            buf.writeUtf(value.kind(), 16);
            buf.writeVarInt(value.slot());
            buf.writeUtf(value.title(), 128);
            buf.writeUtf(value.details(), DETAILS_LIMIT);
            buf.writeUtf(value.cardDetails(), DETAILS_LIMIT);
            buf.writeBoolean(value.sellable());
            buf.writeUtf(value.reason(), 128);
            buf.writeUtf(value.assetId(), 160);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.icon());
        }
    };

    /**
     * Expects the count to come first as a VarInt; a negative count makes the ArrayList
     * constructor throw before any entry is read.
     */
    public static List<SellOptionSummary> readList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<SellOptionSummary> options = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            options.add(STREAM_CODEC.decode(buf));
        }
        return options;
    }
}
