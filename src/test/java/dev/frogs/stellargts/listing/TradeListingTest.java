/*
 * Checks the key=value detail text TradeListing.itemDetails builds for an item stack, using a
 * renamed, damaged diamond sword and the empty stack.
 */
package dev.frogs.stellargts.listing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class TradeListingTest {
    @Test void itemDetailsOfANamedSword() {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // The name contains "|", which the details show as "/".
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Old | Blade"));
        // Damage 61 on a sword of 1561 durability leaves 1561 - 61 = 1500, shown as
        // Durability=1500/1561.
        sword.setDamageValue(61);
        String details = TradeListing.itemDetails(sword);
        for (String part : new String[] {"Summary=1x Old / Blade", "Display Name=Old / Blade", "Item ID=minecraft:diamond_sword",
                "Path=diamond_sword", "Max Stack Size=1", "Rarity=Common", "Damageable=Yes", "Durability=1500/1561", "Custom Name=Yes"}) {
            assertTrue(details.contains(part), part + " in " + details);
        }
        // An empty stack yields the summary entry and nothing else.
        assertTrue(TradeListing.itemDetails(ItemStack.EMPTY).equals("Summary=Empty hand"));
    }
}
