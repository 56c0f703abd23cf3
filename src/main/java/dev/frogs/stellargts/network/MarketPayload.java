/*
 * Server-to-client payload holding the full state of a market screen: style and view names,
 * paging, the search query, listing and sell-option summaries, price limits, duration bounds and
 * live-search settings. The codec writes the fields in a fixed order, and decode reads them back
 * in that same order. Each list is written as a varint count, then each element through its own
 * codec.
 */
package dev.frogs.stellargts.network;

import dev.frogs.stellargts.listing.ListingSummary;
import dev.frogs.stellargts.listing.SellOptionSummary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MarketPayload(
        String style,
        String view,
        int page,
        int totalPages,
        String query,
        boolean mine,
        List<ListingSummary> listings,
        List<SellOptionSummary> sellOptions,
        double minItemPrice,
        double minPokemonPrice,
        double minCreditPrice,
        double maxPrice,
        int minDurationSeconds,
        int defaultDurationSeconds,
        int maxDurationSeconds,
        boolean liveSearchEnabled,
        int liveSearchDelayTicks
) implements CustomPacketPayload {
    public static final Type<MarketPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "market"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MarketPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MarketPayload decode(RegistryFriendlyByteBuf buf) {
            // Each read limit matches the write limit in encode (32, 16, 128). A string longer
            // than its limit makes the read or write throw.
            String style = buf.readUtf(32);
            String view = buf.readUtf(16);
            int page = buf.readVarInt();
            int totalPages = buf.readVarInt();
            String query = buf.readUtf(128);
            boolean mine = buf.readBoolean();
            // The count comes from the wire and is used as the initial list capacity. The loop
            // then decodes exactly that many summaries.
            int size = buf.readVarInt();
            List<ListingSummary> listings = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                listings.add(ListingSummary.STREAM_CODEC.decode(buf));
            }
            int sellSize = buf.readVarInt();
            List<SellOptionSummary> sellOptions = new ArrayList<>(sellSize);
            for (int i = 0; i < sellSize; i++) {
                sellOptions.add(SellOptionSummary.STREAM_CODEC.decode(buf));
            }
            // Java evaluates arguments left to right, so these reads run in encode's write order:
            // four doubles (item, Pokemon and credit minimums, max price), three duration varints,
            // the live-search flag and its delay. Reordering the constructor parameters would
            // misread the stream.
            return new MarketPayload(style, view, page, totalPages, query, mine, listings, sellOptions,
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, MarketPayload payload) {
            buf.writeUtf(payload.style(), 32);
            buf.writeUtf(payload.view(), 16);
            // Varints take fewer bytes for small non-negative numbers, but a negative value always
            // takes five bytes.
            buf.writeVarInt(payload.page());
            buf.writeVarInt(payload.totalPages());
            buf.writeUtf(payload.query(), 128);
            buf.writeBoolean(payload.mine());
            // The count must precede the elements so decode knows how many entries to read before
            // the sell-option count.
            buf.writeVarInt(payload.listings().size());
            for (ListingSummary summary : payload.listings()) {
                ListingSummary.STREAM_CODEC.encode(buf, summary);
            }
            buf.writeVarInt(payload.sellOptions().size());
            for (SellOptionSummary option : payload.sellOptions()) {
                SellOptionSummary.STREAM_CODEC.encode(buf, option);
            }
            // The trailing limits are written after both lists. Any added field must be placed at
            // the same position in decode.
            buf.writeDouble(payload.minItemPrice());
            buf.writeDouble(payload.minPokemonPrice());
            buf.writeDouble(payload.minCreditPrice());
            buf.writeDouble(payload.maxPrice());
            buf.writeVarInt(payload.minDurationSeconds());
            buf.writeVarInt(payload.defaultDurationSeconds());
            buf.writeVarInt(payload.maxDurationSeconds());
            buf.writeBoolean(payload.liveSearchEnabled());
            buf.writeVarInt(payload.liveSearchDelayTicks());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
