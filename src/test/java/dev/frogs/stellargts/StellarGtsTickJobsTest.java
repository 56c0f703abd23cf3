package dev.frogs.stellargts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellartcg.api.TCGMarketApi;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the server runs on its own: per-tick jobs, logout and startup recovery. Each test starts the server on one folder. */
class StellarGtsTickJobsTest {
    static Path DIR;

    @BeforeAll static void dir() throws Exception { DIR = Files.createTempDirectory("gts-tick"); }

    /** Default intervals: autosave every 30 s (600 ticks), cleanup every 60 s, both counted from the server start. */
    @Test void autosaveAndCleanupRunOnTheirIntervals() throws Exception {
        try (GtsHost h = new GtsHost(DIR)) {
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

    /** Every 100 ticks the hub samples the market for its overview chart; a logout forgets the hub session. */
    @Test void adminTickSamplesAndLogoutEndsTheHubSession() {
        try (GtsHost h = new GtsHost(DIR)) {
            String session = GtsHost.find("\"session\":\"([^\"]+)", h.run("op ann", "hello ann", "ann /gts admin"));
            String view = "send ann admin_action {\"action\":\"view\",\"session\":\"" + session + "\",\"tab\":\"overview\"}";
            h.run("give zed minecraft:stone 1", "zed /gts sell 5", "tick 100");
            assertTrue(h.run(view).matches("(?s).*\"samples\":\\[\\{\"time\":\\d+,\"listings\":\\d+,\"auctions\":0}].*"));
            assertTrue(h.run("leave ann", "hello ann", view).contains("\"denied\":true,\"ack\":\"\",\"message\":\"Admin session expired. Reopen /gts admin\""));
        }
    }

    /** The first TCG tick after a start reconciles: a reservation whose listing is gone (listings.json lost) is released. */
    @Test void tcgTickDropsTheReservationOfAGoneListing() throws Exception {
        String id;
        try (GtsHost h = new GtsHost(DIR)) { id = GtsHost.find("Created listing (\\S+) for", h.run("card tom base rare holo Mew", "tom /gts sell 40")); }
        Files.delete(DIR.resolve("config/StellarGTS/listings.json"));
        try (GtsHost h = new GtsHost(DIR)) {
            h.run("tick 99");
            assertTrue(TCGMarketApi.reserved().keySet().stream().anyMatch(r -> r.endsWith("/" + id)));
            h.run("tick 1");
            assertTrue(TCGMarketApi.reserved().keySet().stream().noneMatch(r -> r.endsWith("/" + id)));
        }
    }

    /** On start the listings are scanned: one priced above a lowered max-price is removed and audited. */
    @Test void startupScanRemovesAListingTheRulesNoLongerAllow() throws Exception {
        String id;
        try (GtsHost h = new GtsHost(DIR)) { id = GtsHost.find("Created listing (\\S+) for", h.run("give uli minecraft:gold_ingot 1", "uli /gts sell 500")); }
        Path config = DIR.resolve("config/StellarGTS/config.yml");
        Files.writeString(config, Files.readString(config).replace("max-price: 10000000.0", "max-price: 100.0"));
        try (GtsHost h = new GtsHost(DIR)) {
            assertFalse(h.read("listings.json").contains(id));
            assertTrue(h.read("trade-audit.jsonl").contains("LOAD_LISTING_REMOVED"));
        }
    }

    /** The scan counts live listings as duplicates, as listing does: an unclaimed expired one beside an identical live one stays. */
    @Test void startupScanKeepsAnExpiredListingBesideAnIdenticalLiveOne() throws Exception {
        try (GtsHost h = new GtsHost(DIR)) {
            String config = h.read("config.yml");
            Files.writeString(h.file("config.yml"), config.replace("min-trade-duration-seconds: 300", "min-trade-duration-seconds: 1"));
            h.run("/gts reload", "give vic minecraft:diamond 1", "vic /gts sell 50 1");
            Thread.sleep(1300);
            GtsHost.find("Created listing (\\S+) for", h.run("give vic minecraft:diamond 1", "vic /gts sell 50 600"));
            Files.writeString(h.file("config.yml"), config);
        }
        try (GtsHost h = new GtsHost(DIR)) { assertTrue(h.run("vic /gts claim").contains("Claimed 1 expired listing(s).")); }
    }
}
