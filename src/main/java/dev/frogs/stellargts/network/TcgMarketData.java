/*
 * Server-to-client payload carrying a listing id, an int request number and a JSON body. The codec
 * writes and reads the three fields in the same order with the same caps.
 */
package dev.frogs.stellargts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TcgMarketData(String listing, int request, String json) implements CustomPacketPayload {
    public static final Type<TcgMarketData> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "tcg_market_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TcgMarketData> CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf b, TcgMarketData p) {
            // The JSON cap is 192 × 1024 = 196,608 characters, far above the 160-character listing
            // cap. decode must use the same limits to accept what encode wrote.
            b.writeUtf(p.listing, 160); b.writeVarInt(p.request); b.writeUtf(p.json, 192 * 1024);
        }
        @Override public TcgMarketData decode(RegistryFriendlyByteBuf b) {
            return new TcgMarketData(b.readUtf(160), b.readVarInt(), b.readUtf(192 * 1024));
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
