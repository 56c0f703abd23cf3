// Stand-in for Minecraft's player Inventory: not part of the mod.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar); the selected hotbar slot is the main hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Tops up matching stacks, then fills free slots; the stack shrinks by what fits. True when all of it fitted. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack have : items) {
            if (stack.isEmpty()) break;
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                have.grow(n);
                stack.shrink(n);
            }
        }
        for (int free; !stack.isEmpty() && (free = getFreeSlot()) >= 0; ) items.set(free, stack.split(stack.getMaxStackSize()));
        return stack.isEmpty();
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < INVENTORY_SIZE ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack have = getItem(slot);
        return have.isEmpty() || count <= 0 ? ItemStack.EMPTY : have.split(count);
    }
    @Override public void setChanged() { }
}
