/*
 * Runs GTS against the crate, TCG and server-shop integrations in one shared host, driving players
 * through scripted commands and slot clicks and checking both the text output and the other mods'
 * APIs. Crate credits are read through StellarCratesApi, and collectible reservations and vaults
 * through TCGMarketApi. Interrupted TCG sales are written straight into the host's
 * tcg-sales.sqlite journal before staff resolve them in /gts pricesadmin. The host and its data
 * last for the whole class, so each test uses its own player names.
 */
package dev.frogs.stellargts.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellarcrates.api.StellarCratesApi;
import dev.frogs.stellargts.GtsHost;
import dev.frogs.stellartcg.api.TCGMarketApi;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs that reach the other mods: crate-credit listings, TCG collectibles and prices, the server shop's aura rewards. */
class IntegrationJobsTest {
    /**
     * Shared by every test in the class; started once before all of them and closed after.
     */
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    /**
     * Reads a player's gold crate-credit balance from the crate API itself rather than from GTS
     * output.
     */
    private static long credits(String name) { UUID id = h.host.player(name).getUUID(); return StellarCratesApi.balance(id, "stellar_crates:gold"); }

    @Test void creditListingSoldPaysTheSellersBankAndGivesTheBuyerTheCredits() {
        // alice holds 20 gold credits and lists 5 of them for $100.
        String listed = h.run("credits alice stellar_crates:gold 20", "alice /gts credit \"stellar_crates:gold\" 5 100");
        assertTrue(listed.contains("Type: Credit | - Summary: 5x gold |"), listed);
        String id = GtsHost.find("Created listing (\\S+) for \\$100", listed);
        assertTrue(h.run("money bob 1000", "bob /gts buy " + id).contains("[bob] StellarGTS >> You bought 5x gold for $100."));
        // The seller's $100 is credited to the GTS bank balance.
        assertTrue(h.run("alice /gts bank").contains("[alice] StellarGTS >> GTS bank balance: $100."));
        // The credits moved from seller to buyer: bob gains 5 and alice keeps 20 - 5 = 15.
        assertEquals(5, credits("bob"));
        assertEquals(15, credits("alice"));
    }

    @Test void creditAmountAboveHoldingIsRefused() {
        // Listing 4 credits while holding 3 is refused, and the balance check below shows none
        // were taken.
        String out = h.run("credits carol stellar_crates:gold 3", "carol /gts credit \"stellar_crates:gold\" 4 100");
        assertTrue(out.contains("[carol] StellarGTS >> You do not have enough of that crate credit available."), out);
        assertEquals(3, credits("carol"));
    }

    @Test void collectibleIsReservedWhileListedAndReleasedWhenRemoved() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("card dave base rare holo Dark Charizard", "dave /gts sell 100"));
        // A reservation key ending in "/" plus the listing id marks the card as held by TCG while
        // it is listed; after removal no such key remains.
        assertTrue(TCGMarketApi.reserved().keySet().stream().anyMatch(r -> r.endsWith("/" + id)));
        // The main-menu card shows the collectible's fields, as display.yml's defaults list them.
        assertTrue(h.run("dave /gts").contains("Type: Item | - Tcg Collectible: Yes"));
        assertTrue(h.run("close dave", "dave /gts remove " + id).contains("[dave] StellarGTS >> Removed listing " + id));
        assertTrue(TCGMarketApi.reserved().keySet().stream().noneMatch(r -> r.endsWith("/" + id)));
    }

    @Test void pricesShowACompletedCollectibleSale() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("card erin base rare holo Blastoise", "erin /gts sell 120"));
        h.run("money frank 500", "frank /gts buy " + id);
        String out = h.run("frank /gts prices");
        // A single $120 sale shows as 1 sale with a last price of 120.00.
        assertTrue(out.contains("[frank]   Blastoise (pixelmon): 1 sales, last 120.00"), out);
    }

    @Test void serverShopSellsAnAuraProduct() {
        // The clicks and the typed "remover" build an aura product in the studio; the output must
        // show slot 42's lever as enabled and a Product saved message.
        String saved = h.run("op olive", "olive /servershop admin", "click olive 49", "click olive 22", "type olive remover", "click olive 10", "click olive 42");
        assertTrue(saved.contains("42: minecraft:lever x1 \"enabled: true\"") && saved.contains("\"Shop message\" [Product saved]"), saved);
        // pat starts with $100 and the purchase leaves $99.
        String bought = h.run("money pat 100", "pat /servershop", "click pat 10", "click pat 31", "type pat 1", "click pat 32");
        assertTrue(bought.contains("[Purchase complete]") && bought.contains("[$99 |"), bought);
        // pat holds the aura token the shop granted.
        assertTrue(h.run("close pat", "pat /gts sell 10").contains("[pat] StellarGTS >> pat listed Aura remover token for $10."));
    }

    /** A sale journaled as PREPARED whose server stopped before it settled, reviewed in /gts pricesadmin. */
    @Test void staffExcludeAnInterruptedCollectibleSaleFromPriceData() throws Exception {
        // Writes a PREPARED entry directly into the host's journal file and never settles it, as a
        // sale cut off by a stop would be; try-with-resources closes the journal before the host
        // reads it.
        try (TcgSaleJournal crashed = new TcgSaleJournal(h.file("tcg-sales.sqlite"))) { crashed.prepare("fixed/lost", "{\"listing\":\"lost\"}"); }
        // pricesadmin lists the entry as paper with its id and PREPARED phase; the captured group
        // is the entry's slot number.
        String slot = GtsHost.find("(\\d+): minecraft:paper x1 \"fixed/lost\" \\[Observation: PREPARED", h.run("op quinn", "quinn /gts pricesadmin"));
        String done = h.run("click quinn " + slot, "click quinn 32");
        // Only the output after the final [menu quinn] is searched, because earlier menu snapshots
        // in the same output still list the entry.
        assertTrue(done.contains("\"Exclude this observation\"") && !done.substring(done.lastIndexOf("[menu quinn]")).contains("fixed/lost"), done);
        // The audit log records the excluded sale as not completed.
        assertTrue(h.read("trade-audit.jsonl").contains("id=fixed/lost,completed=false"));
    }

    /** Staff record an interrupted Mew sale as completed; once exported it shows in a Mew listing's price history. */
    @Test void staffRecordAnInterruptedSaleThatThenShowsInPriceHistory() throws Exception {
        // Journal payload for one holo Mew sold for a total of 4200 in pixelmon; that total later
        // appears in the price history as 42.0, a factor of 100.
        String sale = "{\"source\":\"gts/old\",\"id\":\"fixed/old\",\"listing\":\"old\",\"asset\":{\"name\":\"Mew\",\"printing\":\"holo\"},\"currency\":\"pixelmon\",\"quantity\":1,\"total\":4200}";
        try (TcgSaleJournal crashed = new TcgSaleJournal(h.file("tcg-sales.sqlite"))) { crashed.prepare("fixed/old", sale); }
        String slot = GtsHost.find("(\\d+): minecraft:paper x1 \"fixed/old\"", h.run("op uma", "uma /gts pricesadmin"));
        // Slot 30 records the sale as completed; 100 ticks pass before vic lists a new Mew, giving
        // the recorded sale time to be exported.
        h.run("click uma " + slot, "click uma 30", "tick 100", "card vic base rare holo Mew", "vic /gts sell 100");
        String mew = GtsHost.find("(\\d+): minecraft:paper x1 \"Mew\"", h.run("wyn /gts"));
        // wyn opens the Mew listing and its price-history button in slot 42, which must show the
        // recorded 42.0 sale.
        assertTrue(h.run("click wyn " + mew, "click wyn 42").contains("[wyn]   42.0 pixelmon"));
    }

    /** An interrupted sale whose listing is gone while TCG still holds the card: staff send the card back to the seller. */
    @Test void staffRecoverAnInterruptedSalesCollectibleToTheSeller() throws Exception {
        UUID seller = h.host.player("xia").getUUID();
        // Reserves a Mewtwo under the reference for listing "gone", which no GTS listing holds, so
        // only the journal and TCG know of the card.
        TCGMarketApi.reserve(StellarTcgBridge.reference("gone"), seller, TCGMarketApi.card("base", "rare", "holo", "Mewtwo"));
        try (TcgSaleJournal crashed = new TcgSaleJournal(h.file("tcg-sales.sqlite"))) { crashed.prepare("fixed/gone", "{\"listing\":\"gone\"}"); }
        String slot = GtsHost.find("(\\d+): minecraft:paper x1 \"fixed/gone\"", h.run("op yan", "yan /gts pricesadmin"));
        // Slot 40 sends the card back, after which the entry leaves the review list.
        assertFalse(h.run("click yan " + slot, "click yan 40").contains("fixed/gone\" [Observation"));
        // The seller's TCG vault now starts with the Mewtwo.
        assertEquals("Mewtwo", TCGMarketApi.vault(seller).getFirst().getHoverName().getString());
        assertTrue(h.read("trade-audit.jsonl").contains("id=fixed/gone"));
    }

    @Test void chestReviewInspectsACollectible() {
        h.run("card reed base rare holo Venusaur", "reed /gts sell 100");
        String slot = GtsHost.find("(\\d+): minecraft:paper x1 \"Venusaur\"", h.run("sol /gts"));
        // Slot 38 in the listing view prints the collectible's name, set, rarity and printing.
        assertTrue(h.run("click sol " + slot, "click sol 38").contains("[sol] TCG Venusaur | base | rare | holo"));
    }
}
