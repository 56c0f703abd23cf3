// Stand-in for Minecraft's AbstractContainerMenu: not part of the mod.
package net.minecraft.world.inventory;

import consolehost.Console;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu of slots; once opened it sends its contents whenever they change. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private List<String> remote = List.of();

    /**
     * Both arguments are ignored here, while vanilla stores the menu type and the container id.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public void setCarried(ItemStack stack) { carried = stack; }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; sendAllDataToRemote(); }

    public void sendAllDataToRemote() {
        remote = render();
        if (synchronizer != null) synchronizer.sendInitialData(this, remote);
    }

    public void broadcastChanges() {
        // Resends every slot once any changed, while vanilla sends only the slots that differ from
        // the client's copy.
        if (synchronizer != null && !render().equals(remote)) sendAllDataToRemote();
    }

    private List<String> render() {
        List<String> lines = new ArrayList<>();
        for (Slot slot : slots) if (slot.hasItem()) lines.add("  " + slot.index + ": " + Console.item(slot.getItem()));
        return lines;
    }

    /** A plain pickup: an empty cursor takes the slot's stack (half on a right click), a full one fills an empty slot. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only pickup clicks on a listed slot act here, while vanilla also handles the other click
        // types and, with a full cursor on a filled slot, merges or swaps.
        if (clickType != ClickType.PICKUP || slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (carried.isEmpty()) {
            if (!slot.hasItem() || !slot.mayPickup(player)) return;
            int count = slot.getItem().getCount();
            ItemStack taken = slot.remove(button == 0 ? count : (count + 1) / 2);
            carried = taken;
            slot.onTake(player, taken);
        } else if (!slot.hasItem() && slot.mayPlace(carried)) {
            slot.set(button == 0 ? carried : carried.split(1));
            if (button == 0) carried = ItemStack.EMPTY;
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean canDragTo(Slot slot) { return true; }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /** Merges the stack into slots [start, end), matching stacks first, then empty ones. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack have = slot.getItem();
                if (pass == 0 && !have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) {
                    int n = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                    have.grow(n);
                    stack.shrink(n);
                    slot.setChanged();
                } else if (pass == 1 && have.isEmpty() && slot.mayPlace(stack)) slot.set(stack.split(stack.getMaxStackSize()));
            }
        return stack.getCount() != before;
    }

    /** The menu closes: what the cursor holds goes back to the inventory, or is dropped. */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        player.getInventory().add(carried);
        if (!carried.isEmpty()) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
}
