// Stand-in for Minecraft's Container: not part of the mod.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int count);
    void setItem(int slot, ItemStack stack);
    void setChanged();
}
