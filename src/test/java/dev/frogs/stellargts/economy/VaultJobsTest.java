/*
 * Restarts a host with economy mode switched to vault, then follows one diamond sale from listing
 * to both players' wallets.
 */
package dev.frogs.stellargts.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frogs.stellargts.GtsHost;

import org.junit.jupiter.api.Test;

/** economy.mode vault: a sale is paid through the Vault economy provider. */
class VaultJobsTest {
    @Test void vaultModePaysASaleThroughVault() throws Exception {
        GtsHost first = new GtsHost();
        // Closing the first host before editing means the second host, opened on the same
        // directory, starts with the edited mode.
        first.close();
        first.edit("config.yml", "  mode: pixelmon", "  mode: vault");
        try (GtsHost h = new GtsHost(first.dir)) {
            String id = GtsHost.find("Created listing (\\S+) for \\$120\\.00", h.run("give alice minecraft:diamond 3", "alice /gts sell 120"));
            assertTrue(h.run("vault bob 500", "bob /gts buy " + id).contains("[alice] StellarGTS >> Your listing Diamond sold for $120.00."));
            // bob started with $500 and paid $120, leaving 500 - 120 = $380; alice receives the
            // full $120.
            assertTrue(h.run("close bob", "bob /gts").contains("Wallet: $380.00"));
            assertTrue(h.run("alice /gts").contains("Wallet: $120.00"));
        }
    }
}
