package dev.frogs.stellargts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import consolehost.Console;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player market's /gts jobs typed into the console host: chest, search, sell, buy, remove, claim. */
class MarketJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception {
        h = new GtsHost();
        h.edit("config.yml", "action-cooldowns-enabled: true", "action-cooldowns-enabled: false");
        h.edit("config.yml", "min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1");
        h.edit("config.yml", "enable-tax: false", "enable-tax: true");
        h.run("/gts reload");
    }
    @AfterAll static void stop() { h.close(); }

    private static String sell(String who, String item, String args) {
        return GtsHost.find("Created listing (\\S+) for", h.run("give " + who + " " + item, who + " /gts sell " + args));
    }
    private static String held(String who) { return Console.item(h.host.player(who).getInventory().getSelected()); }

    @Test void chestOpensAndRefreshShowsNewListings() {
        String open = h.run("gina /gts");
        assertTrue(open.contains("[menu gina] StellarGTS") && open.contains("49: minecraft:nether_star x1 \"Refresh\""), open);
        sell("hank", "minecraft:bread 4", "30");
        assertTrue(h.run("click gina 49").contains("minecraft:bread x4 \"Bread\" [Seller: hank | Price: $30"));
    }

    @Test void searchShowsOnlyMatchingListings() {
        sell("ivan", "minecraft:emerald 2", "40");
        sell("ivan", "minecraft:coal 9", "2");
        String found = h.run("judy /gts search emer");
        assertTrue(found.contains("Search: emer") && found.contains("\"Emerald\" [Seller: ivan") && !found.contains("\"Coal\""), found);
    }

    @Test void sellHeldItemThenBuyPaysTheSellerLessTax() throws Exception {
        String id = sell("alice", "minecraft:diamond 3", "100");
        assertTrue(h.host.player("alice").getInventory().getSelected().isEmpty());
        assertTrue(h.read("listings.json").contains("\"id\": \"" + id + "\""));
        String out = h.run("money bob 500", "bob /gts buy " + id);
        assertTrue(out.contains("[bob] StellarGTS >> You bought Diamond for $100.") && out.contains("[alice] StellarGTS >> Your listing Diamond sold for $95."), out);
        assertEquals("minecraft:diamond x3 \"Diamond\"", held("bob"));
        assertFalse(h.read("listings.json").contains(id));
        assertTrue(h.run("alice /gts").contains("Pixelmon Bank: $95"));
    }

    @Test void sellPartyPokemonAtTheMinimumPriceOnly() throws Exception {
        // Eevee stays behind: the last able Pokémon may not be sold.
        String low = h.run("pokemon carol pikachu 10", "pokemon carol eevee 5", "carol /gts pokemon 1 250");
        assertTrue(low.contains("[carol] StellarGTS >> Price must be between $10000 and $10000000."), low);
        String id = GtsHost.find("Created listing (\\S+) for \\$10000", h.run("carol /gts pokemon 1 10000"));
        assertNull(StorageProxy.getPartyNow(h.host.player("carol")).get(0));
        assertTrue(h.read("listings.json").contains("\"id\": \"" + id + "\"") && h.read("listings.json").contains("\"type\": \"POKEMON\""));
    }

    @Test void removeReturnsTheItemToItsSellerOnly() throws Exception {
        String id = sell("kim", "minecraft:gold_ingot 7", "20");
        assertTrue(h.run("bob /gts remove " + id).contains("[bob] StellarGTS >> Listing not found."));
        assertTrue(h.run("kim /gts remove " + id).contains("[kim] StellarGTS >> Removed listing " + id + "."));
        assertEquals("minecraft:gold_ingot x7 \"Gold Ingot\"", held("kim"));
        assertFalse(h.read("listings.json").contains(id));
    }

    @Test void claimReturnsAnExpiredListing() throws Exception {
        String id = sell("lee", "minecraft:apple 2", "5 1");
        Thread.sleep(1100);
        assertTrue(h.run("lee /gts claim").contains("[lee] StellarGTS >> Claimed 1 expired listing(s)."));
        assertEquals("minecraft:apple x2 \"Apple\"", held("lee"));
        assertFalse(h.read("listings.json").contains(id));
    }
}
