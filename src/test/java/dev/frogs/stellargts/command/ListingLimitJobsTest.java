/*
 * Exercises the listings allowance commands on one shared host, with action cooldowns turned off
 * at start so that back-to-back sells are judged only by the cap. Each step builds on the last: a
 * cap of 1 lets the first sell through and refuses the second, add raises 1 to 3, and reset
 * returns alice to the server default of 5. The listing she already has still counts toward that
 * total.
 */
package dev.frogs.stellargts.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /gts listings: a player's allowance shown and changed, typed into the console host. */
class ListingLimitJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception {
        h = new GtsHost();
        h.edit("config.yml", "action-cooldowns-enabled: true", "action-cooldowns-enabled: false");
        h.run("/gts reload");
    }
    @AfterAll static void stop() { h.close(); }

    @Test void consoleCapsAnAllowanceThatSellingThenHonours() throws Exception {
        assertTrue(h.run("alice /gts listings").contains("[alice] StellarGTS >> alice: 0/5 active listings (server default; default 5)."));
        // A player cannot change an allowance; only the console form is accepted.
        assertTrue(h.run("alice /gts listings set alice 9").contains("[alice] Incorrect argument for command"));
        assertTrue(h.run("/gts listings set alice 1").contains("[console] StellarGTS >> Updated alice: 1 total slots (personal cap)."));
        assertTrue(h.read("listing-limits.json").contains("\"name\": \"alice\""), h.read("listing-limits.json"));
        // The diamond sell uses alice's single slot, so the coal sell is refused.
        String sold = h.run("give alice minecraft:diamond 1", "alice /gts sell 10", "give alice minecraft:coal 1", "alice /gts sell 10");
        assertTrue(sold.contains("Created listing") && sold.contains("[alice] StellarGTS >> You already have the maximum amount of listings."), sold);
        // add is relative to the current cap: 1 + 2 = 3.
        assertTrue(h.run("/gts listings add alice 2").contains("[console] StellarGTS >> Updated alice: 3 total slots (personal cap)."));
        assertTrue(h.run("/gts listings reset alice").contains("Updated alice: 5 total slots (server default)."));
        // The diamond listing from earlier is still active, hence 1/5.
        assertTrue(h.run("/gts listings get alice").contains("[console] StellarGTS >> alice: 1/5 active listings (server default; default 5)."));
    }
}
