/*
 * Runs GtsHost against a MySQL database named by GTS_TEST_MYSQL_* environment variables, and is
 * skipped when the host variable is unset. Setup writes the default config once and switches it to
 * mysql. Each test then starts two hosts on that folder in turn, the second standing for a
 * restart.
 */
package dev.frogs.stellargts.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.frogs.stellargts.GtsHost;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** storage.type mysql: the listings and the server shop's ledger live in the database config.yml names and outlive a restart. */
class MysqlJobsTest {
    static Path dir;

    @BeforeAll static void pointConfigAtTheTestDatabase() throws Exception {
        assumeTrue(System.getenv("GTS_TEST_MYSQL_HOST") != null, "GTS_TEST_MYSQL_HOST is unset");
        // This first host only creates the default config.yml; it is closed before editing, so
        // later hosts start from the edited file.
        GtsHost h = new GtsHost();
        h.close();
        dir = h.dir;
        // Each pair replaces a default line with its mysql value; env("HOST") reads
        // GTS_TEST_MYSQL_HOST, and so on.
        String[][] keys = {{"type: json", "type: mysql"}, {"ip: 127.0.0.1", "ip: " + env("HOST")}, {"port: 3306", "port: " + env("PORT")},
                {"username: admin", "username: " + env("USER")}, {"password: password", "password: " + env("PASSWORD")}, {"database: stellar_gts", "database: " + env("DB")}};
        for (String[] k : keys) h.edit("config.yml", k[0], k[1]);
    }

    static String env(String name) { return System.getenv("GTS_TEST_MYSQL_" + name); }

    @Test void aListingOutlivesARestartAndIsBought() throws Exception {
        String id;
        try (GtsHost h = new GtsHost(dir)) { id = GtsHost.find("Created listing (\\S+) for", h.run("give alice minecraft:diamond 3", "alice /gts sell 100")); }
        try (GtsHost h = new GtsHost(dir)) {
            // The listing is absent from listings.json, so the second host must have found it in
            // the database.
            assertFalse(h.read("listings.json").contains(id));
            String bought = h.run("money bob 500", "bob /gts buy " + id);
            assertTrue(bought.contains("[bob] StellarGTS >> You bought Diamond for $100."), bought);
        }
    }

    @Test void theServerShopLedgerOutlivesARestart() throws Exception {
        try (GtsHost h = new GtsHost(dir)) {
            String studio = h.run("op alice", "alice /servershop admin", "click alice 49", "click alice 20", "type alice gem",
                    "type alice minecraft:diamond", "click alice 42");
            assertTrue(studio.contains("[Product saved]"), studio);
        }
        try (GtsHost h = new GtsHost(dir)) {
            String shop = h.run("bob /servershop");
            assertTrue(shop.contains("10: minecraft:diamond x1 \"New product\""), shop);
            // After the restart the product made through the admin menu shows in slot 10, yet
            // server-shop.json does not hold it.
            assertFalse(h.read("server-shop.json").contains("New product"));
        }
    }
}
