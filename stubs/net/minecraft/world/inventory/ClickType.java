// Stand-in for Minecraft's ClickType: not part of the mod.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP }
