// Stand-in for Minecraft's ItemEntity: not part of the mod.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the world. */
public class ItemEntity extends Entity {
    public ItemEntity(Level level, ItemStack item) { super(level); }
}
