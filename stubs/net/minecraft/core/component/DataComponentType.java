// Stand-in for Minecraft's DataComponentType: not part of the mod.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** How the component is written to JSON or NBT. */
    Codec<T> codec();

    /** How the component is written to the network. */
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();
}
