// Stand-in for NeoForge's IPayloadContext: not part of the mod.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Only the sender is modelled; the console host passes {@code () -> player}. */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
