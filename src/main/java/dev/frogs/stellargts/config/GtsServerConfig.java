/*
 * Holds the market server's settings as public fields that start at built-in defaults, and builds
 * one instance from a parsed YAML document. load creates a fresh default instance and reads each
 * key in turn, passing the field's current value as the second argument, so the field initializers
 * are the single source of defaults. A number of integer settings are clamped into fixed ranges as
 * they are read. The price and tax values are checked and bounded in a final pass, after every key
 * is read, because the minimum prices are capped by whatever maxPrice turned out to be. The
 * announcement switch and both blacklists can also be read from older keys, which feed the newer
 * key's lookup.
 */
package dev.frogs.stellargts.config;

import java.util.List;

/**
 * Plain settings holder: every field is public and non-final, so any code holding an instance can
 * change values after load, and the clamps below are applied only inside load.
 */
public final class GtsServerConfig {
    /**
     * Unlike guiMode and economyMode, this value is not lowercased by load, so it keeps whatever
     * case the file uses.
     */
    public String storageType = "json";
    public String sqliteFile = "stellar-gts.db";
    /**
     * Filled from the key storage.mysql.ip rather than a key named after the host.
     */
    public String mysqlHost = "127.0.0.1";
    public int mysqlPort = 3306;
    public String mysqlDatabase = "stellar_gts";
    public String mysqlUsername = "admin";
    public String mysqlPassword = "password";
    /**
     * One query-string fragment, with parameters joined by ampersands, kept as a single string.
     */
    public String mysqlParameters = "useSSL=false&allowPublicKeyRetrieval=true";

    /**
     * The default is already lowercase, which matches the lowercasing load applies to the
     * configured value.
     */
    public String guiMode = "classic";
    public boolean preferClientGui = true;
    public boolean allowChestFallback = true;
    /**
     * Read with no range check, so a zero or negative value from the file passes through
     * unchanged.
     */
    public int pageSize = 21;
    public boolean liveSearchEnabled = true;
    /**
     * Counted in game ticks. load raises negative values to 0.
     */
    public int liveSearchDelayTicks = 4;

    public String economyMode = "pixelmon";
    public String scoreboardObjective = "gts_money";
    public boolean createScoreboardObjective = true;
    public String currencySymbol = "$";

    /**
     * The three duration bounds are in seconds: 86,400 is one day and 172,800 is two. load reads
     * them independently, so their relative order is whatever the file gives.
     */
    public int minTradeDurationSeconds = 300;
    public int defaultTradeDurationSeconds = 86_400;
    public int maxTradeDurationSeconds = 172_800;
    public boolean marketEnabled = true;
    public boolean browsingEnabled = true;
    public boolean searchEnabled = true;
    public boolean buyingEnabled = true;
    public boolean sellingEnabled = true;
    public boolean itemListingsEnabled = true;
    public boolean pokemonListingsEnabled = true;
    public boolean stellarCratesListingsEnabled = true;
    /**
     * load raises this to at least 1, so a configured 0 or -5 becomes 1.
     */
    public long maxCreditsPerListing = 10_000;
    public double minCreditPrice = 1;
    /**
     * load clamps this into the range 2 to 30 seconds.
     */
    public int stellarCratesTimeoutSeconds = 8;
    public boolean removingEnabled = true;
    public boolean claimExpiredEnabled = true;
    public double minItemPrice = 1;
    /**
     * After load, every minimum price lies between 0 and maxPrice. A non-finite configured value
     * first falls back to the literal default written here.
     */
    public double minPokemonPrice = 10_000;
    /**
     * Restored to 10,000,000 when the configured value is not finite or not positive, and it then
     * serves as the cap for all three minimum prices.
     */
    public double maxPrice = 10_000_000;
    public int maxListingsPerUser = 5;
    public boolean playerListingLimitsEnabled = true;
    public boolean allowOwnPurchase = false;
    public boolean enableTax = false;
    /**
     * load keeps this within 0 to 1 and restores 0.95 when the configured value is not finite.
     */
    public double taxSellerMultiplier = 0.95;
    /**
     * At the end of the announcement reads, load overwrites this with announcementsEnabled, so
     * after load the two fields always hold the same value.
     */
    public boolean enableNewListingBroadcasts = true;
    public boolean enableOpeningMessage = false;
    public boolean bankEnabled = true;
    public boolean bankOfflineSaleDeposits = true;
    public boolean bankWithdrawEnabled = true;
    public boolean bankNotifyOnJoin = true;
    public boolean announcementsEnabled = true;
    public boolean announceItemListings = true;
    public boolean announcePokemonListings = true;
    public boolean allowPokemonEggs = false;
    public boolean allowUntradeablePokemon = false;
    public boolean requireOneAblePokemonRemaining = true;
    public boolean returnExpiredToSeller = true;
    public boolean cleanupExpiredListings = true;
    public boolean autosaveEnabled = true;
    public int cleanupIntervalSeconds = 60;
    public int autosaveIntervalSeconds = 30;
    public boolean itemBlacklistEnabled = true;
    public boolean pokemonBlacklistEnabled = true;
    /**
     * These are immutable List.of defaults. load assigns whatever list the lookup returns, so a
     * configured list takes the place of these entries rather than being added to them.
     */
    public List<String> itemBlacklist = List.of("minecraft:bedrock", "minecraft:command_block");
    public List<String> pokemonBlacklist = List.of("species=hoopa");
    public boolean securityEnabled = true;
    public boolean auditLogEnabled = true;
    public boolean transactionLocksEnabled = true;
    public boolean actionCooldownsEnabled = true;
    /**
     * The three cooldowns are in milliseconds and are read with no range check.
     */
    public int listingCooldownMs = 1200;
    public int purchaseCooldownMs = 750;
    public int removeCooldownMs = 750;
    public boolean duplicateListingCheckEnabled = true;
    public int maxIdenticalListingsPerUser = 1;
    public boolean rejectInvalidListings = true;
    public boolean quarantineInvalidListings = true;
    public boolean scanListingsOnLoad = true;
    public boolean refundOnDeliveryFailure = true;
    public boolean dropItemsWhenInventoryFull = true;
    public boolean adminRemovalReturnsToActor = false;
    public boolean enableWebhooks = false;
    /**
     * load clamps this into the range 2 to 60 seconds.
     */
    public int webhookTimeoutSeconds = 8;
    public String webhookDefaultUrl = "";
    public String webhookServerName = "StellarGTS";
    public String webhookServerIconUrl = "";
    public String webhookMarketUrl = "";
    public int webhookMaxRetries = 2;
    public int webhookRetryDelayMillis = 1_000;
    public boolean webhookEnforceDiscordLimits = true;
    public boolean webhookClearUnresolvedPlaceholders = true;
    public boolean webhookLogSuccesses = false;
    public boolean webhookPublisherEnabled = true;
    public boolean webhookPurchaserEnabled = true;
    public boolean webhookRemoverEnabled = true;
    public boolean webhookExpiredEnabled = true;
    public boolean webhookItemEnabled = true;
    public boolean webhookPokemonEnabled = true;
    public boolean webhookCreditEnabled = true;
    public boolean webhookSpritesEnabled = true;
    public boolean webhookValidateSpriteUrls = true;
    public int webhookSpriteTimeoutSeconds = 3;
    public int webhookSpriteCacheMinutes = 60;
    /**
     * Sprite sources are stored as templates with percent-delimited placeholders, and nothing in
     * this class fills those placeholders in.
     */
    public List<String> webhookPokemonSpriteProviders = List.of(
            "https://play.pokemonshowdown.com/sprites/gen5%showdown_shiny_suffix%/%species_form_slug%.png");
    public String webhookPokemonDefaultSprite =
            "https://raw.githubusercontent.com/PokeAPI/sprites/master/sprites/pokemon/other/official-artwork%pokeapi_shiny_path%/%dex%.png";
    /**
     * An empty string is the default for the fallback sprites and several webhook URLs. load
     * stores whatever string comes back, with no check on its content.
     */
    public String webhookPokemonFallbackSprite = "";
    public List<String> webhookItemSpriteProviders = List.of();
    public String webhookItemFallbackSprite = "";
    /**
     * Builds a config in a single pass: defaults come from a new instance, then the keys are read,
     * then the prices are sanitized. The order matters in two places, the announcement pair and
     * the final price block.
     */
    public static GtsServerConfig load(SimpleYaml yaml) {
        GtsServerConfig config = new GtsServerConfig();
        // Each lookup passes the field's initializer value as its second argument. To change a
        // default, change the initializer and not this call.
        config.storageType = yaml.string("storage.type", config.storageType);
        config.sqliteFile = yaml.string("storage.sqlite.file", config.sqliteFile);
        config.mysqlHost = yaml.string("storage.mysql.ip", config.mysqlHost);
        config.mysqlPort = yaml.integer("storage.mysql.port", config.mysqlPort);
        config.mysqlDatabase = yaml.string("storage.mysql.database", config.mysqlDatabase);
        config.mysqlUsername = yaml.string("storage.mysql.username", config.mysqlUsername);
        config.mysqlPassword = yaml.string("storage.mysql.password", config.mysqlPassword);
        config.mysqlParameters = yaml.string("storage.mysql.parameters", config.mysqlParameters);

        // Lowercased so that, for example, "Classic" and "classic" end up as the same stored
        // value.
        config.guiMode = yaml.string("gui.mode", config.guiMode).toLowerCase();
        config.preferClientGui = yaml.bool("gui.prefer-client-gui", config.preferClientGui);
        config.allowChestFallback = yaml.bool("gui.allow-chest-fallback", config.allowChestFallback);
        config.pageSize = yaml.integer("gui.page-size", config.pageSize);
        config.liveSearchEnabled = yaml.bool("gui.live-search-enabled", config.liveSearchEnabled);
        // Negative delays are floored: a configured -3 becomes 0, and 4 stays 4.
        config.liveSearchDelayTicks = Math.max(0, yaml.integer("gui.live-search-delay-ticks", config.liveSearchDelayTicks));

        config.economyMode = yaml.string("economy.mode", config.economyMode).toLowerCase();
        config.scoreboardObjective = yaml.string("economy.scoreboard-objective", config.scoreboardObjective);
        config.createScoreboardObjective = yaml.bool("economy.create-scoreboard-objective", config.createScoreboardObjective);
        config.currencySymbol = yaml.string("economy.currency-symbol", config.currencySymbol);

        // Like the other plain integer reads, these three values are taken exactly as read, with
        // no clamp or ordering check.
        config.minTradeDurationSeconds = yaml.integer("trades.min-trade-duration-seconds", config.minTradeDurationSeconds);
        config.defaultTradeDurationSeconds = yaml.integer("trades.default-trade-duration-seconds", config.defaultTradeDurationSeconds);
        config.maxTradeDurationSeconds = yaml.integer("trades.max-trade-duration-seconds", config.maxTradeDurationSeconds);
        config.marketEnabled = yaml.bool("trades.market-enabled", config.marketEnabled);
        config.browsingEnabled = yaml.bool("trades.browsing-enabled", config.browsingEnabled);
        config.searchEnabled = yaml.bool("trades.search-enabled", config.searchEnabled);
        config.buyingEnabled = yaml.bool("trades.buying-enabled", config.buyingEnabled);
        config.sellingEnabled = yaml.bool("trades.selling-enabled", config.sellingEnabled);
        config.itemListingsEnabled = yaml.bool("trades.item-listings-enabled", config.itemListingsEnabled);
        config.pokemonListingsEnabled = yaml.bool("trades.pokemon-listings-enabled", config.pokemonListingsEnabled);
        // These keys live under integrations.stellar-crates, even though the reads sit among the
        // trade settings.
        config.stellarCratesListingsEnabled = yaml.bool(
                "integrations.stellar-crates.enabled",
                config.stellarCratesListingsEnabled);
        // The lower bound of 1 rejects empty listings. For example, 0 becomes 1 and 250 stays 250.
        config.maxCreditsPerListing = Math.max(1L, yaml.longNumber(
                "integrations.stellar-crates.max-credits-per-listing",
                config.maxCreditsPerListing));
        config.minCreditPrice = yaml.decimal(
                "integrations.stellar-crates.min-credit-price",
                config.minCreditPrice);
        // min is applied before max, so 45 becomes 30, 1 becomes 2, and 8 stays 8.
        config.stellarCratesTimeoutSeconds = Math.max(2, Math.min(30, yaml.integer(
                "integrations.stellar-crates.operation-timeout-seconds",
                config.stellarCratesTimeoutSeconds)));
        config.removingEnabled = yaml.bool("trades.removing-enabled", config.removingEnabled);
        config.claimExpiredEnabled = yaml.bool("trades.claim-expired-enabled", config.claimExpiredEnabled);
        config.minItemPrice = yaml.decimal("trades.min-item-price", config.minItemPrice);
        config.minPokemonPrice = yaml.decimal("trades.min-pokemon-price", config.minPokemonPrice);
        config.maxPrice = yaml.decimal("trades.max-price", config.maxPrice);
        config.maxListingsPerUser = yaml.integer("trades.max-listings-per-user", config.maxListingsPerUser);
        config.playerListingLimitsEnabled = yaml.bool(
                "trades.player-listing-limits-enabled",
                config.playerListingLimitsEnabled);
        config.allowOwnPurchase = yaml.bool("trades.allow-own-purchase", config.allowOwnPurchase);
        config.enableTax = yaml.bool("trades.enable-tax", config.enableTax);
        config.taxSellerMultiplier = yaml.decimal("trades.tax-seller-multiplier", config.taxSellerMultiplier);
        config.enableNewListingBroadcasts = yaml.bool("trades.enable-new-listing-broadcasts", config.enableNewListingBroadcasts);
        config.enableOpeningMessage = yaml.bool("trades.enable-opening-ui-message", config.enableOpeningMessage);
        config.bankEnabled = yaml.bool("bank.enabled", config.bankEnabled);
        config.bankOfflineSaleDeposits = yaml.bool("bank.deposit-offline-sales", config.bankOfflineSaleDeposits);
        config.bankWithdrawEnabled = yaml.bool("bank.withdraw-enabled", config.bankWithdrawEnabled);
        config.bankNotifyOnJoin = yaml.bool("bank.notify-on-join", config.bankNotifyOnJoin);
        // The fallback here is enableNewListingBroadcasts, already read from the older trades key
        // above. The older key therefore applies whenever the newer key's lookup returns the
        // fallback, so that read must stay ahead of this one.
        config.announcementsEnabled = yaml.bool(
                "announcements.enabled",
                config.enableNewListingBroadcasts);
        config.announceItemListings = yaml.bool(
                "announcements.item-listings",
                config.announceItemListings);
        config.announcePokemonListings = yaml.bool(
                "announcements.pokemon-listings",
                config.announcePokemonListings);
        // Syncs the older flag with the result, so code reading either field sees the same answer.
        // For example, if the old key is false and announcements.enabled yields true, both end up
        // true.
        config.enableNewListingBroadcasts = config.announcementsEnabled;
        config.allowPokemonEggs = yaml.bool("trades.allow-pokemon-eggs", config.allowPokemonEggs);
        config.allowUntradeablePokemon = yaml.bool("trades.allow-untradeable-pokemon", config.allowUntradeablePokemon);
        config.requireOneAblePokemonRemaining = yaml.bool("trades.require-one-able-pokemon-remaining", config.requireOneAblePokemonRemaining);
        config.returnExpiredToSeller = yaml.bool("trades.return-expired-to-seller", config.returnExpiredToSeller);
        config.cleanupExpiredListings = yaml.bool("trades.cleanup-expired-listings", config.cleanupExpiredListings);
        config.autosaveEnabled = yaml.bool("trades.autosave-enabled", config.autosaveEnabled);
        // Both intervals are in seconds and are read with no clamp. A zero or negative value from
        // the file is kept as is.
        config.cleanupIntervalSeconds = yaml.integer("trades.cleanup-interval-seconds", config.cleanupIntervalSeconds);
        config.autosaveIntervalSeconds = yaml.integer("trades.autosave-interval-seconds", config.autosaveIntervalSeconds);
        config.itemBlacklistEnabled = yaml.bool("blacklists.items-enabled", config.itemBlacklistEnabled);
        config.pokemonBlacklistEnabled = yaml.bool("blacklists.pokemon-enabled", config.pokemonBlacklistEnabled);
        // Nested lookup: the older trades.item-black-list key is read first, and its result
        // becomes the fallback for blacklists.item-rules. The newer key therefore takes precedence
        // over the older one, which takes precedence over the built-in default.
        config.itemBlacklist = yaml.list("blacklists.item-rules", yaml.list("trades.item-black-list", config.itemBlacklist));
        config.pokemonBlacklist = yaml.list("blacklists.pokemon-rules", yaml.list("trades.pokemon-black-list", config.pokemonBlacklist));
        config.securityEnabled = yaml.bool("security.enabled", config.securityEnabled);
        config.auditLogEnabled = yaml.bool("security.audit-log-enabled", config.auditLogEnabled);
        config.transactionLocksEnabled = yaml.bool("security.transaction-locks-enabled", config.transactionLocksEnabled);
        config.actionCooldownsEnabled = yaml.bool("security.action-cooldowns-enabled", config.actionCooldownsEnabled);
        config.listingCooldownMs = yaml.integer("security.listing-cooldown-ms", config.listingCooldownMs);
        config.purchaseCooldownMs = yaml.integer("security.purchase-cooldown-ms", config.purchaseCooldownMs);
        config.removeCooldownMs = yaml.integer("security.remove-cooldown-ms", config.removeCooldownMs);
        config.duplicateListingCheckEnabled = yaml.bool("security.duplicate-listing-check-enabled", config.duplicateListingCheckEnabled);
        config.maxIdenticalListingsPerUser = yaml.integer("security.max-identical-listings-per-user", config.maxIdenticalListingsPerUser);
        config.rejectInvalidListings = yaml.bool("security.reject-invalid-listings", config.rejectInvalidListings);
        config.quarantineInvalidListings = yaml.bool("security.quarantine-invalid-listings", config.quarantineInvalidListings);
        config.scanListingsOnLoad = yaml.bool("security.scan-listings-on-load", config.scanListingsOnLoad);
        config.refundOnDeliveryFailure = yaml.bool("security.refund-on-delivery-failure", config.refundOnDeliveryFailure);
        config.dropItemsWhenInventoryFull = yaml.bool("security.drop-items-when-inventory-full", config.dropItemsWhenInventoryFull);
        config.adminRemovalReturnsToActor = yaml.bool("security.admin-removal-returns-to-actor", config.adminRemovalReturnsToActor);
        config.enableWebhooks = yaml.bool("webhooks.enabled", config.enableWebhooks);
        // Clamped into 2 to 60 seconds. For example, 0 becomes 2 and 120 becomes 60.
        config.webhookTimeoutSeconds = Math.max(2, Math.min(60,
                yaml.integer("webhooks.timeout-seconds", config.webhookTimeoutSeconds)));
        config.webhookDefaultUrl = yaml.string(
                "webhooks.default-url",
                config.webhookDefaultUrl);
        config.webhookServerName = yaml.string(
                "webhooks.server-name",
                config.webhookServerName);
        config.webhookServerIconUrl = yaml.string(
                "webhooks.server-icon-url",
                config.webhookServerIconUrl);
        config.webhookMarketUrl = yaml.string(
                "webhooks.market-url",
                config.webhookMarketUrl);
        // Clamped into 0 to 5, so 9 becomes 5 and -1 becomes 0.
        config.webhookMaxRetries = Math.max(0, Math.min(5,
                yaml.integer("webhooks.max-retries", config.webhookMaxRetries)));
        // Clamped into 100 to 30,000 milliseconds. For example, 50 becomes 100.
        config.webhookRetryDelayMillis = Math.max(100, Math.min(30_000,
                yaml.integer("webhooks.retry-delay-millis", config.webhookRetryDelayMillis)));
        config.webhookEnforceDiscordLimits = yaml.bool(
                "webhooks.enforce-discord-limits",
                config.webhookEnforceDiscordLimits);
        config.webhookClearUnresolvedPlaceholders = yaml.bool(
                "webhooks.clear-unresolved-placeholders",
                config.webhookClearUnresolvedPlaceholders);
        config.webhookLogSuccesses = yaml.bool(
                "webhooks.log-successes",
                config.webhookLogSuccesses);
        config.webhookPublisherEnabled = yaml.bool(
                "webhooks.events.publisher",
                config.webhookPublisherEnabled);
        config.webhookPurchaserEnabled = yaml.bool(
                "webhooks.events.purchaser",
                config.webhookPurchaserEnabled);
        config.webhookRemoverEnabled = yaml.bool(
                "webhooks.events.remover",
                config.webhookRemoverEnabled);
        config.webhookExpiredEnabled = yaml.bool(
                "webhooks.events.expired",
                config.webhookExpiredEnabled);
        config.webhookItemEnabled = yaml.bool(
                "webhooks.listing-types.item",
                config.webhookItemEnabled);
        config.webhookPokemonEnabled = yaml.bool(
                "webhooks.listing-types.pokemon",
                config.webhookPokemonEnabled);
        config.webhookCreditEnabled = yaml.bool(
                "webhooks.listing-types.credit",
                config.webhookCreditEnabled);
        config.webhookSpritesEnabled = yaml.bool(
                "webhooks.sprites.enabled",
                config.webhookSpritesEnabled);
        config.webhookValidateSpriteUrls = yaml.bool(
                "webhooks.sprites.validate-urls",
                config.webhookValidateSpriteUrls);
        // Clamped into 1 to 15 seconds.
        config.webhookSpriteTimeoutSeconds = Math.max(1, Math.min(15,
                yaml.integer(
                        "webhooks.sprites.validation-timeout-seconds",
                        config.webhookSpriteTimeoutSeconds)));
        // Capped at 1,440 minutes, which is one day, and floored at 1 minute.
        config.webhookSpriteCacheMinutes = Math.max(1, Math.min(1_440,
                yaml.integer(
                        "webhooks.sprites.cache-minutes",
                        config.webhookSpriteCacheMinutes)));
        config.webhookPokemonSpriteProviders = yaml.list(
                "webhooks.sprites.pokemon-provider-templates",
                config.webhookPokemonSpriteProviders);
        config.webhookPokemonDefaultSprite = yaml.string(
                "webhooks.sprites.pokemon-default-template",
                config.webhookPokemonDefaultSprite);
        config.webhookPokemonFallbackSprite = yaml.string(
                "webhooks.sprites.pokemon-fallback-url",
                config.webhookPokemonFallbackSprite);
        config.webhookItemSpriteProviders = yaml.list(
                "webhooks.sprites.item-provider-templates",
                config.webhookItemSpriteProviders);
        config.webhookItemFallbackSprite = yaml.string(
                "webhooks.sprites.item-fallback-url",
                config.webhookItemFallbackSprite);
        // Runs before the minimum-price clamps because they use maxPrice as their cap. A NaN, an
        // infinity, or a value of 0 or less would otherwise pin every minimum at 0 or leave them
        // unbounded.
        if (!Double.isFinite(config.maxPrice) || config.maxPrice <= 0) config.maxPrice = 10_000_000;
        // The finiteness checks must come first, because Math.min and Math.max pass NaN through. A
        // NaN minimum would survive the clamps below without them.
        if (!Double.isFinite(config.minItemPrice)) config.minItemPrice = 1;
        if (!Double.isFinite(config.minPokemonPrice)) config.minPokemonPrice = 10_000;
        if (!Double.isFinite(config.minCreditPrice)) config.minCreditPrice = 1;
        // For example, with maxPrice 5,000, a configured minPokemonPrice of 10,000 drops to 5,000,
        // and a minItemPrice of -3 rises to 0.
        config.minItemPrice = Math.max(0, Math.min(config.maxPrice, config.minItemPrice));
        config.minPokemonPrice = Math.max(0, Math.min(config.maxPrice, config.minPokemonPrice));
        config.minCreditPrice = Math.max(0, Math.min(config.maxPrice, config.minCreditPrice));
        // A configured 1.2 ends up as 1 and -0.1 ends up as 0. NaN or an infinity is replaced by
        // 0.95 before the clamp runs.
        if (!Double.isFinite(config.taxSellerMultiplier)) config.taxSellerMultiplier = 0.95;
        config.taxSellerMultiplier = Math.max(0, Math.min(1, config.taxSellerMultiplier));
        // The returned instance has every clamp and price check above applied. Fields without a
        // clamp keep exactly what the lookups returned.
        return config;
    }
}
