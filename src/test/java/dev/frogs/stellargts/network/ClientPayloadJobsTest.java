/*
 * Plays players who have the client mod: players greeted with "hello" receive payloads instead of
 * chest menus, "send" delivers a named payload with its arguments, and output lines tagged
 * [payload name] show what the server sent back. The tests cover the market screen, commerce
 * actions and auction bids, server-shop sessions, the admin hub and the TCG price query, each in
 * one shared host.
 */
package dev.frogs.stellargts.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Players with the client mod: the payloads its screens send, and what the server sends back. */
class ClientPayloadJobsTest {
    /**
     * Shared by every test in the class, so each test greets its own players.
     */
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    @Test void marketPayloadReplacesTheChestAndActionsRefreshIt() throws Exception {
        String open = h.run("hello alice", "alice /gts");
        // A greeted player gets a market payload and no chest menu.
        assertTrue(open.contains("[payload alice] stellar_gts:market MarketPayload[style=classic, view=browse") && !open.contains("[menu alice]"), open);
        // The sell_item action lists alice's emeralds at $40; the reply is a fresh market payload
        // on the sell view.
        String sold = h.run("give alice minecraft:emerald 5", "send alice market_action sell_item \"\" 0 \"\" false sell item 0 40 3600");
        String id = GtsHost.find("Created listing (\\S+) for \\$40", sold);
        assertTrue(sold.contains("[payload alice] stellar_gts:market MarketPayload[style=classic, view=sell"), sold);
        String bought = h.run("hello bob", "money bob 500", "send bob market_action buy " + id + " 0 \"\" false browse");
        // The sold listing's id no longer appears in the refreshed payload, and the check below
        // shows it is gone from listings.json too.
        assertTrue(bought.contains("[bob] StellarGTS >> You bought Emerald for $40.") && bought.contains("[payload bob] stellar_gts:market")
                && !bought.contains("id=" + id), bought);
        assertFalse(h.read("listings.json").contains(id));
    }

    @Test void commerceActionsAuctionTheReviewedItemAndBid() throws Exception {
        // A refresh returns a token for each source; the token for ITEM:0 is captured for the
        // later auction.
        String token = GtsHost.find("\"ITEM:0\":\"([^\"]+)\"", h.run("hello carol", "give carol minecraft:diamond 3", "send carol commerce_action refresh \"\" {}"));
        Thread.sleep(300);
        // A source token that does not match the reviewed asset is rejected with "The selected
        // asset changed.".
        assertTrue(h.run("send carol commerce_action auction_item \"\" {\"source\":\"old\",\"price\":100,\"duration\":600}")
                .contains("[carol] StellarGTS >> The selected asset changed."));
        Thread.sleep(300);
        h.run("send carol commerce_action auction_item \"\" {\"source\":\"" + token + "\",\"price\":100,\"duration\":600}");
        // Auction ids start with auc-; the id is read from the saved listings file.
        String id = GtsHost.find("\"id\": \"(auc-[^\"]+)\"", h.read("listings.json"));
        // The bid carries an expected revision and the request tag r7; the reply acknowledges r7,
        // names dave as leader and reports success at $150.
        String bid = h.run("hello dave", "money dave 500", "send dave commerce_action bid " + id + " {\"price\":150,\"revision\":0,\"request\":\"r7\"}");
        assertTrue(bid.contains("[dave] StellarGTS >> Bid accepted: $150.") && bid.contains("\"leader\":\"dave\"") && bid.contains("\"ack\":\"r7\",\"success\":true"), bid);
    }

    @Test void serverShopActionOpensASessionAndRefusesAStaleOne() {
        String shop = h.run("hello erin", "send erin server_shop_action {\"action\":\"open\"}");
        assertTrue(shop.contains("[payload erin] stellar_gts:server_shop_state {\"session\":\"") && shop.contains("\"tab\":\"buy\""), shop);
        // A session id the server never issued to erin is refused as expired.
        assertTrue(h.run("send erin server_shop_action {\"action\":\"view\",\"tab\":\"sell\",\"session\":\"old\"}").contains("\"message\":\"Expired shop session\""));
    }

    @Test void adminActionsNeedTheHub() {
        String hub = h.run("op frank", "hello frank", "send frank commerce_action admin_open \"\" {}");
        // The hub's admin_state payload carries the session id that later admin actions must
        // quote.
        String session = GtsHost.find("admin_state \\{\"version\":1,\"session\":\"([^\"]+)\"", hub);
        String view = h.run("send frank admin_action {\"action\":\"view\",\"tab\":\"listings\",\"session\":\"" + session + "\",\"request\":\"q1\"}");
        assertTrue(view.contains("\"tab\":\"listings\"") && view.contains("\"ack\":\"q1\""), view);
        // gina was never made op, so even quoting frank's session yields a denied state with an
        // empty ack.
        String denied = h.run("hello gina", "send gina admin_action {\"action\":\"view\",\"tab\":\"listings\",\"session\":\"" + session + "\"}");
        assertTrue(denied.contains("[payload gina] stellar_gts:admin_state {\"denied\":true,\"ack\":\"\",\"message\":\"You do not have permission"), denied);
    }

    @Test void tcgQueryChartsACollectibleListing() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("card hank base rare holo Charizard", "hank /gts sell 100"));
        // The query names the listing id and request number 7, which the reply echoes beside the
        // chart JSON.
        String chart = h.run("hello ivan", "send ivan tcg_market_query " + id + " 7 \"\" \"\"");
        assertTrue(chart.contains("request=7, json={\"asset\":\"Charizard\",\"printing\":\"holo\""), chart);
    }
}
