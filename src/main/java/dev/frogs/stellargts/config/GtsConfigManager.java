/*
 * Creates the StellarGTS config folder with default files and holds the parsed settings that the
 * rest of the mod reads through static accessors. ensureDefaults writes every default YAML file,
 * the bundled guides and the webhook templates, and only ever adds files that are absent, apart
 * from rewriting untouched legacy item webhook templates. reload and reloadLive parse the YAML
 * through SimpleYaml into fresh config objects and then swap them into the static fields in one
 * block. readServerConfig and reload(GtsServerConfig) are split so a caller can parse and check
 * the main config before any of it takes effect.
 */
package dev.frogs.stellargts.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminSettings;
import dev.frogs.stellargts.commerce.CommerceConfig;
import dev.frogs.stellargts.crossserver.CrossServerConfig;
import dev.frogs.stellargts.servershop.ServerShopConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Static-only holder that cannot be instantiated; all state lives in the static fields below and
 * is shared by every caller.
 */
public final class GtsConfigManager {
    /**
     * A single Gson instance, used only to turn a legacy webhook URL into a quoted, escaped JSON
     * string literal.
     */
    private static final Gson GSON = new Gson();
    /**
     * Resolved once when the class loads, so every path in this class sits under the game's config
     * directory in a StellarGTS subfolder.
     */
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("StellarGTS");
    /**
     * Starts with in-code defaults so config() returns a usable object even before the first
     * reload has read any file.
     */
    private static GtsServerConfig serverConfig = new GtsServerConfig();
    /**
     * Same as the server config: a default locale is available before locale.yml is read.
     */
    private static GtsLocale locale = GtsLocale.defaults();
    private static GtsGuiConfig gui = GtsGuiConfig.defaults();
    private static GtsDisplayConfig display = GtsDisplayConfig.defaults();

    private GtsConfigManager() {}

    public static void ensureDefaults() {
        try {
            // Creating the webhooks directory also creates ROOT itself, so the top-level files
            // written next have an existing parent folder.
            Files.createDirectories(ROOT.resolve("webhooks"));
            // Each writeIfMissing leaves an existing file untouched, so edits made by an admin
            // survive every restart and reload.
            writeIfMissing(ROOT.resolve("config.yml"), defaultConfig());
            writeIfMissing(ROOT.resolve("locale.yml"), defaultLocale());
            writeIfMissing(ROOT.resolve("guis.yml"), defaultGuis());
            writeIfMissing(ROOT.resolve("display.yml"), GtsDisplayConfig.defaultFile());
            writeIfMissing(ROOT.resolve("cross-server.yml"), CrossServerConfig.defaultFile());
            writeIfMissing(ROOT.resolve("commerce.yml"), CommerceConfig.defaults());
            writeIfMissing(ROOT.resolve("admin.yml"), AdminSettings.defaults());
            writeIfMissing(ROOT.resolve("server-shop.yml"), ServerShopConfig.defaults());
            // The guides live in their own subfolders, which are created on demand just before
            // each copy.
            Path crossGuide = ROOT.resolve("cross-server/README.md");
            Path adminGuide = ROOT.resolve("admin/README.md");
            Path shopGuide = ROOT.resolve("server-shop/README.md");
            // getResourceAsStream returns null when the bundled guide is absent from the jar, and
            // that case is skipped without error; try-with-resources closes the stream after the
            // copy.
            if (Files.notExists(shopGuide)) try (InputStream guide = GtsConfigManager.class.getResourceAsStream("/stellargts/SERVER_SHOP.md")) {
                // Files.copy without options refuses to overwrite, which is why the notExists
                // check above comes first.
                if (guide != null) { Files.createDirectories(shopGuide.getParent()); Files.copy(guide,shopGuide); }
            }
            if (Files.notExists(adminGuide)) try (InputStream guide = GtsConfigManager.class.getResourceAsStream("/stellargts/ADMIN_HUB.md")) {
                if (guide != null) { Files.createDirectories(adminGuide.getParent()); Files.copy(guide,adminGuide); }
            }
            if (Files.notExists(crossGuide)) try (InputStream guide = GtsConfigManager.class.getResourceAsStream("/stellargts/CROSS_SERVER.md")) {
                if (guide != null) { Files.createDirectories(crossGuide.getParent()); Files.copy(guide, crossGuide); }
            }
            // The README and sprite overrides are written inside the webhooks folder that was
            // created at the start of this method.
            writeIfMissing(ROOT.resolve("webhooks").resolve("README.md"), webhookReadme());
            writeIfMissing(ROOT.resolve("webhooks").resolve("sprite-overrides.json"), defaultSpriteOverrides());
            // Four events times three listing types gives twelve templates, named for example
            // publisher-item.json or expired-credit.json.
            for (String event : new String[]{"publisher", "purchaser", "remover", "expired"}) {
                for (String type : new String[]{"item", "pokemon", "credit"}) {
                    Path template = ROOT.resolve("webhooks").resolve(event + "-" + type + ".json");
                    // The upgrade runs before writeIfMissing: on a fresh install the file does not
                    // exist yet, so the upgrade returns early and the default is written next; on
                    // an old install the legacy file is rewritten in place and writeIfMissing then
                    // finds it present.
                    upgradeLegacyWebhook(template, event, type);
                    writeIfMissing(template, defaultWebhook(event, type));
                }
            }
        } catch (IOException exception) {
            // An IOException stops the remaining steps, but files already written stay, and the
            // error is only logged, so reload still goes on to read whatever files exist.
            StellarGTS.LOGGER.error("Unable to create StellarGTS config defaults", exception);
        }
    }

    /**
     * Recreates any deleted default file before reading, so the reads below always have a file to
     * parse unless writing it failed.
     */
    public static void reload() {
        // Only the main config goes through readServerConfig here; the other three files are read
        // inside reload(GtsServerConfig).
        ensureDefaults();
        reload(readServerConfig());
    }

    /**
     * Parses config.yml into a new object without touching the active settings, so a caller can
     * inspect or reject it before passing it to reload(GtsServerConfig).
     */
    public static GtsServerConfig readServerConfig() {
        return GtsServerConfig.load(SimpleYaml.read(ROOT.resolve("config.yml")));
    }

    /**
     * All three remaining files are parsed into locals first and assigned only afterwards, so if
     * any read or load throws, none of the four fields change and the previous settings stay
     * active.
     */
    public static void reload(GtsServerConfig validated) {
        GtsLocale nextLocale = GtsLocale.load(SimpleYaml.read(ROOT.resolve("locale.yml")));
        GtsGuiConfig nextGui = GtsGuiConfig.load(SimpleYaml.read(ROOT.resolve("guis.yml")));
        GtsDisplayConfig nextDisplay = GtsDisplayConfig.load(SimpleYaml.read(ROOT.resolve("display.yml")));
        // The four assignments run back to back after all parsing is done, keeping the window in
        // which old and new settings are mixed as short as possible.
        serverConfig = validated;
        locale = nextLocale;
        gui = nextGui;
        display = nextDisplay;
    }

    /**
     * Exposes the config folder so other components can resolve their own files under it.
     */
    public static Path root() { return ROOT; }

    /**
     * Returns the built-in default text for one of the eight YAML files written by ensureDefaults,
     * matched by exact file name; any other name, including the webhook templates, yields an empty
     * string.
     */
    public static String adminDefaultDocument(String name) {
        return switch (name) {
            case "config.yml" -> defaultConfig();
            case "cross-server.yml" -> CrossServerConfig.defaultFile();
            case "display.yml" -> GtsDisplayConfig.defaultFile();
            case "commerce.yml" -> CommerceConfig.defaults();
            case "admin.yml" -> AdminSettings.defaults();
            case "server-shop.yml" -> ServerShopConfig.defaults();
            case "guis.yml" -> defaultGuis();
            case "locale.yml" -> defaultLocale();
            default -> "";
        };
    }

    /**
     * Reapplies config.yml while the server runs but keeps the storage and economy values in use,
     * since swapping those mid-session would point the mod at a different backend or currency than
     * the one already in use.
     */
    public static void reloadLive() {
        // The running config is captured before parsing so its values can be copied onto the
        // freshly loaded object.
        GtsServerConfig previous = serverConfig;
        // Unlike reload(), this reads config.yml directly and does not call ensureDefaults, so a
        // deleted file is not recreated here.
        GtsServerConfig next = GtsServerConfig.load(SimpleYaml.read(ROOT.resolve("config.yml")));
        // Storage and economy settings keep their current values; everything else is taken from the file.
        for (String field : List.of("storageType", "sqliteFile", "mysqlHost", "mysqlPort", "mysqlDatabase", "mysqlUsername", "mysqlPassword", "mysqlParameters", "economyMode", "scoreboardObjective", "createScoreboardObjective", "currencySymbol")) {
            // getField finds only public fields, and set copies the current value onto the new
            // object; for example, a running mysqlPort of 3306 stays 3306 even if the file now
            // says 3307.
            try { Field f = GtsServerConfig.class.getField(field); f.set(next, f.get(previous)); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        // The other three files are reloaded as in a normal reload, together with the merged
        // server config.
        reload(next);
    }

    /**
     * These accessors return whatever object the last reload stored; callers should fetch them
     * again rather than cache them if they want to see later reloads.
     */
    public static GtsServerConfig config() { return serverConfig; }
    public static GtsLocale locale() { return locale; }
    public static GtsGuiConfig gui() { return gui; }
    public static GtsDisplayConfig display() { return display; }

    /**
     * Never overwrites: an existing file, even an empty one, is kept as it is.
     */
    private static void writeIfMissing(Path path, String text) throws IOException {
        if (Files.notExists(path)) {
            // createDirectories does nothing when the folder already exists, so this is harmless
            // for top-level files and needed for nested targets.
            Files.createDirectories(path.getParent());
            // The default text is written as UTF-8, regardless of the platform's default charset.
            Files.writeString(path, text, StandardCharsets.UTF_8);
        }
    }

    /**
     * Written verbatim to config.yml on first run and also returned by adminDefaultDocument, so
     * any change here reaches only new installs, deleted files, or admins who request the default
     * text.
     */
    private static String defaultConfig() {
        return """
                # StellarGTS - server-side main config
                # GUI modes: classic, titans, astral, nebula, retro,
                # monolith_signal, celestial_greenhouse, sunset_arcade, solar_forge, tide_chart,
                # aether_ledger, carbon_terminal, chroma_bloom, void_cassette, crown_atlas,
                # starfold_exchange, velvet_crescendo, orbital_reliquary
                storage:
                  type: json
                  sqlite:
                    file: stellar-gts.db
                  mysql:
                    ip: 127.0.0.1
                    port: 3306
                    username: admin
                    password: password
                    database: stellar_gts
                    parameters: useSSL=false&allowPublicKeyRetrieval=true
                gui:
                  mode: classic
                  prefer-client-gui: true
                  allow-chest-fallback: true
                  page-size: 21
                  live-search-enabled: true
                  # Ticks after typing stops before refreshing results. 20 ticks = 1 second.
                  live-search-delay-ticks: 4
                economy:
                  # Modes: scoreboard, experience, pixelmon, vault
                  # Vault is optional; if no Vault provider is present, StellarGTS falls back to scoreboard.
                  # Pixelmon mode always uses the Pixelmon wallet; it never falls back to a scoreboard.
                  mode: pixelmon
                  scoreboard-objective: gts_money
                  create-scoreboard-objective: true
                  currency-symbol: $
                integrations:
                  stellar-crates:
                    # Optional. Requires StellarCrates API v2+ on this server.
                    enabled: true
                    max-credits-per-listing: 10000
                    min-credit-price: 1.0
                    operation-timeout-seconds: 8
                bank:
                  # Offline sale payouts go here when the seller is not online.
                  enabled: true
                  deposit-offline-sales: true
                  withdraw-enabled: true
                  notify-on-join: true
                announcements:
                  enabled: true
                  item-listings: true
                  pokemon-listings: true
                trades:
                  min-trade-duration-seconds: 300
                  default-trade-duration-seconds: 86400
                  max-trade-duration-seconds: 172800
                  market-enabled: true
                  browsing-enabled: true
                  search-enabled: true
                  buying-enabled: true
                  selling-enabled: true
                  item-listings-enabled: true
                  pokemon-listings-enabled: true
                  removing-enabled: true
                  claim-expired-enabled: true
                  min-item-price: 1.0
                  min-pokemon-price: 10000.0
                  max-price: 10000000.0
                  max-listings-per-user: 5
                  # UUID-based extra slots and personal caps managed with /gts listings.
                  # False preserves saved allowances but uses the server-wide default for everyone.
                  player-listing-limits-enabled: true
                  allow-own-purchase: false
                  enable-tax: false
                  tax-seller-multiplier: 0.95
                  enable-new-listing-broadcasts: true
                  enable-opening-ui-message: false
                  allow-pokemon-eggs: false
                  allow-untradeable-pokemon: false
                  require-one-able-pokemon-remaining: true
                  return-expired-to-seller: true
                  cleanup-expired-listings: true
                  autosave-enabled: true
                  cleanup-interval-seconds: 60
                  autosave-interval-seconds: 30
                  # Legacy blacklist paths are still supported here.
                  pokemon-black-list:
                    - species=hoopa
                  item-black-list:
                    - minecraft:bedrock
                    - minecraft:command_block
                blacklists:
                  items-enabled: true
                  pokemon-enabled: true
                  # Item rules support exact ids, namespace wildcards, display name contains, and NBT contains:
                  item-rules:
                    - minecraft:bedrock
                    - minecraft:command_block
                  # - minecraft:bedrock
                  # - minecraft:*
                  # - name~debug
                  # - nbt~Unbreakable
                  # Pokemon rules support direct species names or key comparisons. Comma means all conditions must match:
                  pokemon-rules:
                    - species=hoopa
                  # - species=hoopa
                  # - shiny=true
                  # - species=rayquaza,form=mega
                  # - iv.total>=180
                  # - iv.hp=31
                  # - ev.total>0
                security:
                  enabled: true
                  audit-log-enabled: true
                  transaction-locks-enabled: true
                  action-cooldowns-enabled: true
                  listing-cooldown-ms: 1200
                  purchase-cooldown-ms: 750
                  remove-cooldown-ms: 750
                  duplicate-listing-check-enabled: true
                  max-identical-listings-per-user: 1
                  reject-invalid-listings: true
                  quarantine-invalid-listings: true
                  scan-listings-on-load: true
                  refund-on-delivery-failure: true
                  drop-items-when-inventory-full: true
                  admin-removal-returns-to-actor: false
                webhooks:
                  enabled: false
                  # Used by every template whose _meta.url is USE-CONFIG-DEFAULT.
                  default-url: ""
                  server-name: "StellarGTS"
                  server-icon-url: ""
                  market-url: ""
                  timeout-seconds: 8
                  max-retries: 2
                  retry-delay-millis: 1000
                  enforce-discord-limits: true
                  clear-unresolved-placeholders: true
                  log-successes: false
                  events:
                    publisher: true
                    purchaser: true
                    remover: true
                    expired: true
                  listing-types:
                    item: true
                    pokemon: true
                    credit: true
                  sprites:
                    enabled: true
                    # Candidate URLs are checked asynchronously before Discord receives them.
                    validate-urls: true
                    validation-timeout-seconds: 3
                    cache-minutes: 60
                    # Add a custom Pixelmon CDN first if you have one. Every webhook placeholder works here.
                    pokemon-provider-templates:
                      - "https://play.pokemonshowdown.com/sprites/gen5%showdown_shiny_suffix%/%species_form_slug%.png"
                    # Official artwork fallback. A missing shiny image falls back to the normal artwork.
                    pokemon-default-template: "https://raw.githubusercontent.com/PokeAPI/sprites/master/sprites/pokemon/other/official-artwork%pokeapi_shiny_path%/%dex%.png"
                    pokemon-fallback-url: ""
                    item-provider-templates:
                    item-fallback-url: ""
                """;
    }

    /**
     * Default chat messages written to locale.yml only when that file is missing; existing
     * installs keep their own copy, so keys added here do not appear in an already written file.
     */
    private static String defaultLocale() {
        return """
                prefix: "<gradient:#36e8ff:#b86bff>StellarGTS</gradient> &8>> "
                no-permission: "&cYou do not have permission to do that."
                reload: "&aStellarGTS reloaded."
                not-player: "&cOnly players can use this command."
                feature-disabled: "&cThat StellarGTS feature is disabled by the server."
                rate-limited: "&cSlow down before trying that GTS action again."
                duplicate-listing: "&cYou already have an identical active listing."
                storage-error: "&cThe listing storage could not be saved. Nothing was changed."
                transaction-locked: "&cThat listing is already being processed."
                security-invalid-listing: "&cThat listing failed a safety check and cannot be used."
                inventory-full: "&cYour inventory is full."
                admin-removal-foreign: "&cAdmin removal of another player's listing is disabled."
                empty-hand: "&cHold the item stack you want to list."
                blacklisted-item: "&cThat item cannot be listed."
                too-many-listings: "&cYou already have the maximum amount of listings."
                listing-limits-status: "&b%player%&7: &f%used%&7/&e%limit% &7active listings &8(&7%mode%; default %default%&8)&7."
                listing-limits-updated: "&aUpdated &f%player%&a: &e%limit% &atotal slots &8(&7%mode%&8)&a. Existing listings were not removed."
                invalid-price: "&cPrice must be between %min% and %max%."
                invalid-duration: "&cDuration must be between %min%s and %max%s."
                created: "&aCreated listing &f%id% &afor &e%price%&a."
                removed: "&aRemoved listing &f%id%&a."
                not-found: "&cListing not found."
                own-purchase: "&cYou cannot buy your own listing."
                not-enough-money: "&cYou need &e%price% &cto buy this listing."
                not-enough-credits: "&cYou do not have enough of that crate credit available."
                invalid-credit-amount: "&cThat crate-credit amount is invalid or exceeds the server limit."
                stellar-crates-unavailable: "&cSecure StellarCrates credit trading is unavailable on this server."
                credit-escrow-error: "&cThe crate-credit escrow could not be verified. Nothing was transferred."
                credit-purchase-pending: "&eThis credit purchase is safely locked pending reconciliation. Contact an admin; do not retry it."
                credit-bank-required: "&cCrate-credit listings require the idempotent GTS bank to be enabled."
                purchase-buyer: "&aYou bought &f%item% &afor &e%price%&a."
                purchase-seller: "&aYour listing &f%item% &asold for &e%price%&a."
                purchase-seller-banked: "&aYour listing &f%item% &asold for &e%price%&a while you were offline. The money is in your GTS bank."
                broadcast-created: "&d%seller% &7listed &f%item% &7for &e%price%&7."
                broadcasts-on: "&aYou will be told of new GTS listings."
                broadcasts-off: "&7You will no longer be told of new GTS listings."
                bank-disabled: "&cThe GTS bank is disabled."
                bank-withdraw-disabled: "&cGTS bank withdrawals are disabled."
                bank-balance: "&bGTS bank balance: &e%balance%&b."
                bank-empty: "&cYour GTS bank is empty."
                bank-withdrawn: "&aWithdrew &e%amount% &afrom your GTS bank. Remaining: &e%balance%&a."
                bank-withdraw-failed: "&cThe GTS bank withdrawal could not be completed."
                bank-withdraw-pending: "&eThe economy response was ambiguous. Your withdrawal is locked for admin review to prevent duplication."
                bank-withdraw-whole-units-only: "&cThis economy only accepts whole-unit withdrawals. Fractional proceeds remain safely in your GTS bank."
                operation-error: "&c%message%"
                operation-message: "&7%message%"
                broadcast-auction: "&bAuction &8| &7%message%"
                bank-notify: "&eYou have &f%balance% &ein your GTS bank from offline sales. Use &f/gts bank withdraw &eto claim it."
                opening: "&7Opening the global trade system..."
                client-required: "&cThis server requires the StellarGTS Client mod for custom GUIs."
                pokemon-unavailable: "&cPixelmon integration is not available yet on this server runtime."
                pokemon-empty-slot: "&cThere is no Pokemon in that party slot."
                pokemon-blacklisted: "&cThat Pokemon cannot be listed."
                pokemon-egg-blocked: "&cEggs cannot be listed on this server."
                pokemon-untradeable: "&cThat Pokemon is marked as untradeable."
                pokemon-last-able: "&cYou must keep at least one battle-ready Pokemon."
                pokemon-storage-full: "&cYour Pokemon storage is full."
                claimed: "&aClaimed &f%count% &aexpired listing(s)."
                """;
    }

    /**
     * Default titles and labels for the fallback and client GUIs, written to guis.yml only when
     * missing.
     */
    private static String defaultGuis() {
        return """
                fallback:
                  title: "<gradient:#36e8ff:#b86bff>StellarGTS</gradient>"
                  previous: "&cPrevious Page"
                  next: "&aNext Page"
                  refresh: "&bRefresh"
                  my-listings: "&dYour Listings"
                  all-listings: "&fAll Listings"
                client:
                  title: "StellarGTS"
                  tab-pokemon: "Pokemon"
                  tab-items: "Items"
                  tab-mine: "Your listing"
                """;
    }

    // Replaces an unmodified legacy item template with the current default, keeping its configured URL.
    private static void upgradeLegacyWebhook(Path path, String event, String type) throws IOException {
        // Only item templates are ever upgraded, and a missing file is left for writeIfMissing to
        // create from the current default.
        if (Files.notExists(path) || !type.equals("item")) return;
        // The whole file is read into memory, since it is both searched as text and parsed as
        // JSON.
        String existing = Files.readString(path, StandardCharsets.UTF_8);
        // The file counts as untouched legacy when it still holds the old seller/item line, stored
        // in the file as a JSON escaped newline, and has no _meta object; any template that
        // already has _meta is left alone.
        boolean untouchedLegacy = existing.contains("Seller: **%seller%**\\nItem: **%item%**") && !existing.contains("\"_meta\"");
        if (!untouchedLegacy) return;
        // Falls back to the config-wide default URL marker when the legacy file has no usable url.
        String endpoint = "USE-CONFIG-DEFAULT";
        try {
            JsonObject legacy = JsonParser.parseString(existing).getAsJsonObject();
            // Only a primitive url value is kept; a number such as 5 comes back as the text "5",
            // while an object or array value leaves the default marker in place.
            if (legacy.has("url") && legacy.get("url").isJsonPrimitive()) endpoint = legacy.get("url").getAsString();
        } catch (Exception ignored) {}
        // The quoted marker in the new default is swapped for the old URL as a JSON string
        // literal; for example, a legacy url of abc becomes "abc", and any quotes or backslashes
        // in it are escaped by Gson.
        String upgraded = defaultWebhook(event, type).replace("\"USE-CONFIG-DEFAULT\"", GSON.toJson(endpoint));
        // Overwrites the legacy file, after which the _meta check above keeps it from being
        // upgraded again.
        Files.writeString(path, upgraded, StandardCharsets.UTF_8);
    }

    private static String defaultWebhook(String event, String type) {
        // Every default webhook template comes from WebhookDefaults, keyed by event and listing
        // type.
        return WebhookDefaults.template(event, type);
    }

    /**
     * Sample override entries written to sprite-overrides.json only when that file is missing,
     * showing the species|form|palette|shiny key format with wildcards.
     */
    private static String defaultSpriteOverrides() {
        return """
                {
                  "_instructions": "Pokemon keys are species|form|palette|shiny and support * wildcards. The most specific match wins.",
                  "pokemon": {
                    "abomasnow|mega|winter|shiny": "https://cdn.example.com/pokemon/abomasnow-mega-winter-shiny.png",
                    "pikachu|*|custom_blue|*": "https://cdn.example.com/pokemon/pikachu-custom-blue.png"
                  },
                  "items": {
                    "minecraft:diamond": "https://cdn.example.com/items/diamond.png"
                  }
                }
                """;
    }

    /**
     * Guide text for the webhooks folder, written to webhooks/README.md only when missing, so an
     * edited or stale copy is never replaced.
     */
    private static String webhookReadme() {
        return """
                # StellarGTS webhook templates

                Set `webhooks.enabled: true` and `webhooks.default-url` in `config.yml`. Each JSON file can instead
                set `_meta.url`, or `_meta.urls` for multiple destinations. `_meta.enabled`, `_meta.max_retries`, and
                `_meta.retry_delay_millis` override behavior per template. Internal `_meta`, `url`, and `urls` values
                are removed before the payload is sent.

                Template names are `<event>-<type>.json`: events are `publisher`, `purchaser`, `remover`, and `expired`;
                types are `item`, `pokemon`, and `credit`. Add suffixes such as `publisher-pokemon-staff.json` to send
                the same event through any number of independently customized templates. `<event>-all*.json` receives
                every listing type. Rename a template to `.json.disabled` to disable it, or set `_meta.enabled` false.

                Placeholders are JSON escaped by default. Use `%raw:price_raw%` only when a value must be inserted as a
                JSON number/boolean instead of text. Every placeholder also has a Markdown-safe `_md` variant.

                Common placeholders:
                `%event%`, `%event_label%`, `%template%`, `%listing_id%`, `%type%`, `%title%`, `%seller%`,
                `%seller_uuid%`, `%actor%`, `%actor_uuid%`, `%buyer%`, `%buyer_uuid%`, `%remover%`, `%remover_uuid%`,
                `%price%`, `%price_raw%`, `%currency_symbol%`, `%duration_seconds%`, `%duration_human%`,
                `%created_at_epoch%`, `%created_at_iso%`, `%created_at_discord%`, `%expires_at_epoch%`,
                `%expires_at_iso%`, `%expires_at_discord%`, `%expires_at_relative%`, `%expires_in_seconds%`,
                `%expires_in_human%`, `%now_epoch%`, `%now_iso%`, `%server_name%`, `%server_icon_url%`, `%market_url%`,
                `%server_motd%`, `%online_players%`, `%max_players%`, `%instance_id%`, `%details%`,
                `%details_multiline%`, and `%details_json%`. Purchase events also provide `%seller_payout%`,
                `%seller_payout_raw%`, `%seller_banked%`, and `%tax_amount%`. Expiry events provide `%expiry_action%`
                and `%asset_returned%`.

                Item and credit placeholders:
                `%item_id%`, `%item_namespace%`, `%item_path%`, `%item_count%`, `%display_name%`, `%max_stack_size%`,
                `%rarity%`, `%damageable%`, `%damage%`, `%max_damage%`, `%durability%`, `%components%`, `%asset_id%`,
                `%asset_amount%`, and `%custody%`.

                Pokemon placeholders:
                `%species%`, `%dex%`, `%dex_padded%`, `%level%`, `%types%`, `%form%`, `%form_name%`, `%palette%`,
                `%palette_name%`, `%shiny%`, `%gender%`, `%nature%`, `%ability%`, `%growth%`, `%ball%`, `%friendship%`,
                `%pokemon_identity%`, `%pokemon_traits%`, `%pokemon_ivs%`, `%pokemon_evs%`, `%pokemon_stats%`,
                `%pokemon_moves%`, `%aura_summary%`, `%sprite_url%`, `%sprite_source%`, `%sprite_exact%`,
                `%sprite_resource%`, `%species_slug%`, `%form_slug%`, `%palette_slug%`, `%species_form_slug%`, and
                `%species_form_palette_slug%`.

                Every captured listing detail automatically becomes four placeholders. For example, `IV HP=31` creates
                `%iv_hp%`, `%detail.iv_hp%`, `%detail_iv_hp%`, and `%pokemon.iv_hp%`/`%pokemon_iv_hp%`. Aura integration
                metadata is exposed the same way, so new Aura fields do not require a StellarGTS update.

                Sprite resolution order is: `sprite-overrides.json`, configured provider templates, official artwork,
                then the configured fallback URL. Override keys use `species|form|palette|shiny`; use `normal` for the
                last segment on non-shiny Pokemon. Candidate URLs are validated asynchronously and cached.
                """;
    }
}
