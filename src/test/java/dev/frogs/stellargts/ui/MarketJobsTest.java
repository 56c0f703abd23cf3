/*
 * Types player and console commands into one GtsHost shared by every test, then checks the chat
 * and menu text it prints and listings.json. Setup turns cooldowns off, lowers the minimum listing
 * duration to 1 second, turns tax on and reloads. Listings from one test stay in the shared host,
 * so tests mostly use their own player names. sell() gives an item and lists it, returning the new
 * id; held() renders the selected stack; menu() keeps only the last menu printout.
 */
package dev.frogs.stellargts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import consolehost.Console;

import dev.frogs.stellargts.GtsHost;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player market's /gts jobs typed into the console host: chest, search, sell, buy, remove, claim. */
class MarketJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception {
        h = new GtsHost();
        h.edit("config.yml", "action-cooldowns-enabled: true", "action-cooldowns-enabled: false");
        // A 1-second minimum lets the claim tests list for 1 second and then wait 1.1 seconds for
        // expiry.
        h.edit("config.yml", "min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1");
        // With tax on, a $100 sale becomes a $95 payout below.
        h.edit("config.yml", "enable-tax: false", "enable-tax: true");
        // The reload applies the edited config to the running host.
        h.run("/gts reload");
    }
    @AfterAll static void stop() { h.close(); }

    private static String sell(String who, String item, String args) {
        // The give puts the item in hand, because /gts sell lists the held stack; find pulls the
        // id from the confirmation.
        return GtsHost.find("Created listing (\\S+) for", h.run("give " + who + " " + item, who + " /gts sell " + args));
    }
    /**
     * Renders the held stack in the console's form, such as minecraft:diamond x3 "Diamond".
     */
    private static String held(String who) { return Console.item(h.host.player(who).getInventory().getSelected()); }

    @Test void chestOpensAndRefreshShowsNewListings() {
        String open = h.run("gina /gts");
        assertTrue(open.contains("[menu gina] StellarGTS") && open.contains("49: minecraft:nether_star x1 \"Refresh\""), open);
        sell("hank", "minecraft:bread 4", "30");
        // Slot 49 is Refresh, and after it hank's new bread listing appears in gina's chest.
        assertTrue(h.run("click gina 49").contains("minecraft:bread x4 \"Bread\" [Seller: hank | Price: $30"));
    }

    @Test void searchShowsOnlyMatchingListings() {
        sell("ivan", "minecraft:emerald 2", "40");
        sell("ivan", "minecraft:coal 9", "2");
        String found = h.run("judy /gts search emer");
        // The term emer matches Emerald but not Coal from the same seller.
        assertTrue(found.contains("Search: emer") && found.contains("\"Emerald\" [Seller: ivan") && !found.contains("\"Coal\""), found);
    }

    @Test void sellHeldItemThenBuyPaysTheSellerLessTax() throws Exception {
        String id = sell("alice", "minecraft:diamond 3", "100");
        // Listing removes the stack from alice's hand and writes the listing to listings.json.
        assertTrue(h.host.player("alice").getInventory().getSelected().isEmpty());
        assertTrue(h.read("listings.json").contains("\"id\": \"" + id + "\""));
        String out = h.run("money bob 500", "bob /gts buy " + id);
        // With tax on, the $100 price reaches alice as $95, and those $95 show in her Pixelmon
        // Bank line below.
        assertTrue(out.contains("[bob] StellarGTS >> You bought Diamond for $100.") && out.contains("[alice] StellarGTS >> Your listing Diamond sold for $95."), out);
        assertEquals("minecraft:diamond x3 \"Diamond\"", held("bob"));
        assertFalse(h.read("listings.json").contains(id));
        assertTrue(h.run("alice /gts").contains("Pixelmon Bank: $95"));
    }

    @Test void sellPartyPokemonAtTheMinimumPriceOnly() throws Exception {
        // Eevee stays behind: the last able Pokémon may not be sold.
        String low = h.run("pokemon carol pikachu 10", "pokemon carol eevee 5", "carol /gts pokemon 1 250");
        // Slot 1 is party index 0, the pikachu, and $250 falls below the $10000 minimum for
        // Pokémon.
        assertTrue(low.contains("[carol] StellarGTS >> Price must be between $10000 and $10000000."), low);
        String id = GtsHost.find("Created listing (\\S+) for \\$10000", h.run("carol /gts pokemon 1 10000"));
        // Once the pikachu is listed, index 0 of carol's party is empty.
        assertNull(StorageProxy.getPartyNow(h.host.player("carol")).get(0));
        assertTrue(h.read("listings.json").contains("\"id\": \"" + id + "\"") && h.read("listings.json").contains("\"type\": \"POKEMON\""));
    }

    @Test void broadcastTurnsNewListingAnnouncementsOffAndOnForThatPlayerOnly() {
        String off = h.run("bob /gts", "alice /gts broadcast", "/gts reload", "give carol minecraft:apple 2", "carol /gts sell 20");
        // The setting holds across /gts reload, so bob hears of carol's apples and alice does not.
        assertTrue(off.contains("[alice] StellarGTS >> You will no longer be told of new GTS listings.") && off.contains("[bob] StellarGTS >> carol listed Apple"), off);
        assertFalse(off.contains("[alice] StellarGTS >> carol listed"), off);
        String on = h.run("alice /gts broadcast", "give carol minecraft:amethyst_shard 2", "carol /gts sell 21");
        assertTrue(on.contains("[alice] StellarGTS >> You will be told of new GTS listings.") && on.contains("[alice] StellarGTS >> carol listed Amethyst Shard"), on);
    }

    @Test void partyRulesRefuseEggsUntradeablesBlacklistedAndTheLastAblePokemon() {
        // Only the egg is not battle-ready, so selling mew would leave olga none.
        String out = h.run("pokemon olga pikachu 10 egg", "pokemon olga eevee 10 untradeable", "pokemon olga hoopa 10",
                "olga /gts pokemon 1 10000", "olga /gts pokemon 2 10000", "olga /gts pokemon 3 10000",
                "pokemon pia pikachu 10 egg", "pokemon pia mew 10", "pia /gts pokemon 2 10000");
        // One refusal each: olga's egg, her untradeable eevee, her hoopa, and pia's mew, her only
        // Pokémon that is not an egg.
        for (String refusal : new String[]{"olga] StellarGTS >> Eggs cannot be listed", "olga] StellarGTS >> That Pokemon is marked as untradeable",
                "olga] StellarGTS >> That Pokemon cannot be listed", "pia] StellarGTS >> You must keep at least one battle-ready"})
            assertTrue(out.contains(refusal), out);
        assertFalse(out.contains("Created listing"), out);
    }

    @Test void removeReturnsTheItemToItsSellerOnly() throws Exception {
        String id = sell("kim", "minecraft:gold_ingot 7", "20");
        // A player other than the seller gets Listing not found, and the item goes back only to
        // kim's hand.
        assertTrue(h.run("bob /gts remove " + id).contains("[bob] StellarGTS >> Listing not found."));
        assertTrue(h.run("kim /gts remove " + id).contains("[kim] StellarGTS >> Removed listing " + id + "."));
        assertEquals("minecraft:gold_ingot x7 \"Gold Ingot\"", held("kim"));
        assertFalse(h.read("listings.json").contains(id));
    }

    @Test void claimWithNoFreeSlotKeepsTheWholeListingAndGivesNothing() throws Exception {
        // The arguments are price 5 and duration 1 second, and the sleep waits past that expiry.
        String id = sell("mia", "minecraft:apple 10", "5 1");
        Thread.sleep(1100);
        h.edit("config.yml", "drop-items-when-inventory-full: true", "drop-items-when-inventory-full: false");
        List<ItemStack> slots = h.host.player("mia").getInventory().items;
        // Slot 0 holds 60 apples, leaving room for 4, and every other slot is full, so the 10
        // apples cannot fit. The claim gives none, slot 0 stays at 60 and the listing remains.
        for (int i = 0; i < slots.size(); i++) slots.set(i, new ItemStack(Items.APPLE, i == 0 ? 60 : 64));
        try {
            assertTrue(h.run("/gts reload", "mia /gts claim").contains("[mia] StellarGTS >> Claimed 0 expired listing(s)."));
            assertEquals(60, slots.get(0).getCount());
            assertTrue(h.read("listings.json").contains(id));
        } finally {
            // Dropping is switched back on and reloaded, so later tests in the shared host see the
            // setting restored.
            h.edit("config.yml", "drop-items-when-inventory-full: false", "drop-items-when-inventory-full: true");
            h.run("/gts reload");
        }
    }

    @Test void claimReturnsAnExpiredListing() throws Exception {
        String id = sell("lee", "minecraft:apple 2", "5 1");
        Thread.sleep(1100);
        // Two apples fit in lee's now empty hand, so one listing is claimed and removed from
        // listings.json.
        assertTrue(h.run("lee /gts claim").contains("[lee] StellarGTS >> Claimed 1 expired listing(s)."));
        assertEquals("minecraft:apple x2 \"Apple\"", held("lee"));
        assertFalse(h.read("listings.json").contains(id));
    }

    @Test void chestBuyWaitsForTheConfirmScreen() {
        sell("mona", "minecraft:iron_ingot 5", "60");
        String review = h.run("money nick 500", "nick /gts", "click nick 10");
        // Clicking the listing in slot 10 only shows the confirm screen; no purchase happens until
        // slot 53 is clicked.
        assertTrue(review.contains("53: minecraft:lime_dye x1 \"Confirm Purchase\"") && !review.contains("You bought"), review);
        assertTrue(h.run("click nick 53").contains("[nick] StellarGTS >> You bought Iron Ingot for $60."));
        assertEquals("minecraft:iron_ingot x5 \"Iron Ingot\"", held("nick"));
    }

    @Test void chestCreateListingSellsTheHeldItemReviewedThere() throws Exception {
        String made = h.run("give olga minecraft:emerald 4", "olga /gts", "click olga 6", "click olga 19", "click olga 38", "type olga 25", "type olga 3600");
        assertTrue(h.read("listings.json").contains("\"id\": \"" + GtsHost.find("Created listing (\\S+) for \\$25", made) + "\""));
        // The reviewed stack was swapped before the price was entered.
        String swapped = h.run("give olga minecraft:coal 1", "click olga 6", "click olga 19", "give olga minecraft:stone 1", "click olga 38", "type olga 25", "type olga 3600");
        // The whole sequence ends in that refusal and creates no listing.
        assertTrue(swapped.contains("[olga] StellarGTS >> The selected asset changed.") && !swapped.contains("Created listing"), swapped);
    }

    @Test void yourListingsShowOnlyOwnAndRemoveThere() {
        sell("quill", "minecraft:dirt 1", "8");
        sell("pam", "minecraft:oak_planks 3", "8");
        String mine = h.run("pam /gts", "click pam 47");
        // Cut the output down to the last menu printout, the one that slot 47 opened.
        mine = mine.substring(mine.lastIndexOf("[menu pam]"));
        assertTrue(mine.contains("10: minecraft:oak_planks x3") && !mine.contains("Dirt"), mine);
        // Slot 10 selects pam's own listing, and slot 53 confirms its removal, which returns the
        // planks to her hand.
        assertTrue(h.run("click pam 10", "click pam 53").contains("[pam] StellarGTS >> Removed listing "));
        assertEquals("minecraft:oak_planks x3 \"Oak Planks\"", held("pam"));
    }

    /**
     * Runs the lines and keeps only the last printout of who's menu.
     */
    private static String menu(String who, String... lines) { String out = h.run(lines); return out.substring(out.lastIndexOf("[menu " + who + "]")); }

    @Test void chestHeaderOpensShopsServerShopInboxAndAuctions() {
        h.run("zed /gts shop name Zed Goods", "give zed minecraft:diamond 1", "zed /gts auction item 50 600");
        String shops = menu("ada", "ada /gts", "click ada 0");
        // Header slot 0 lists player shops, which shows zed's named shop but not his auction.
        assertTrue(shops.contains("\"Zed Goods\" [Owner: zed]") && !shops.contains("Starting bid"), shops);
        assertTrue(menu("ada", "ada /gts", "click ada 1").startsWith("[menu ada] StellarGTS / Server Shop"));
        String inbox = menu("ada", "ada /gts", "click ada 2");
        assertTrue(inbox.contains("\"Nothing here yet\"") && !inbox.contains("Zed Goods"), inbox);
        // Slot 8 lists auctions, where zed's diamond shows its $50 starting bid.
        assertTrue(menu("ada", "ada /gts", "click ada 8").contains("\"Diamond\" [Seller: zed | Starting bid: $50"));
    }

    @Test void chestPagesThroughSearchResults() throws Exception {
        sell("bea", "minecraft:ender_pearl 1", "3");
        sell("bea", "minecraft:ender_pearl 2", "4");
        // With a page size of 1 the two pearl listings span two pages; slot 53 moves forward and
        // slot 45 moves back.
        h.edit("config.yml", "page-size: 21", "page-size: 1");
        String next = menu("cal", "/gts reload", "cal /gts search pearl", "click cal 53"), back = menu("cal", "click cal 45");
        h.edit("config.yml", "page-size: 1", "page-size: 21");
        h.run("/gts reload");
        assertTrue(next.contains("Page: 2/2") && next.contains("x1 \"Ender Pearl\" [Seller: bea | Price: $3"), next);
        assertTrue(back.contains("Page: 1/2") && back.contains("x2 \"Ender Pearl\" [Seller: bea | Price: $4"), back);
    }

    @Test void aliasesSellAndOpenTheMarket() throws Exception {
        // /gts item lists the held stack as sell does, with or without a duration; the id is taken
        // from the $9 listing.
        String made = h.run("give yuri minecraft:oak_log 1", "yuri /gts item 15", "give yuri minecraft:stick 2", "yuri /gts item 9 600");
        assertTrue(made.contains("for $15.") && h.read("listings.json").contains("\"id\": \"" + GtsHost.find("Created listing (\\S+) for \\$9\\.", made) + "\""), made);
        // /globaltrade opens the same main menu.
        assertTrue(h.run("xena /globaltrade").contains("[menu xena] StellarGTS\n"));
    }
}
