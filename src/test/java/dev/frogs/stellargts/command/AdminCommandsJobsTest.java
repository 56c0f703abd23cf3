/*
 * Drives admin commands through one GtsHost that is started once for the class, so each test's
 * config edits and players carry into the tests that follow; the reload test puts the economy text
 * back at its end for that reason. "name /cmd" is typed by that player and a bare "/cmd" by the
 * console. Each assertion matches the output lines the host echoes.
 */
package dev.frogs.stellargts.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /gts admin stats, /gts admin purgeexpired, /gts reload, /gtsadmin, /gts pricesadmin and /gts cross, typed into the console host. */
class AdminCommandsJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    @Test void statsCountAndPurgeRemovesExpiredListings() throws Exception {
        // A one-second minimum lets the listing expire within the test; the 1100 ms sleep then
        // waits past that second.
        h.edit("config.yml", "min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1");
        h.run("/gts reload", "op frank", "give erin minecraft:diamond 2", "erin /gts sell 100 1");
        Thread.sleep(1100);
        // erin is not op, so the admin subcommand is refused as an incorrect argument instead of
        // running.
        assertTrue(h.run("erin /gts admin purgeexpired").contains("[erin] Incorrect argument for command"));
        assertTrue(h.run("frank /gts admin stats").contains("[frank] Listings loaded: 1"));
        assertTrue(h.run("frank /gts admin purgeexpired").contains("[frank] Purged 1 expired listing(s)."));
        // After the purge is saved, listings.json holds an empty JSON array.
        assertEquals("[]", h.read("listings.json").strip());
        assertTrue(h.run("/gts admin stats").contains("[console] Listings loaded: 0"));
    }

    @Test void reloadTakesTheNewConfigAndRefusesABrokenOne() throws Exception {
        String max = "max-trade-duration-seconds: ";
        // edit replaces exact text, so each later edit must search for the value the one before it
        // wrote: 172800 becomes 1000, then 1000 becomes 5000.
        h.edit("config.yml", max + "172800", max + "1000");
        assertTrue(h.run("/gts reload").contains("[console] StellarGTS >> StellarGTS reloaded."));
        h.edit("config.yml", max + "1000", max + "5000");
        // The 5000 limit goes in alongside an unsupported mode, so the limit would only change if
        // the refused reload took effect.
        h.edit("config.yml", "mode: pixelmon", "mode: gold");
        assertTrue(h.run("/gts reload").contains("[console] StellarGTS >> Unsupported economy.mode: gold"));
        // "economy: [" leaves a flow list unclosed, so the YAML cannot be read at all.
        h.edit("config.yml", "economy:", "economy: [");
        assertTrue(h.run("/gts reload").contains("[console] StellarGTS >> Unable to read config.yml"));
        // The refused files never took over: 1000 s is still the longest listing.
        String out = h.run("give dave minecraft:diamond 1", "dave /gts sell 100 2000");
        assertTrue(out.contains("s and 1000s."), out);
        // Restores the economy text in reverse order; the file still says 5000, but no reload here
        // applies it.
        h.edit("config.yml", "economy: [", "economy:");
        h.edit("config.yml", "mode: gold", "mode: pixelmon");
    }

    @Test void gtsadminAndPricesadminOpenTheirMenusForStaffOnly() {
        assertTrue(h.run("op hugo", "hugo /gtsadmin").contains("[menu hugo] StellarGTS / Admin Hub"));
        // close hugo shuts the admin hub before the prices menu is opened.
        assertTrue(h.run("close hugo", "hugo /gts pricesadmin").contains("[menu hugo] TCG · GTS sale observations"));
        assertTrue(h.run("ivy /gts pricesadmin").contains("[ivy] Incorrect argument for command"));
    }

    /** The passkey goes to the console only; a resolution answers later, from the server thread. */
    @Test void crossKeyIsConsoleOnlyAndResolveAcknowledgesAHeldWithdrawal() throws Exception {
        // The passkey the console prints must match the one stored under the host's cross-server
        // folder.
        String key = Files.readString(h.file("cross-server/passkey.txt")).strip();
        assertTrue(h.run("/gts cross key").contains("[console] Cross-server passkey: " + key));
        assertTrue(h.run("op gwen", "gwen /gts cross key").contains("[gwen] Federation passkeys are console-only."));
        // The host is closed so that bank.json can be replaced with a held withdrawal w1, which a
        // new host on the same directory then reads.
        h.close();
        Files.writeString(h.file("bank.json"), "{\"schema\":1,\"accounts\":[],\"applied\":[],\"pending\":{\"w1\":{\"id\":\"w1\",\"playerId\":\"" + UUID.randomUUID() + "\",\"amount\":5}}}");
        h = new GtsHost(h.dir);
        String reply = h.run("/gts cross resolve \"bank/w1\" withdrawal-confirmed");
        // Polls up to 40 times, 50 ms apart with one tick each (about 2 s), and appends each
        // tick's output until the acknowledgement shows up.
        for (int i = 0; i < 40 && !reply.contains("acknowledged"); i++) { Thread.sleep(50); reply += h.run("tick 1"); }
        assertTrue(reply.contains("[console] Withdrawal review acknowledged. No balances were changed."), reply);
        // Once resolved, the pending entry w1 is dropped from the saved bank.
        assertFalse(h.read("bank.json").contains("w1"));
    }
}
