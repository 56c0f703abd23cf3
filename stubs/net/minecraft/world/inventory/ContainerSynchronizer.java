// Stand-in for Minecraft's ContainerSynchronizer: not part of the mod.
package net.minecraft.world.inventory;

import java.util.List;

/** Where an open menu sends its contents; here one printed line per non-empty slot. */
@FunctionalInterface
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<String> slots);
}
