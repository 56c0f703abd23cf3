// Stand-in for Minecraft's Player: not part of the mod.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import consolehost.Console;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    /** The open menu; null when none is open (vanilla falls back to the inventory menu). */
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelected();
    }

    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(inventory.selected, stack);
    }

    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    /** Throws the stack into the world (shown as {@code [drop <name>] <item>}); null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        Console.line("[drop " + getScoreboardName() + "] " + Console.item(stack));
        return new ItemEntity(level(), stack);
    }
}
