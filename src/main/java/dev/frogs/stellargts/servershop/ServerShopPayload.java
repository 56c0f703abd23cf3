/*
 * Carries a shop state JSON string as a custom packet under stellar_gts:server_shop_state. The
 * codec writes and reads it as a UTF string limited to 262,144 characters in both directions.
 */
package dev.frogs.stellargts.servershop;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerShopPayload(String json) implements CustomPacketPayload {
	public static final Type<ServerShopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "server_shop_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopPayload> CODEC = StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.json, 262_144), buffer -> new ServerShopPayload(buffer.readUtf(262_144)));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
