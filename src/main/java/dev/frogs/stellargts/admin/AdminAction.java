/*
 * Defines a custom network payload that carries an admin action as a single JSON string,
 * registered under the admin_action id in this mod's namespace.
 */
package dev.frogs.stellargts.admin;

import dev.frogs.stellargts.StellarGTS;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdminAction(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AdminAction> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(StellarGTS.MODID, "admin_action"));
    /**
     * The string is written and read with a 49152-character cap, so longer JSON fails to encode or
     * decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminAction> CODEC = StreamCodec.of(
            (b, p) -> b.writeUtf(p.json, 49152), b -> new AdminAction(b.readUtf(49152)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
