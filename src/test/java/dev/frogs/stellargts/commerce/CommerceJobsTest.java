/*
 * Runs auctions and player shops end to end on one host shared by every test here, so each test
 * uses its own players to keep balances and listings apart. Chest screens are driven with "click
 * name slot" and "type name text". Results are read from echoed chat and menu lines and from the
 * saved listings.json and commerce.json. The auction helper finds an auction id by its seller's
 * name, so each seller here owns one auction at a time.
 */
package dev.frogs.stellargts.commerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // The clicks select the held diamonds and walk the setup screens, and the two typed values
        // answer its prompts; the $100 starting bid then shows up in the listing.
        String made = h.run("give alice minecraft:diamond 3", "alice /gts auction", "click alice 3", "click alice 19", "click alice 42",
                "type alice 100", "type alice 300");
        // Listing all three diamonds empties alice's main hand.
        assertTrue(made.contains("[alice] StellarGTS >> Auction created.") && made.contains("\"Main hand is empty\""), made);
        assertTrue(h.read("listings.json").contains("\"id\": \"auc-"));
        String seen = h.run("money bob 500", "bob /gts auction");
        assertTrue(seen.contains("10: minecraft:diamond x3 \"Diamond\" [Seller: alice | Starting bid: $100"), seen);
        String bid = h.run("click bob 10", "click bob 29", "type bob 150");
        // bob had $500, so after his $150 bid is taken he has 500 − 150 = $350 in the bank.
        assertTrue(bid.contains("[bob] StellarGTS >> Bid accepted: $150.") && bid.contains("Pixelmon Bank: $350"), bid);
        // commerce.json stores the highest bid in cents: $150 becomes 15000.
        assertTrue(h.read("commerce.json").contains("\"highest\": 15000"));
        String low = h.run("money carol 500", "carol /gts auction", "click carol 10", "click carol 29", "type carol 120");
        // $120 is above the $100 start but below the minimum that bob's $150 bid has set.
        assertTrue(low.contains("[carol] StellarGTS >> Your bid is below the current minimum"), low);
    }

    @Test void aShopNameIsSavedAndTakenOnlyOnce() throws Exception {
        assertTrue(h.run("dave /gts shop name Gem Hut").contains("[dave] StellarGTS >> Shop saved: Gem Hut"));
        assertTrue(h.read("commerce.json").contains("\"name\": \"Gem Hut\""));
        assertTrue(h.run("erin /gts shop name gem hut").contains("[erin] StellarGTS >> Another shop already uses that name"));
    }

    @Test void sellerCancelsAnUnbidAuctionAndClaimsItFromTheInbox() {
        // find takes the menu slot number of the gold ingot entry out of the output lines.
        String slot = GtsHost.find("(\\d+): minecraft:gold_ingot", h.run("give fay minecraft:gold_ingot 2", "fay /gts auction item 100 600", "fay /gts auction"));
        // Opens fay's auction and presses its cancel button at slot 33.
        String cancelled = h.run("click fay " + slot, "click fay 33");
        assertTrue(cancelled.contains("[fay] StellarGTS >> Auction cancelled; the seller can claim the returned asset from the auction inbox."), cancelled);
        assertTrue(h.run("click fay 2", "click fay 10").contains("[fay] StellarGTS >> Asset claimed: Gold Ingot"));
        // Both ingots go back into fay's selected inventory slot.
        assertEquals(2, h.host.player("fay").getInventory().getSelected().getCount());
    }

    private static String auction(String seller) throws Exception {
        // The regex pairs an id with a seller name through the sellerId field between them, so it
        // relies on the saved field order and line layout.
        return GtsHost.find("\"id\": \"(auc-[^\"]+)\",\\s+\"sellerId\": \"[^\"]+\",\\s+\"sellerName\": \"" + seller + "\"", h.read("listings.json"));
    }

    @Test void auctionCommandsCreateBidCancelAndClaim() throws Exception {
        assertTrue(h.run("give lou minecraft:gold_ingot 4", "lou /gts auction item 50 600").contains("[lou] StellarGTS >> Auction created."));
        String funded = auction("lou");
        // ned's funded bid is what makes lou's later cancel refused.
        assertTrue(h.run("money ned 500", "ned /gts auction bid " + funded + " 60").contains("[ned] StellarGTS >> Bid accepted: $60."));
        assertTrue(h.run("lou /gts auction cancel " + funded).contains("[lou] StellarGTS >> An auction with funded bids cannot be cancelled"));
        // ora holds two Pokémon; the title check that follows shows that index 1 listed Pikachu.
        String mon = h.run("pokemon ora pikachu 10", "pokemon ora eevee 5", "ora /gts auction pokemon 1 10000 600");
        assertTrue(mon.contains("[ora] StellarGTS >> Auction created.") && h.read("listings.json").contains("\"title\": \"Pikachu"), mon);
        h.run("give moe minecraft:apple 3", "moe /gts auction item 20 600");
        String id = auction("moe");
        assertTrue(h.run("moe /gts auction cancel " + id).contains("[moe] StellarGTS >> Auction cancelled;"));
        assertTrue(h.run("moe /gts inbox").contains("\"Apple\" [Left-click to claim]"));
        assertTrue(h.run("moe /gts auction claim " + id).contains("[moe] StellarGTS >> Asset claimed: Apple"));
        // Claiming the returned asset removes the auction from listings.json.
        assertFalse(h.read("listings.json").contains(id));
    }

    /** Past its end an auction settles on the next tick: the listing goes, the seller is paid into the GTS bank, the winner claims. */
    @Test void anEndedAuctionSettlesOnTheTick() throws Exception {
        // The minimum duration drops to 60 s, and anti-snipe is turned off so that rex's bid
        // cannot push the end back.
        h.edit("commerce.yml", "minimum-duration-seconds: 300", "minimum-duration-seconds: 60");
        h.edit("commerce.yml", "anti-snipe-window-seconds: 60", "anti-snipe-window-seconds: 0");
        h.edit("config.yml", "min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1");
        h.run("/gts reload", "give pia minecraft:emerald 2", "pia /gts auction item 10 60");
        String id = auction("pia");
        h.run("money rex 100", "rex /gts auction bid " + id + " 40");
        // Sleeps just past the 60 s end so the next tick finds the auction over.
        Thread.sleep(60_500);
        assertTrue(h.run("tick 20").contains("[broadcast] StellarGTS >> Auction | rex won Emerald for $40"));
        assertFalse(h.read("listings.json").contains(id));
        // The whole winning bid of $40 reaches pia's GTS bank.
        assertTrue(h.run("pia /gts bank").contains("[pia] StellarGTS >> GTS bank balance: $40."));
        assertTrue(h.run("rex /gts auction claim " + id).contains("[rex] StellarGTS >> Asset claimed: Emerald"));
    }

    @Test void staffHideAShopFromTheDirectoryAndRestoreIt() throws Exception {
        h.run("jo /gts shop name Fern Stall");
        String owner = h.host.player("jo").getUUID().toString();
        // The visit is keyed by the owner's UUID, not by the shop name.
        assertTrue(h.run("jo /gts shop").contains("\"Rename shop\"") && h.run("kai /gts shop visit " + owner).contains("\"Fern Stall\" [Owner: jo]"));
        h.run("/gts commerce-admin shop-hide " + owner);
        // Hiding saves moderated as true and drops the shop from the directory; restore puts it
        // back.
        assertTrue(h.read("commerce.json").contains("\"moderated\": true") && !h.run("kai /gts shops").contains("Fern Stall"));
        h.run("/gts commerce-admin shop-restore " + owner);
        assertTrue(h.run("kai /gts shops").contains("\"Fern Stall\" [Owner: jo]"));
    }
}
