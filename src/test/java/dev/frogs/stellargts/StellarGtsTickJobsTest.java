package dev.frogs.stellargts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** What the server runs on its own each tick: the autosave of listings.json and the cleanup of expired listings. */
class StellarGtsTickJobsTest {
    /** Default intervals: autosave every 30 s (600 ticks), cleanup every 60 s, both counted from the server start. */
    @Test void autosaveAndCleanupRunOnTheirIntervals() throws Exception {
        try (GtsHost h = new GtsHost()) {
            h.edit("config.yml", "min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1");
            h.edit("config.yml", "return-expired-to-seller: true", "return-expired-to-seller: false");
            h.run("/gts reload");
            String gone = GtsHost.find("Created listing (\\S+) for", h.run("give alice minecraft:apple 1", "alice /gts sell 5 1"));
            String kept = GtsHost.find("Created listing (\\S+) for", h.run("give dave minecraft:diamond 1", "dave /gts sell 50 600"));
            Thread.sleep(1100);
            Files.delete(h.file("listings.json"));
            h.run("tick 599");
            assertFalse(Files.exists(h.file("listings.json")));
            h.run("tick 1");
            assertTrue(h.read("listings.json").contains(gone) && h.read("listings.json").contains(kept));
            h.run("tick 600");
            assertTrue(!h.read("listings.json").contains(gone) && h.read("listings.json").contains(kept));
        }
    }
}
