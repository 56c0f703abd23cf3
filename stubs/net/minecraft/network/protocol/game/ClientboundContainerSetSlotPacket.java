// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: not part of the mod.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets one slot of a client's menu; container id -1 addresses the cursor. */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) implements Packet<Object> {
    public ClientboundContainerSetSlotPacket { itemStack = itemStack.copy(); }
}
