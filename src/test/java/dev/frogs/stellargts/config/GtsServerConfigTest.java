/*
 * Writes config.yml text, parses it with SimpleYaml and passes it to GtsServerConfig.load, then
 * checks that bad values are clamped or replaced. Both loads go through the same temp file, and
 * the second write overwrites the first.
 */
package dev.frogs.stellargts.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GtsServerConfigTest {
    @TempDir Path dir;

    GtsServerConfig load(String text) throws Exception {
        Files.writeString(dir.resolve("config.yml"), text);
        return GtsServerConfig.load(SimpleYaml.read(dir.resolve("config.yml")));
    }

    @Test void badPricesAndLimitsAreRepaired() throws Exception {
        GtsServerConfig c = load("trades:\n  max-price: 500\n  min-item-price: -5\n  min-pokemon-price: NaN\n  tax-seller-multiplier: 1.2\n"
                + "  enable-new-listing-broadcasts: false\nintegrations:\n  stellar-crates:\n    min-credit-price: 900\n    max-credits-per-listing: 0\n"
                + "webhooks:\n  retry-delay-millis: 50\n  max-retries: 9\n");
        // min-item-price −5 rises to 0; the NaN Pokémon minimum and the credit minimum of 900 both
        // end at the 500 max; the multiplier 1.2 is capped at 1.0; a credit limit of 0 rises to 1.
        assertEquals("500.0 0.0 500.0 500.0 1.0 1", c.maxPrice + " " + c.minItemPrice + " " + c.minPokemonPrice + " " + c.minCreditPrice
                + " " + c.taxSellerMultiplier + " " + c.maxCreditsPerListing);
        // A retry delay of 50 rises to 100, 9 retries are cut to 5, and the broadcast switch feeds
        // announcementsEnabled.
        assertEquals("100 5 false", c.webhookRetryDelayMillis + " " + c.webhookMaxRetries + " " + c.announcementsEnabled);
        c = load("trades:\n  max-price: -1\n  min-pokemon-price: 20000000\n  tax-seller-multiplier: Infinity\n");
        // A negative max-price is replaced by 1.0E7, the 20000000 minimum is cut to that same
        // value, and an Infinity multiplier becomes 0.95.
        assertEquals("1.0E7 1.0E7 0.95", c.maxPrice + " " + c.minPokemonPrice + " " + c.taxSellerMultiplier);
    }
}
