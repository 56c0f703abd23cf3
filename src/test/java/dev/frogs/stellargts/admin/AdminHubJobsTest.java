/*
 * Drives the chest admin hub through the console host as staff would: slot clicks and typed prompt
 * answers pick a tab, a target and an action, and confirm or ok completes the confirmation steps.
 * One host serves every test, so each test uses its own player names, and the freeze and webhook
 * tests switch their setting back so that later tests can still trade and run with webhooks off.
 * Results are read from printed menus and chat, and from audit.jsonl, bank.json or the backups
 * folder under the config root.
 */
package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.frogs.stellargts.GtsHost;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chest admin hub opened with /gts admin: its text prompt, and the confirmed operations staff run from it. */
class AdminHubJobsTest {
    /**
     * Shared by all tests; the recovery test replaces it with a host restarted on the same folder,
     * and stop closes whichever host is current.
     */
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    /** Reason, APPLY phrase, attestation, then Confirm: the steps of every critical operation. */
    private static String confirm(String who, String reason) {
        // Slot 24 opens the phrase prompt, answered with APPLY, before the reason and attestation
        // steps that ok runs.
        h.run("click " + who + " 24", "type " + who + " APPLY");
        return ok(who, reason);
    }

    /** Reason, attestation, then Confirm: the steps of an operation that needs no phrase. */
    private static String ok(String who, String reason) {
        // In order: slot 20 opens the reason prompt, the typed line answers it, slot 31 ticks the
        // attestation and slot 49 confirms; the output of all four is returned.
        return h.run("click " + who + " 20", "type " + who + " " + reason, "click " + who + " 31", "click " + who + " 49");
    }

    @Test void staffSearchesTheHubThroughTheTextPrompt() throws Exception {
        // Two players each list one item, so the hub's first tab shows both and a search can tell
        // them apart.
        h.run("op alice", "give bob minecraft:diamond 1", "bob /gts sell 100", "give carol minecraft:emerald 1", "carol /gts sell 50");
        String all = h.run("alice /gts admin", "click alice 1");
        assertTrue(all.contains("[menu alice] StellarGTS / Admin Hub") && all.contains("\"Emerald\" [carol / ITEM | ACTIVE"), all);
        // Closing the prompt cancels: the hub comes back as it was.
        assertTrue(h.run("click alice 47", "close alice").contains("\"Emerald\" [carol"));
        // Slot 47 opens the search prompt; answering it prints the prompt menu and then the
        // filtered hub, so the check below reads only the last hub render.
        String found = h.run("click alice 47", "type alice diamond");
        assertTrue(found.contains("[menu alice] Search or player UUID"), found);
        String hub = found.substring(found.lastIndexOf("[menu alice] StellarGTS / Admin Hub"));
        assertTrue(hub.contains("\"Diamond\" [bob / ITEM | ACTIVE") && !hub.contains("Emerald"), hub);
    }

    @Test void staffReturnAListingToItsOwnersInboxWithAReason() throws Exception {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("op staff", "give dan minecraft:gold_ingot 4", "dan /gts sell 70"));
        // Slot 10 selects the listing and slot 29 opens its action, whose confirm screen shows a
        // Return book in slot 13.
        assertTrue(h.run("staff /gts admin", "click staff 1", "click staff 10", "click staff 29").contains("13: minecraft:book x1 \"Return\""));
        // Without the phrase and the attestation nothing happens.
        assertTrue(h.run("click staff 49").contains("[staff] [GTS Admin] Complete the confirmation and verification phrase"));
        assertTrue(confirm("staff", "duplicate listing").contains("[dan] StellarGTS >> A listing was returned to your claim inbox: Gold Ingot"));
        assertTrue(h.read("audit.jsonl").contains("\"action\":\"return\",\"target\":\"" + id + "\",\"result\":\"COMPLETE\",\"reason\":\"duplicate listing\""));
        assertTrue(h.run("dan /gts inbox").contains("\"Gold Ingot\" [Left-click to claim]"));
    }

    @Test void staffRestrictAPlayerFromTrading() {
        // Slot 4 opens the player tab, where the search prompt finds the player before slot 10
        // selects them and slot 28 applies the restriction.
        h.run("op sue", "give tom minecraft:coal 1", "sue /gts admin", "click sue 4", "click sue 47", "type sue tom", "click sue 10", "click sue 28");
        assertTrue(confirm("sue", "spamming trades").contains("\"tom\" [" + h.host.player("tom").getUUID() + " | RESTRICTED"));
        assertTrue(h.run("tom /gts sell 5").contains("[tom] StellarGTS >> This GTS action is currently restricted by staff."));
    }

    @Test void staffAdjustAnOfflineSellersBank() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("give vic minecraft:diamond 1", "vic /gts sell 50", "leave vic"));
        // The 50 sale lands in the offline seller's GTS bank, and the -20.50 adjustment leaves
        // 29.5, which both the hub row and /gts bank show.
        h.run("money wes 500", "wes /gts buy " + id, "op uma", "uma /gts admin", "click uma 5", "click uma 10", "click uma 28", "type uma -20.50");
        assertTrue(confirm("uma", "refund reversal").contains("10: minecraft:paper x1 \"vic\" [" + h.host.player("vic").getUUID() + " | PIXELMON GUARDED | 29.5]"));
        assertTrue(h.run("vic /gts bank").contains("[vic] StellarGTS >> GTS bank balance: $29.5."));
    }

    @Test void staffFreezeTradingFromTheOverviewAndResumeIt() {
        // On the overview, slot 49 toggles the market freeze with only a reason and attestation;
        // the second toggle lifts it so later tests can still sell.
        h.run("op ann", "give ben minecraft:apple 2", "ann /gts admin", "click ann 49");
        ok("ann", "market freeze drill");
        assertTrue(h.run("ben /gts sell 10").contains("[ben] StellarGTS >> This GTS action is currently restricted by staff."));
        h.run("click ann 49");
        ok("ann", "the drill is over");
        assertTrue(h.run("ben /gts sell 10").contains("[ben] StellarGTS >> Created listing"));
    }

    @Test void staffHoldAListingFromBuyersAndReleaseIt() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("op hal", "give ida minecraft:iron_ingot 1", "ida /gts sell 30"));
        h.run("money joe 100", "hal /gts admin", "click hal 1", "click hal 47", "type hal " + id, "click hal 10", "click hal 28");
        ok("hal", "suspicious listing");
        assertTrue(h.run("joe /gts buy " + id).contains("[joe] StellarGTS >> This listing is held for staff review."));
        // The same select-and-action clicks release the hold, and the buy then goes through at the
        // listed $30.
        h.run("click hal 10", "click hal 28");
        ok("hal", "cleared after review");
        assertTrue(h.run("joe /gts buy " + id).contains("[joe] StellarGTS >> You bought Iron Ingot for $30."));
    }

    @Test void staffHideAPlayerShopFromTheDirectoryAndRestoreIt() {
        // The shop is found by searching its name; the same action pressed again after the
        // directory check restores it.
        h.run("op kim", "lou /gts shop name Lous Curios", "kim /gts admin", "click kim 3", "click kim 47", "type kim Lous Curios", "click kim 10", "click kim 28");
        ok("kim", "offensive shop name");
        String hidden = h.run("max /gts shops", "close max");
        assertTrue(hidden.contains("[menu max] StellarGTS / Shops & Auctions") && !hidden.contains("Lous Curios"), hidden);
        h.run("click kim 10", "click kim 28");
        ok("kim", "the name was changed");
        assertTrue(h.run("max /gts shops").contains("\"Lous Curios\" [Owner: lou]"));
    }

    @Test void staffAcknowledgeAHeldWithdrawalOnTheRecoveryTab() throws Exception {
        // The host is closed before bank.json is edited, and a new host on the same folder then
        // loads the pending withdrawal.
        h.close();
        h.edit("bank.json", "\"pending\": {}", "\"pending\": {\"w2\":{\"id\":\"w2\",\"playerId\":\"" + UUID.randomUUID() + "\",\"name\":\"nia\",\"amount\":5}}");
        h = new GtsHost(h.dir);
        assertTrue(h.run("op olga", "olga /gts admin", "click olga 7", "click olga 10").contains("28: minecraft:redstone x1 \"Withdrawal confirmed\""));
        h.run("click olga 28");
        // Acknowledging needs the APPLY phrase; afterwards the entry is gone from bank.json.
        confirm("olga", "wallet shows the payout");
        assertFalse(h.read("bank.json").contains("w2"));
    }

    @Test void staffChangeATypedSettingThatTakesEffectLive() {
        // Slot 47 searches settings by dotted key; after selecting it, the typed 1000 becomes
        // trades.max-price with no reload.
        h.run("op pia", "pia /gts admin", "click pia 6", "click pia 12", "click pia 47", "type pia trades.max-price", "click pia 10", "type pia 1000");
        ok("pia", "cap prices for the event");
        String out = h.run("give quin minecraft:stone 1", "quin /gts sell 5000");
        assertTrue(out.contains("[quin] StellarGTS >> Price must be between $") && out.contains(" and $1000."), out);
    }

    /** The template edited through the packet is the one the hub's webhook test sends, to a listener on this machine. */
    @Test void aTemplateEditedByPacketIsWhatTheWebhookTestSends() throws Exception {
        var got = new LinkedBlockingQueue<String>();
        // Port 0 binds any free port; the handler queues each request body and answers 204 with no
        // response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { got.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); x.sendResponseHeaders(204, -1); x.close(); });
        server.start();
        String send = "send rex admin_action {\"session\":\"" + GtsHost.find("\"session\":\"([^\"]+)\"", h.run("give tia minecraft:apple 1", "tia /gts sell 20", "op rex", "hello rex", "rex /gts admin")) + "\",";
        // The document's current hash is the base that the prepare step must name.
        String base = GtsHost.find("\"documentHash\":\"(\\w+)\"", h.run(send + "\"action\":\"view\",\"tab\":\"webhooks\",\"target\":\"webhooks/publisher-item.json\"}"));
        // Quotes are escaped twice because the text travels as a JSON string inside the packet's
        // JSON; _meta.url points the hook at the local listener.
        String text = "{\\\"_meta\\\":{\\\"url\\\":\\\"http://127.0.0.1:" + server.getAddress().getPort() + "/\\\"},\\\"content\\\":\\\"Test:%admin_test%\\\"}";
        Thread.sleep(200);
        // prepare returns a token, and commit with that token, a reason, the phrase and the
        // attestation applies the edit.
        String token = GtsHost.find("\"token\":\"([^\"]+)\"", h.run(send + "\"action\":\"prepare\",\"operation\":\"json_apply\",\"data\":{\"document\":\"webhooks/publisher-item.json\",\"base\":\"" + base + "\",\"text\":\"" + text + "\"}}"));
        Thread.sleep(200);
        h.run(send + "\"action\":\"commit\",\"token\":\"" + token + "\",\"reason\":\"shorter announcement\",\"phrase\":\"APPLY\",\"attested\":true}");
        h.edit("config.yml", "webhooks:\n  enabled: false", "webhooks:\n  enabled: true");
        h.run("/gts reload", "op sam", "sam /gts admin", "click sam 8", "click sam 20", "click sam 47", "type sam publisher-item", "click sam 10", "click sam 33");
        confirm("sam", "checking the hook");
        // The listener receives the content with %admin_test% filled in as Yes and without the
        // _meta object.
        assertEquals("{\"content\":\"Test:Yes\"}", got.poll(10, TimeUnit.SECONDS));
        server.stop(0);
        // Webhooks are switched off again so later tests send nothing.
        h.edit("config.yml", "webhooks:\n  enabled: true", "webhooks:\n  enabled: false");
        h.run("/gts reload");
    }

    @Test void staffReloadLiveAndSnapshotTheFilesFromMaintenance() throws Exception {
        // The edit is made on disk, so the old minimum holds until the hub's reload runs.
        h.edit("config.yml", "min-item-price: 1.0", "min-item-price: 2.0");
        h.run("op una", "give val minecraft:stick 1", "una /gts admin", "click una 8", "click una 23", "click una 11", "click una 28");
        ok("una", "pick up the file edit");
        assertTrue(h.run("val /gts sell 1").contains("[val] StellarGTS >> Price must be between $2 and"));
        h.run("click una 12", "click una 28");
        // The snapshot needs the APPLY phrase; its folder under admin/backups holds the edited
        // config.yml beside listings.json and bank.json.
        confirm("una", "before the upgrade");
        try (var dirs = Files.list(h.file("admin/backups"))) {
            Path snap = dirs.filter(d -> d.getFileName().toString().startsWith("snapshot-")).findFirst().orElseThrow();
            assertTrue(Files.readString(snap.resolve("config.yml")).contains("min-item-price: 2.0") && Files.exists(snap.resolve("listings.json")) && Files.exists(snap.resolve("bank.json")));
        }
    }

    @Test void theHubOpensTheServerShopStudio() {
        String out = h.run("op wyn", "wyn /gts admin", "click wyn 8", "click wyn 24");
        assertTrue(out.contains("[menu wyn] StellarGTS / Server Shop") && out.contains("\"Create product\""), out);
    }
}
