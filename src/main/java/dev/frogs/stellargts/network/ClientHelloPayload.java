/*
 * Client-to-server handshake payload carrying one protocol number as a varint. Its handler records
 * the sending player's UUID with the GTS client registry, but only when that number is 2 and the
 * sender is a server-side player.
 */
package dev.frogs.stellargts.network;

import dev.frogs.stellargts.service.GtsServices;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientHelloPayload(int protocol) implements CustomPacketPayload {
    public static final Type<ClientHelloPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "client_hello"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientHelloPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientHelloPayload decode(RegistryFriendlyByteBuf buf) {
            // Reads exactly one varint, mirroring the single write in encode.
            return new ClientHelloPayload(buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ClientHelloPayload payload) {
            buf.writeVarInt(payload.protocol());
        }
    };

    public static void handle(ClientHelloPayload payload, IPayloadContext context) {
        // Any other protocol value, or a context without a ServerPlayer, is ignored, so that
        // player is never remembered.
        if (payload.protocol() == 2 && context.player() instanceof ServerPlayer player) {
            GtsServices.clients().remember(player.getUUID());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
