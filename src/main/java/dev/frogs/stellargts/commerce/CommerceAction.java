/*
 * Network payload carrying an action name, a target id and a JSON body, registered as
 * stellar_gts:commerce_action. The codec writes and reads the three strings in the same order,
 * with caps of 32, 64 and 8192 characters.
 */
package dev.frogs.stellargts.commerce;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CommerceAction(String action, String id, String json) implements CustomPacketPayload {
    public static final Type<CommerceAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts", "commerce_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CommerceAction> CODEC = StreamCodec.of((buf, value) -> {
        buf.writeUtf(value.action, 32); buf.writeUtf(value.id, 64); buf.writeUtf(value.json, 8192);
    }, buf -> new CommerceAction(buf.readUtf(32), buf.readUtf(64), buf.readUtf(8192)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
