/*
 * Network payload that carries one server-shop action as a JSON string, identified by the
 * stellar_gts:server_shop_action type. Its codec writes and reads that string with the same length
 * cap.
 */
package dev.frogs.stellargts.servershop;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerShopAction(String json) implements CustomPacketPayload {
    public static final Type<ServerShopAction> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellar_gts", "server_shop_action")
    );
    /**
     * Both directions cap the string at 48 * 1024 = 49152 characters; longer text makes the codec
     * throw rather than truncate.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopAction> CODEC = StreamCodec.of(
            (b, p) -> b.writeUtf(p.json, 48 * 1024),
            b -> new ServerShopAction(b.readUtf(48 * 1024))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
