/*
 * Holds commerce settings and reads them from YAML, pulling each numeric value up to a floor or
 * into a range. For example, a bad file cannot give a negative duration or increment. defaults
 * supplies the starting YAML text, whose keys are the ones load reads.
 */
package dev.frogs.stellargts.commerce;

import dev.frogs.stellargts.config.SimpleYaml;

public final class CommerceConfig {
    public boolean auctions = true, bidding = true, itemAuctions = true, pokemonAuctions = true, shops = true, editing = true, drawing = true, announcements = true;
    public int bidCooldownMs = 1200, editCooldownMs = 2000, maxShops = 1000, minimumDuration = 300, maximumDuration = 172_800;
    /**
     * The field initializers equal the fallback values load passes for each key.
     */
    public long incrementCents = 100; public double incrementPercent = 5; public int snipeWindow = 60, extensionSeconds = 60, maximumExtension = 600;

    public static CommerceConfig load(SimpleYaml y) {
        CommerceConfig c = new CommerceConfig();
        c.auctions = y.bool("auctions.enabled", true); c.bidding = y.bool("auctions.bidding-enabled", true);
        c.itemAuctions = y.bool("auctions.items", true); c.pokemonAuctions = y.bool("auctions.pokemon", true);
        // Cooldowns only have floors: bids at least 250 ms, and edits at least 500 ms further
        // down.
        c.announcements = y.bool("auctions.announcements", true); c.bidCooldownMs = Math.max(250, y.integer("auctions.bid-cooldown-ms", 1200));
        // The minimum duration is at least 60 seconds.
        c.minimumDuration = Math.max(60, y.integer("auctions.minimum-duration-seconds", 300));
        // The maximum is raised to at least the minimum: a minimum of 600 with a maximum of 300
        // gives a maximum of 600.
        c.maximumDuration = Math.max(c.minimumDuration, y.integer("auctions.maximum-duration-seconds", 172_800));
        // With at least one cent, AuctionRecord.minimum always lies above the current highest bid.
        c.incrementCents = Math.max(1, y.integer("auctions.minimum-increment-cents", 100));
        // Kept between 0 and 100 percent. At 0, only the fixed cent increment applies.
        c.incrementPercent = Math.clamp(y.decimal("auctions.minimum-increment-percent", 5), 0, 100);
        // A zero window or extension turns off the extension in AuctionRecord.accept.
        // maximumExtension caps how far past the original end an auction can run.
        c.snipeWindow = Math.clamp(y.integer("auctions.anti-snipe-window-seconds", 60), 0, 3600);
        c.extensionSeconds = Math.clamp(y.integer("auctions.anti-snipe-extension-seconds", 60), 0, 3600);
        c.maximumExtension = Math.clamp(y.integer("auctions.maximum-extension-seconds", 600), 0, 86400);
        c.shops = y.bool("shops.enabled", true); c.editing = y.bool("shops.editing-enabled", true);
        c.drawing = y.bool("shops.logo-editor-enabled", true); c.editCooldownMs = Math.max(500, y.integer("shops.edit-cooldown-ms", 2000));
        // The shop count is kept between 1 and 10000.
        c.maxShops = Math.clamp(y.integer("shops.maximum-shops", 1000), 1, 10000);
        return c;
    }

    public static String defaults() {
        return """
# Auctions are local to this GTS instance. Fixed-price federation is unchanged.
# Disabling creation/bidding never disables settlement, refunds or asset claims.
# Funded auctions require native Pixelmon economy and the GTS bank.
# Other economy providers remain supported for fixed-price sales and shops.
# Keep the same economy while auction funds are escrowed.
auctions:
  enabled: true
  bidding-enabled: true
  items: true
  pokemon: true
  announcements: true
  bid-cooldown-ms: 1200
  minimum-duration-seconds: 300
  maximum-duration-seconds: 172800
  minimum-increment-cents: 100
  minimum-increment-percent: 5
  # Set window or extension to zero to disable anti-sniping.
  anti-snipe-window-seconds: 60
  anti-snipe-extension-seconds: 60
  maximum-extension-seconds: 600
shops:
  enabled: true
  editing-enabled: true
  logo-editor-enabled: true
  edit-cooldown-ms: 2000
  maximum-shops: 1000
""";
    }
}
