/*
 * Client-to-server query naming a listing, with a request number and printing and currency
 * strings. StellarGtsNetwork hands it to TcgInlineCharts.request for server players.
 */
package dev.frogs.stellargts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TcgMarketQuery(String listing, int request, String printing, String currency) implements CustomPacketPayload {
    public static final Type<TcgMarketQuery> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "tcg_market_query"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TcgMarketQuery> CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf b, TcgMarketQuery p) {
            // The caps are 160 for listing, 40 for printing and 128 for currency. The 160 listing
            // cap matches TcgMarketData and the listingId cap in MarketActionPayload, and decode
            // mirrors this order.
            b.writeUtf(p.listing, 160); b.writeVarInt(p.request); b.writeUtf(p.printing, 40); b.writeUtf(p.currency, 128);
        }
        @Override public TcgMarketQuery decode(RegistryFriendlyByteBuf b) {
            return new TcgMarketQuery(b.readUtf(160), b.readVarInt(), b.readUtf(40), b.readUtf(128));
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
