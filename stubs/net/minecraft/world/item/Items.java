// Stand-in for Minecraft's Items: not part of the mod.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The items the mod names plus common vanilla ones, registered as minecraft:<lower-case name>. */
public class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item APPLE = register("apple", new Item.Properties());
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item BARRIER = register("barrier", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item CHEST = register("chest", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item COMMAND_BLOCK = register("command_block", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item COMPARATOR = register("comparator", new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item CYAN_STAINED_GLASS_PANE = register("cyan_stained_glass_pane", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIRT = register("dirt", new Item.Properties());
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item ENDER_CHEST = register("ender_chest", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item GRAY_DYE = register("gray_dye", new Item.Properties());
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Item.Properties());
    public static final Item HOPPER = register("hopper", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item LEVER = register("lever", new Item.Properties());
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new Item.Properties());
    public static final Item LIME_DYE = register("lime_dye", new Item.Properties());
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item OAK_LOG = register("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PLAYER_HEAD = register("player_head", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item.Properties());
    public static final Item RED_DYE = register("red_dye", new Item.Properties());
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item STONE = register("stone", new Item.Properties());
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook", new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));

    /**
     * Every entry here is a plain Item, unlike Minecraft: there the block entries such as DIRT,
     * CHEST and STONE are BlockItems tied to their block, and DIAMOND_SWORD is a SwordItem with a
     * tier. Only the listed ids exist in this item registry.
     */
    private static Item register(String path, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), new Item(properties));
    }
}
