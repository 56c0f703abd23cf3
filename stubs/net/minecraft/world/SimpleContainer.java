// Stand-in for Minecraft's SimpleContainer: not part of the mod.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) { items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY)); }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Stores the stack as given, while vanilla also caps its count at the container's maximum
     * stack size.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack have = getItem(slot);
        if (have.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = have.split(count);
        setChanged();
        return taken;
    }
    @Override public void setChanged() { }
    public void clearContent() { Collections.fill(items, ItemStack.EMPTY); setChanged(); }
}
