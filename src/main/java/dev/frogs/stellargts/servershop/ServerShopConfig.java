/*
 * Holds the server-shop settings read from YAML, and provides the default file text. load fills
 * each value from a key with a default, and clamps the numeric limits into fixed ranges. The
 * security.command-rewards key becomes the commands flag.
 */
package dev.frogs.stellargts.servershop;

import dev.frogs.stellargts.config.SimpleYaml;

import java.util.List;
import java.util.Set;

public record ServerShopConfig(boolean enabled, boolean buying, boolean selling, boolean finiteTreasury,
                               boolean commands, boolean sellAlias, int maxQuantity, int maxProducts,
                               int quoteSeconds, Set<String> commandRoots) {
    /**
     * Clamping keeps bad values usable: maximum-quantity 10000 becomes 4096, and quote-seconds 5
     * becomes 10. Set.copyOf gives an immutable set, so repeated command roots collapse into one
     * entry.
     */
    public static ServerShopConfig load(SimpleYaml y) {
        return new ServerShopConfig(y.bool("enabled", true), y.bool("buying", true),
                y.bool("selling", true), y.bool("finite-treasury", false),
                y.bool("security.command-rewards", false), y.bool("aliases.sell", true),
                Math.clamp(y.integer("maximum-quantity", 64), 1, 4096),
                Math.clamp(y.integer("maximum-products", 1000), 1, 5000),
                Math.clamp(y.integer("quote-seconds", 45), 10, 120),
                Set.copyOf(y.list("security.allowed-command-roots", List.of("give", "effect"))));
    }

    /**
     * The values here match the defaults in load. The currency-migration section is not read by
     * load.
     */
    public static String defaults() {
        return """
                # Server-owned catalogue. Edit products and categories with /servershop admin.
                # Prices are per bundle. All sell-to-shop payouts go to the GTS bank.
                enabled: true
                buying: true
                selling: true
                finite-treasury: false
                maximum-quantity: 64
                maximum-products: 1000
                quote-seconds: 45
                currency-migration:
                  # Filesystem-managed, one-time catalogue rebinding. Never converts money.
                  # See docs/SERVER_SHOP.md. All old-currency liabilities must be settled first.
                  from: ""
                  to: ""
                  confirm: ""
                aliases:
                  # Requires restart. /servershop sell is always available.
                  sell: true
                security:
                  # Trusted staff only; console commands are never accepted from buyers.
                  command-rewards: false
                  allowed-command-roots:
                    - give
                    - effect
                """;
    }
}
