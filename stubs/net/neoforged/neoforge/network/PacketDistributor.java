// Stand-in for NeoForge's PacketDistributor: not part of the mod.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Encodes each payload through its registered codec (as the wire would), then hands it to the connection. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) send(player, more);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.TO_CLIENT.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        registration.encode(new RegistryFriendlyByteBuf(player.registryAccess()), payload);
        player.connection.send(payload);
    }
}
