/*
 * Network payload that carries admin state as a single JSON string under the
 * stellar_gts:admin_state id.
 */
package dev.frogs.stellargts.admin;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdminPayload(String json) implements CustomPacketPayload {
    public static final Type<AdminPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts","admin_state"));
    /**
     * The codec writes and reads the string with a 262144-character cap, so longer JSON fails to
     * encode and longer input fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,AdminPayload> CODEC=StreamCodec.of(
            (buf,payload)->buf.writeUtf(payload.json,262144),buf->new AdminPayload(buf.readUtf(262144)));
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
