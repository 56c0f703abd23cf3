/*
 * Runs a full bank flow through the console host. Dave lists an emerald for $50 and leaves, and
 * bob buys it. The proceeds land in bank.json under dave's name, and dave then reads and withdraws
 * them in two steps. One host serves the whole class: it starts before all tests and closes after
 * them.
 */
package dev.frogs.stellargts.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An offline seller's proceeds in the GTS bank, then /gts bank and /gts bank withdraw, typed into the console host. */
class BankJobsTest {
    static GtsHost h;

    @BeforeAll static void start() throws Exception { h = new GtsHost(); }
    @AfterAll static void stop() { h.close(); }

    @Test void offlineSaleIsBankedThenWithdrawnToTheWallet() throws Exception {
        String id = GtsHost.find("Created listing (\\S+) for", h.run("give dave minecraft:emerald 5", "dave /gts sell 50", "leave dave"));
        assertTrue(h.run("money bob 500", "bob /gts buy " + id).contains("[bob] StellarGTS >> You bought Emerald for $50."));
        // The exact indentation of the pretty-printed file is part of the match.
        assertTrue(h.read("bank.json").contains("\"name\": \"dave\",\n      \"balance\": 50.0"), h.read("bank.json"));
        // Bob never sold anything, so his balance reads $0.
        assertTrue(h.run("bob /gts bank").contains("[bob] StellarGTS >> GTS bank balance: $0."));
        String back = h.run("dave /gts bank");
        assertTrue(back.contains("[dave] StellarGTS >> You have $50 in your GTS bank") && back.contains("GTS bank balance: $50."), back);
        assertTrue(h.run("dave /gts bank withdraw 20").contains("[dave] StellarGTS >> Withdrew $20 from your GTS bank. Remaining: $30."));
        // Withdraw with no amount takes what remains: $50 − $20 = $30.
        assertTrue(h.run("dave /gts bank withdraw").contains("[dave] StellarGTS >> Withdrew $30 from your GTS bank. Remaining: $0."));
        assertTrue(h.read("bank.json").contains("\"balance\": 0.0"));
        // Both withdrawals, $20 + $30, reached the Pixelmon wallet.
        assertTrue(h.run("dave /gts").contains("Pixelmon Bank: $50 | GTS proceeds: $0"));
        assertTrue(h.run("dave /gts bank withdraw").contains("[dave] StellarGTS >> Your GTS bank is empty."));
    }
}
