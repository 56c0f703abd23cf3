package dev.frogs.stellargts.commerce;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Auctions and player shops through the chest screen and the /gts commands. */
class CommerceJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    @Test void chestPlayersAuctionAndBidWithATypedAmount() throws Exception {
        String made = h.run("give alice minecraft:diamond 3", "alice /gts auction", "click alice 3", "click alice 19", "click alice 42",
                "type alice 100", "type alice 300");
        assertTrue(made.contains("[alice] StellarGTS >> Auction created.") && made.contains("\"Main hand is empty\""), made);
        assertTrue(h.read("listings.json").contains("\"id\": \"auc-"));
        String seen = h.run("money bob 500", "bob /gts auction");
        assertTrue(seen.contains("10: minecraft:diamond x3 \"Diamond\" [Seller: alice | Starting bid: $100"), seen);
        String bid = h.run("click bob 10", "click bob 29", "type bob 150");
        assertTrue(bid.contains("[bob] StellarGTS >> Bid accepted: $150.") && bid.contains("Pixelmon Bank: $350"), bid);
        assertTrue(h.read("commerce.json").contains("\"highest\": 15000"));
        String low = h.run("money carol 500", "carol /gts auction", "click carol 10", "click carol 29", "type carol 120");
        assertTrue(low.contains("[carol] StellarGTS >> Your bid is below the current minimum"), low);
    }

    @Test void aNamedShopIsListedInTheDirectory() throws Exception {
        assertTrue(h.run("dave /gts shop name Gem Hut").contains("[dave] StellarGTS >> Shop saved: Gem Hut"));
        assertTrue(h.read("commerce.json").contains("\"name\": \"Gem Hut\""));
        String shops = h.run("erin /gts shops");
        assertTrue(shops.contains("\"Gem Hut\" [Owner: dave]"), shops);
        assertTrue(h.run("erin /gts shop name gem hut").contains("[erin] StellarGTS >> Another shop already uses that name"));
    }
}
