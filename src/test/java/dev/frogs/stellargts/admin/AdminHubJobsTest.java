package dev.frogs.stellargts.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chest admin hub opened with /gts admin: its text prompt, and the confirmed operations staff run from it. */
class AdminHubJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    /** Reason, APPLY phrase, attestation, then Confirm: the steps of every critical operation. */
    private static String confirm(String who, String reason) {
        return h.run("click " + who + " 20", "type " + who + " " + reason, "click " + who + " 24", "type " + who + " APPLY", "click " + who + " 31", "click " + who + " 49");
    }

    @Test void staffSearchesTheHubThroughTheTextPrompt() throws Exception {
        h.run("op alice", "give bob minecraft:diamond 1", "bob /gts sell 100", "give carol minecraft:emerald 1", "carol /gts sell 50");
        String all = h.run("alice /gts admin", "click alice 1");
        assertTrue(all.contains("[menu alice] StellarGTS / Admin Hub") && all.contains("\"Emerald\" [carol / ITEM | ACTIVE"), all);
        // Closing the prompt cancels: the hub comes back as it was.
        assertTrue(h.run("click alice 47", "close alice").contains("\"Emerald\" [carol"));
        String found = h.run("click alice 47", "type alice diamond");
        assertTrue(found.contains("[menu alice] Search or player UUID"), found);
        String hub = found.substring(found.lastIndexOf("[menu alice] StellarGTS / Admin Hub"));
        assertTrue(hub.contains("\"Diamond\" [bob / ITEM | ACTIVE") && !hub.contains("Emerald"), hub);
    }

    @Test void staffReturnAListingToItsOwnersInboxWithAReason() throws Exception {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("op staff", "give dan minecraft:gold_ingot 4", "dan /gts sell 70"));
        assertTrue(h.run("staff /gts admin", "click staff 1", "click staff 10", "click staff 29").contains("13: minecraft:book x1 \"Return\""));
        // Without the phrase and the attestation nothing happens.
        assertTrue(h.run("click staff 49").contains("[staff] [GTS Admin] Complete the confirmation and verification phrase"));
        assertTrue(confirm("staff", "duplicate listing").contains("[dan] StellarGTS >> A listing was returned to your claim inbox: Gold Ingot"));
        assertTrue(h.read("audit.jsonl").contains("\"action\":\"return\",\"target\":\"" + id + "\",\"result\":\"COMPLETE\",\"reason\":\"duplicate listing\""));
        assertTrue(h.run("dan /gts inbox").contains("\"Gold Ingot\" [Left-click to claim]"));
    }

    @Test void staffRestrictAPlayerFromTrading() {
        h.run("op sue", "give tom minecraft:coal 1", "sue /gts admin", "click sue 4", "click sue 47", "type sue tom", "click sue 10", "click sue 28");
        assertTrue(confirm("sue", "spamming trades").contains("\"tom\" [" + h.host.player("tom").getUUID() + " | RESTRICTED"));
        assertTrue(h.run("tom /gts sell 5").contains("[tom] StellarGTS >> This GTS action is currently restricted by staff."));
    }

    @Test void staffAdjustAnOfflineSellersBank() {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("give vic minecraft:diamond 1", "vic /gts sell 50", "leave vic"));
        h.run("money wes 500", "wes /gts buy " + id, "op uma", "uma /gts admin", "click uma 5", "click uma 10", "click uma 28", "type uma -20.50");
        assertTrue(confirm("uma", "refund reversal").contains("10: minecraft:paper x1 \"vic\" [" + h.host.player("vic").getUUID() + " | PIXELMON GUARDED | 29.5]"));
        assertTrue(h.run("vic /gts bank").contains("[vic] StellarGTS >> GTS bank balance: $29.5."));
    }
}
