/*
 * Carries one JSON string as a custom packet of type stellar_gts:commerce_state; the codec writes
 * and reads it as UTF with the same 262144 limit on both sides.
 */
package dev.frogs.stellargts.commerce;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CommercePayload(String json) implements CustomPacketPayload {
    public static final Type<CommercePayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellar_gts","commerce_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf,CommercePayload> CODEC=StreamCodec.of(
            (buf,payload)->buf.writeUtf(payload.json,262144),buf->new CommercePayload(buf.readUtf(262144)));
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
