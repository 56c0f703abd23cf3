/*
 * Covers the server shop's chest menus in one shared host: selling through the sell tab, catalogue
 * search, paging and sorting, category editing, setting the treasury by packet, and staff
 * resolving purchases cut off by a restart. The last test closes the shared host, rewrites
 * server-shop.json by hand through ShopLedger, and reopens a new host on the same directory,
 * replacing the static field. Products made in earlier tests stay in the catalogue for later ones.
 */
package dev.frogs.stellargts.servershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import consolehost.Console;

import dev.frogs.stellargts.GtsHost;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server shop's chest: selling back, browsing the catalogue, and the studio's categories, treasury and recovery. */
class ServerShopMenuJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    /**
     * Cuts output down to the last menu snapshot for a player so assertions ignore earlier
     * screens; if the marker is missing, lastIndexOf gives -1 and substring throws.
     */
    private static String last(String out, String who) { return out.substring(out.lastIndexOf("[menu " + who + "]")); }

    @Test void playerSellsBackThroughTheSellTab() throws Exception {
        // alice makes an iron ingot product with a sell price of 0.5.
        h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice ore", "type alice minecraft:iron_ingot",
                "click alice 33", "type alice 0.5", "click alice 44", "click alice 42");
        String sold = h.run("give bob minecraft:iron_ingot 5", "bob /servershop", "click bob 3", "click bob 10", "click bob 31", "type bob 2", "click bob 32");
        // Two ingots at $0.50 total $1; bob keeps 5 - 2 = 3 in hand, and the $1 goes to his GTS
        // bank.
        assertTrue(sold.contains("\"Review SELL\" [New product | Quantity: 2 | Total: $1") && sold.contains("[Sale complete. Your payout is in the GTS bank]"), sold);
        assertEquals("minecraft:iron_ingot x3 \"Iron Ingot\"", Console.item(h.host.player("bob").getInventory().getSelected()));
        assertTrue(h.run("bob /gts bank").contains("[bob] StellarGTS >> GTS bank balance: $1."));
    }

    /** Thirteen "kit" products priced $1-$13 and one other: search, next page, sort by price, open one, then cancel its quote. */
    @Test void playerSearchesPagesSortsOpensAProductAndCancelsTheQuote() throws Exception {
        // Thirteen kit items plus one more product; dirt appears twice, the second time under the
        // a-rock name.
        String[] items = {"apple", "bread", "coal", "diamond", "dirt", "egg", "emerald", "gold_ingot", "iron_ingot", "oak_log", "oak_planks", "stick", "stone", "dirt"};
        // Product i gets the id p plus i, the name "kit <item>" for the first 13, and a price of i
        // + 1, so kit apple costs $1 and kit stone $13.
        for (int i = 0; i < items.length; i++) h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice p" + i, "type alice minecraft:" + items[i],
                "click alice 27", "type alice " + (i < 13 ? "kit " : "a-rock ") + items[i], "click alice 32", "type alice " + (i + 1), "click alice 42");
        // Searching kit leaves out the a-rock product, and slot 53 turns to the next page, which
        // starts with kit stone and no longer shows kit stick.
        String next = last(h.run("money cy 100", "cy /servershop", "click cy 47", "type cy kit", "click cy 53"), "cy");
        assertTrue(next.contains("10: minecraft:stone x1 \"kit stone\"") && !next.contains("kit stick"), next);
        // Slots 48 then 22 sort by price: the first row is kit stone at $13 followed by kit stick,
        // so the order runs from the highest price down.
        assertTrue(h.run("click cy 48", "click cy 22").contains("10: minecraft:stone x1 \"kit stone\" [ITEM | Buy: $13 | Sell: $0 | Stock: -1]\n  11: minecraft:stick"));
        // Opening kit stick at $12 and choosing quantity 2 gives a 2 × 12 = $24 quote.
        assertTrue(h.run("click cy 11", "click cy 31", "type cy 2").contains("13: minecraft:book x1 \"Review BUY\" [kit stick | Quantity: 2 | Total: $24"));
        Thread.sleep(110); // the shop drops actions less than 100 ms apart
        String cancelled = last(h.run("click cy 30"), "cy");
        // Cancelling leaves the review and returns to kit stick's product view with its Review
        // purchase button.
        assertTrue(cancelled.contains("13: minecraft:stick x1 \"kit stick\"") && cancelled.contains("31: minecraft:lime_dye x1 \"Review purchase\""), cancelled);
    }

    @Test void staffAddAndRenameACategory() throws Exception {
        // Creates a category with id ores and name Ores, then slot 11 renames it.
        String out = h.run("op alice", "alice /servershop admin", "click alice 50", "click alice 49", "type alice ores", "type alice Ores", "click alice 11", "type alice Ores and gems");
        assertTrue(out.contains("11: minecraft:name_tag x1 \"Ores and gems\" [ores]"), out);
        // The rename is saved as the display name keyed by the category id.
        assertTrue(h.read("server-shop.json").contains("\"ores\": \"Ores and gems\""));
    }

    @Test void staffSetTheTreasuryByPacket() throws Exception {
        // A greeted op opening the studio receives the session id that the treasury packet must
        // quote.
        String session = GtsHost.find("\"session\":\"([^\"]+)\"", h.run("op dora", "hello dora", "dora /servershop admin"));
        h.run("send dora server_shop_action {\"action\":\"treasury\",\"session\":\"" + session + "\",\"amount\":\"250\",\"reason\":\"opening float\"}");
        // $250 is stored as 250 × 100 = 25000, in hundredths.
        assertTrue(h.read("server-shop.json").contains("\"treasury\": 25000"));
    }

    /** A purchase journaled as DEBIT_INTENT whose server stopped before the payment was taken. */
    private static void interruptedPurchase(String player, long created) throws Exception {
        // Reads the saved ledger with the store's own Gson so the rewritten file keeps the same
        // format.
        ShopLedger l = ServerShopStore.GSON.fromJson(h.read("server-shop.json"), ShopLedger.class);
        ShopLedger.Order o = new ShopLedger.Order(); o.id = UUID.randomUUID().toString(); o.player = player; o.name = "eve"; o.quantity = 1; o.created = created;
        // The order takes the gem product's buy price and is reserved in phase DEBIT_INTENT, the
        // state before the payment is taken.
        o.product = l.products.get("gem"); o.amount = o.product.buy; o.phase = "DEBIT_INTENT"; l.reserve(o, false);
        // Written while the host is closed, so the next host loads it on start.
        Files.writeString(h.file("server-shop.json"), ServerShopStore.GSON.toJson(l));
    }

    /** After the restart both go to review: staff record one as paid and refund the other; the buyer claims one and withdraws the refund. */
    @Test void staffResolveInterruptedPurchasesThenTheBuyerClaimsAndWithdraws() throws Exception {
        // Creates the gem product that the planted orders refer to.
        h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice gem", "type alice minecraft:diamond", "click alice 42");
        String eve = h.host.player("eve").getUUID().toString();
        // The host must be closed before the file is rewritten; the new host on the same directory
        // then loads both orders as interrupted.
        h.close();
        interruptedPurchase(eve, 1);
        interruptedPurchase(eve, 2);
        h = new GtsHost(h.dir);
        String review = h.run("op alice", "alice /servershop admin", "click alice 51");
        // Slot 51 opens the review list, where each interrupted order shows as REVIEW with its $1
        // amount.
        assertTrue(review.contains("11: minecraft:ender_chest x1 \"New product\" [REVIEW | $1 | Restart interrupted"), review);
        // The first order is resolved as paid and the second refunded, each with a note and the
        // typed RESOLVE confirmation.
        h.run("click alice 10", "type alice paid", "type alice buyer was charged", "type alice RESOLVE", "click alice 11", "type alice refund", "type alice buyer was charged", "type alice RESOLVE");
        // The tab in eve's slot 5 lists the paid order as PAID, ready to claim.
        assertTrue(h.run("eve /servershop", "click eve 5").contains("10: minecraft:ender_chest x1 \"New product\" [PAID | $1"));
        h.run("click eve 10");
        // Claiming puts the diamond into eve's first inventory slot.
        assertEquals("minecraft:diamond x1 \"Diamond\"", Console.item(h.host.player("eve").getInventory().getItem(0)));
        Thread.sleep(110);
        // The $1 refund is withdrawn from the shop to eve's wallet.
        assertTrue(h.run("click eve 49").contains("\"Shop message\" [Withdrew $1 to your wallet]"));
    }
}
