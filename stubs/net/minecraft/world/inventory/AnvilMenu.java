// Stand-in for Minecraft's AnvilMenu: not part of the mod.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The anvil's two inputs (slots 0, 1), its result (slot 2) and the rename field. Vanilla also
 * adds the player's inventory as slots 3 to 38, recomputes the result when an input changes and
 * prices renames in levels; these are left out. inputSlots comes from ItemCombinerMenu in vanilla.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    protected final Container inputSlots = new SimpleContainer(2);
    private String itemName;

    public AnvilMenu(int containerId, Inventory playerInventory) {
        super(MenuType.ANVIL, containerId);
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47));
    }

    /** The client's rename packet lands here. Names over 50 characters or unchanged are refused. */
    public boolean setItemName(String name) {
        if (name == null || name.length() > 50 || name.equals(itemName)) return false;
        itemName = name;
        createResult();
        return true;
    }

    /** The result is the input renamed; it stays empty while the name is blank or unchanged. */
    public void createResult() {
        ItemStack input = inputSlots.getItem(0), result = input.copy();
        boolean rename = itemName != null && !itemName.isBlank() && !input.isEmpty() && !itemName.equals(input.getHoverName().getString());
        if (rename) result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        resultSlots.setItem(0, rename ? result : ItemStack.EMPTY);
    }

    // Shift-click moving is not modelled: nothing moves.
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    // With no block position (ContainerLevelAccess.NULL) vanilla keeps the anvil valid.
    @Override public boolean stillValid(Player player) { return true; }
}
