/*
 * Drives the server shop end to end in one shared host. Staff build products in the admin studio
 * through slot clicks and typed input; players then buy from the chest menu or sell by command.
 * Checks cover the menu text, wallet and bank balances, and the server-shop.json and listings.json
 * files the host writes.
 */
package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /servershop: staff make products in the studio, players buy from the chest menu and sell with /sell. */
class ServerShopJobsTest {
    /**
     * Shared by both tests, so products made in one remain in the shop for the other.
     */
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    @Test void staffCreateAProductAndAPlayerBuysIt() throws Exception {
        // The typed gem and minecraft:diamond fill the new product's prompts before slot 42 saves
        // it; the shop then lists it as New product at $1.
        String studio = h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice gem",
                "type alice minecraft:diamond", "click alice 42");
        assertTrue(studio.contains("\"Shop message\" [Product saved]"), studio);
        String shop = h.run("money bob 500", "bob /servershop");
        assertTrue(shop.contains("[menu bob] StellarGTS / Server Shop") && shop.contains("10: minecraft:diamond x1 \"New product\" [ITEM | Buy: $1"), shop);
        String bought = h.run("click bob 10", "click bob 31", "type bob 2", "click bob 32");
        // Two at $1 each total $2, taking bob from $500 to $498.
        assertTrue(bought.contains("Quantity: 2 | Total: $2") && bought.contains("[Purchase complete]") && bought.contains("[$498 |"), bought);
        // The finished order is saved with phase DONE.
        assertTrue(h.read("server-shop.json").contains("\"phase\": \"DONE\""));
        // bob holds the two diamonds he bought.
        assertTrue(h.run("bob /gts sell 10").contains("[bob] StellarGTS >> Created listing"));
        // The saved listing has a count of 2, so bob received both diamonds.
        assertTrue(h.read("listings.json").contains("\"count\": 2"));
        String poor = h.run("money carol 1", "carol /servershop", "click carol 10", "click carol 31", "type carol 2");
        // carol has $1, short of the $2 for two, and is refused before buying.
        assertTrue(poor.contains("\"Shop message\" [Not enough money]"), poor);
    }

    /** Sell-only products (buying switched off): emeralds at $2 each and a Pikachu buyback at $1. */
    @Test void sellCommandsQuoteTheHeldStackTheInventoryAndAPartyPokemon() throws Exception {
        // sam builds two sell-only products: an emerald product with a $2 sell price, and a
        // Pikachu buyback selling at $1.
        h.run("op sam", "pokemon sam pikachu 10", "sam /servershop admin", "click sam 49", "click sam 20", "type sam emerald", "type sam minecraft:emerald",
                "click sam 32", "type sam 5", "click sam 33", "type sam 2", "click sam 43", "click sam 44", "click sam 42", "click sam 45", "click sam 49",
                "click sam 21", "type sam mon", "click sam 19", "type sam 1", "click sam 33", "type sam 1", "click sam 39", "type sam pikachu", "click sam 43", "click sam 44", "click sam 42");
        String hand = h.run("give tia minecraft:emerald 3", "tia /sell hand", "click tia 32");
        // Three emeralds at $2 pay 3 × 2 = $6, and the payout goes to the GTS bank rather than the
        // wallet.
        assertTrue(hand.contains("\"Review SELL\" [New product | Quantity: 3 | Total: $6") && hand.contains("[Sale complete. Your payout is in the GTS bank]"), hand);
        assertTrue(h.run("tia /gts bank").contains("[tia] StellarGTS >> GTS bank balance: $6."));
        String all = h.run("give uma minecraft:emerald 2", "uma /servershop sell all");
        // sell all shows an inventory review listing the emerald product with its buy and sell
        // prices.
        assertTrue(all.contains("minecraft:emerald x1 \"New product\" [ITEM | Buy: $5 | Sell: $2") && all.contains("[Inventory review:"), all);
        String mon = h.run("pokemon vic pikachu 5", "pokemon vic eevee 5", "vic /servershop sell pokemon 1", "click vic 32");
        // vic's party holds a Pikachu and an Eevee; selling party entry 1 quotes one Pokémon for
        // $1.
        assertTrue(mon.contains("Quantity: 1 | Total: $1") && mon.contains("[Sale complete."), mon);
        // /gts servershop opens the same chest as /servershop.
        assertTrue(h.run("wes /gts servershop").contains("[menu wes] StellarGTS / Server Shop"));
    }
}
