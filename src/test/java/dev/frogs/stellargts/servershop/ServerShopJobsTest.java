package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.Test;

/** /servershop: staff make a product in the studio, a player buys it from the chest menu. */
class ServerShopJobsTest {
    @Test void staffCreateAProductAndAPlayerBuysIt() throws Exception {
        try (GtsHost h = new GtsHost()) {
            String studio = h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice gem",
                    "type alice minecraft:diamond", "click alice 42");
            assertTrue(studio.contains("\"Shop message\" [Product saved]"), studio);
            String shop = h.run("money bob 500", "bob /servershop");
            assertTrue(shop.contains("[menu bob] StellarGTS / Server Shop") && shop.contains("10: minecraft:diamond x1 \"New product\" [ITEM | Buy: $1"), shop);
            String bought = h.run("click bob 10", "click bob 31", "type bob 2", "click bob 32");
            assertTrue(bought.contains("Quantity: 2 | Total: $2") && bought.contains("[Purchase complete]") && bought.contains("[$498 |"), bought);
            assertTrue(h.read("server-shop.json").contains("\"phase\": \"DONE\""));
            // bob holds the two diamonds he bought.
            assertTrue(h.run("bob /gts sell 10").contains("[bob] StellarGTS >> Created listing"));
            assertTrue(h.read("listings.json").contains("\"count\": 2"));
            String poor = h.run("money carol 1", "carol /servershop", "click carol 10", "click carol 31", "type carol 2");
            assertTrue(poor.contains("\"Shop message\" [Not enough money]"), poor);
        }
    }
}
