// Stand-in for Minecraft's Slot: not part of the mod.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one index of a container. */
public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's number within its menu, set by addSlot. */
    public int index;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setChanged() { container.setChanged(); }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public void onTake(Player player, ItemStack stack) { setChanged(); }
}
