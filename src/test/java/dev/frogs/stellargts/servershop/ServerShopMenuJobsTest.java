package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import consolehost.Console;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.Test;

/** The server shop's Sell tab in the chest: a product sold back, its quantity typed into the prompt. */
class ServerShopMenuJobsTest {
    @Test void playerSellsBackThroughTheSellTab() throws Exception {
        try (GtsHost h = new GtsHost()) {
            h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice ore", "type alice minecraft:iron_ingot",
                    "click alice 33", "type alice 0.5", "click alice 44", "click alice 42");
            String sold = h.run("give bob minecraft:iron_ingot 5", "bob /servershop", "click bob 3", "click bob 10", "click bob 31", "type bob 2", "click bob 32");
            assertTrue(sold.contains("\"Review SELL\" [New product | Quantity: 2 | Total: $1") && sold.contains("[Sale complete. Your payout is in the GTS bank]"), sold);
            assertEquals("minecraft:iron_ingot x3 \"Iron Ingot\"", Console.item(h.host.player("bob").getInventory().getSelected()));
            assertTrue(h.run("bob /gts bank").contains("[bob] StellarGTS >> GTS bank balance: $1."));
        }
    }
}
