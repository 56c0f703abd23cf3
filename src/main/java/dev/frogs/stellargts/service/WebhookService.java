/*
 * Turns GTS listing events into JSON webhook posts. A publish call checks the global, per-event
 * and per-type switches, finds matching template files in the root folder, and builds a flat
 * placeholder map from the listing, the actor and any extras. It then waits for the sprite
 * resolver and renders every template with the same map. Each rendered template must be a JSON
 * object whose _meta, url and urls entries pick the endpoints and retry settings, and these
 * entries are removed before the body is sent. Posts go out asynchronously through one shared
 * HttpClient, and close shuts that client down.
 */
package dev.frogs.stellargts.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Fully customizable JSON webhooks.
 */
public final class WebhookService implements AutoCloseable {
    /**
     * One shared Gson instance serialises every pruned payload back to a request body.
     */
    private static final Gson GSON = new Gson();
    /**
     * Endpoint value meaning "use the configured default URL". defaultOrInvalidEndpoint drops it
     * (in any case) so that the fallback in settings can apply.
     */
    private static final String CONFIG_DEFAULT = "USE-CONFIG-DEFAULT";

    /**
     * Folder holding the templates, the sprite-overrides.json file and the legacy
     * <event>-item.json files.
     */
    private final Path root;
    private final GtsServerConfig config;
    /**
     * Shared with the sprite resolver, so the shutdown in close stops its requests as well as the
     * posts made here.
     */
    private final HttpClient client;
    private final WebhookSpriteResolver sprites;

    /**
     * The connect timeout comes from webhookTimeoutSeconds. The same value is also applied per
     * request in send, so it limits both connecting and waiting for a response.
     */
    public WebhookService(Path root, GtsServerConfig config) {
        this.root = root;
        this.config = config;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.webhookTimeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.sprites = new WebhookSpriteResolver(root.resolve("sprite-overrides.json"), config, client);
    }

    /**
     * Shorthand for an event with no acting player: the actor placeholders become "System" and an
     * empty UUID.
     */
    public void publish(String event, TradeListing listing) {
        publish(event, listing, null, Map.of());
    }

    @Override
    public void close() {
        client.shutdown();
    }

    /**
     * Sends one chosen template for a test, without checking the per-event or per-type switches
     * and without resolving a sprite. The document path must match, for example
     * webhooks/purchaser-item.json. Everything between "webhooks/" and the first dash after it
     * becomes the event ("purchaser"), and the file is read from root as purchaser-item.json.
     */
    public void adminTest(String document, TradeListing listing, ServerPlayer actor) {
        if (!document.matches("webhooks/(publisher|purchaser|remover|expired)-[a-z0-9_-]+\\.json")) {
            throw new IllegalArgumentException("Select an event webhook template");
        }
        if (!config.enableWebhooks) {
            throw new IllegalArgumentException("Enable webhooks before sending a test");
        }
        // The regex has already guaranteed a dash after the prefix, so indexOf cannot return -1
        // here.
        String event = document.substring("webhooks/".length(), document.indexOf('-', "webhooks/".length()));
        Map<String, String> placeholders = placeholders(event, listing, actor, Map.of("admin_test", "Yes"));
        // Sprite keys are set by hand because this path skips the resolver. They are added after
        // the _md twins are built, so no sprite_url_md key exists.
        placeholders.put("sprite_url", "");
        placeholders.put("sprite_source", "admin-test");
        placeholders.put("sprite_exact", "No");
        dispatchTemplate(event, listing, root.resolve(document.substring("webhooks/".length())), placeholders);
    }

    public void publish(String event, TradeListing listing, ServerPlayer actor) {
        publish(event, listing, actor, Map.of());
    }

    /**
     * Returns at once. A null listing, a disabled switch or an empty template list silently skips
     * the work, and rendering and sending happen later in the sprite callback.
     */
    public void publish(String event, TradeListing listing, ServerPlayer actor, Map<String, String> extras) {
        String normalizedEvent = normalizeEvent(event);
        if (!config.enableWebhooks || listing == null || !eventEnabled(normalizedEvent) || !typeEnabled(listing)) return;
        // The type name is lowercased so it matches file names such as publisher-pokemon.json.
        List<Path> templates = templates(normalizedEvent, listing.type().name().toLowerCase(Locale.ROOT));
        if (templates.isEmpty()) return;
        Map<String, String> placeholders = placeholders(normalizedEvent, listing, actor, extras);
        // The callback may run on another thread. Any error or null result falls back to an empty
        // SpriteResult, so templates are still sent without a sprite.
        sprites.resolve(listing, placeholders).whenComplete((sprite, error) -> {
            WebhookSpriteResolver.SpriteResult resolved = error == null && sprite != null
                    ? sprite
                    : WebhookSpriteResolver.SpriteResult.empty();
            placeholders.put("sprite_url", resolved.url());
            placeholders.put("sprite_source", resolved.source());
            placeholders.put("sprite_exact", yesNo(resolved.exact()));
            // Every template gets the same map here. dispatchTemplate copies it before adding the
            // per-template "template" key, so templates do not see each other's values.
            for (Path template : templates) dispatchTemplate(normalizedEvent, listing, template, placeholders);
        });
    }

    /**
     * The steps run in order: render the text, parse it as JSON, take out the routing settings,
     * prune blank optional fields, optionally apply Discord limits, then post the body to each
     * endpoint. Any failure up to the send, such as a missing file or invalid JSON, is logged and
     * skips only this template.
     */
    private void dispatchTemplate(String event, TradeListing listing, Path template, Map<String, String> basePlaceholders) {
        try {
            Map<String, String> placeholders = new LinkedHashMap<>(basePlaceholders);
            // The file name without its extension, for example publisher-all from
            // publisher-all.json.
            placeholders.put("template", stripExtension(template.getFileName().toString()));
            String raw = Files.readString(template, StandardCharsets.UTF_8);
            String rendered = WebhookTemplateEngine.render(raw, placeholders, config.webhookClearUnresolvedPlaceholders);
            JsonElement parsed = JsonParser.parseString(rendered);
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("Webhook template root must be a JSON object");
            JsonObject payload = parsed.getAsJsonObject();
            // Must run before serialising, because settings removes _meta, url and urls from the
            // payload so they are never posted.
            DispatchSettings settings = settings(payload, event);
            // A template can switch itself off with "_meta": {"enabled": false}. Nothing is sent,
            // and no error is logged.
            if (!settings.enabled) return;
            pruneEmptyOptionalUrls(payload);
            if (config.webhookEnforceDiscordLimits) WebhookTemplateEngine.enforceDiscordLimits(payload);
            String body = GSON.toJson(payload);
            for (String endpoint : settings.endpoints) {
                send(event, listing, template.getFileName().toString(), endpoint, body, 0, settings.maxRetries, settings.retryDelayMillis);
            }
        } catch (Exception exception) {
            StellarGTS.LOGGER.warn("Unable to render {} webhook template {} for listing {}", event, template.getFileName(), listing.id(), exception);
        }
    }

    /**
     * Endpoints are looked up in a fixed order. First come _meta.url, _meta.urls and the top-level
     * url and urls, minus blank or marker values. Only if none remain is the configured default
     * URL used, and only if that is blank too are the legacy file endpoints used. Last, anything
     * that is not an http(s) URI with a host is dropped. The LinkedHashSet removes duplicates
     * while keeping their first order.
     */
    private DispatchSettings settings(JsonObject payload, String event) {
        boolean enabled = true;
        int maxRetries = config.webhookMaxRetries;
        int retryDelay = config.webhookRetryDelayMillis;
        Set<String> endpoints = new LinkedHashSet<>();

        if (payload.has("_meta") && payload.get("_meta").isJsonObject()) {
            JsonObject meta = payload.remove("_meta").getAsJsonObject();
            enabled = bool(meta, "enabled", true);
            // Template overrides are clamped. For example, max_retries 9 becomes 5 and
            // retry_delay_millis 50 becomes 100. The config values are used unclamped when _meta
            // leaves them out.
            maxRetries = bounded(integer(meta, "max_retries", maxRetries), 0, 5);
            retryDelay = bounded(integer(meta, "retry_delay_millis", retryDelay), 100, 30_000);
            addEndpoints(endpoints, meta.get("url"));
            addEndpoints(endpoints, meta.get("urls"));
        }
        // Top-level url and urls are removed even when there is no _meta, so routing keys never
        // reach the posted body.
        addEndpoints(endpoints, payload.remove("url"));
        addEndpoints(endpoints, payload.remove("urls"));
        endpoints.removeIf(this::defaultOrInvalidEndpoint);
        if (endpoints.isEmpty() && !config.webhookDefaultUrl.isBlank()) {
            endpoints.add(config.webhookDefaultUrl.trim());
        }
        if (endpoints.isEmpty()) endpoints.addAll(legacyEventEndpoints(event));
        endpoints.removeIf(endpoint -> !validHttpUri(endpoint));
        return new DispatchSettings(enabled, List.copyOf(endpoints), maxRetries, retryDelay);
    }

    /**
     * Reads the routing URLs of root/<event>-item.json, looking in its _meta and at top level. A
     * missing file, unreadable JSON or a non-object root all give an empty list.
     */
    private List<String> legacyEventEndpoints(String event) {
        Path legacy = root.resolve(event + "-item.json");
        if (Files.notExists(legacy)) return List.of();
        try {
            JsonObject object = JsonParser.parseString(Files.readString(legacy, StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> endpoints = new LinkedHashSet<>();
            if (object.has("_meta") && object.get("_meta").isJsonObject()) {
                addEndpoints(endpoints, object.getAsJsonObject("_meta").get("url"));
                addEndpoints(endpoints, object.getAsJsonObject("_meta").get("urls"));
            }
            addEndpoints(endpoints, object.get("url"));
            addEndpoints(endpoints, object.get("urls"));
            endpoints.removeIf(this::defaultOrInvalidEndpoint);
            return List.copyOf(endpoints);
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Posts one body to one endpoint. On a retryable failure it schedules itself again with
     * attempt+1. With maxRetries 2 there are at most three posts in total. Only the final failure
     * is logged.
     */
    private void send(String event, TradeListing listing, String template, String endpoint, String body, int attempt, int maxRetries, int retryDelayMillis) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(config.webhookTimeoutSeconds))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "StellarGTS/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .whenComplete((response, error) -> {
                        // Any 2xx status counts as success. Other responses, and transport errors
                        // (where response is null), fall through to the retry check.
                        if (error == null && response.statusCode() >= 200 && response.statusCode() < 300) {
                            if (config.webhookLogSuccesses) {
                                StellarGTS.LOGGER.info("Dispatched {} webhook {} for listing {}", event, template, listing.id());
                            }
                            return;
                        }
                        int status = response == null ? -1 : response.statusCode();
                        // Retries cover transport errors, rate limiting (429) and server errors
                        // (5xx). Other 4xx responses fail at once, since the same body would be
                        // rejected again.
                        boolean retryable = error != null || status == 429 || status >= 500;
                        if (retryable && attempt < maxRetries) {
                            long delay = retryDelay(response, retryDelayMillis, attempt);
                            // Waits without blocking the HTTP client's thread, then starts a fresh
                            // sendAsync with the same body.
                            CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS)
                                    .execute(() -> send(event, listing, template, endpoint, body, attempt + 1, maxRetries, retryDelayMillis));
                            return;
                        }
                        // With no response the exception text is logged, otherwise at most 500
                        // characters of the response body.
                        String responseText = response == null ? errorMessage(error) : clipped(response.body(), 500);
                        StellarGTS.LOGGER.warn("Webhook {} failed for listing {} using template {}: HTTP {} {}", event, listing.id(), template, status, responseText);
                    });
        } catch (Exception exception) {
            StellarGTS.LOGGER.warn("Unable to dispatch {} webhook {} for listing {}", event, template, listing.id(), exception);
        }
    }

    /**
     * Builds every placeholder as a lowercase string key; put lowercases keys and turns null into
     * "". The order of the steps decides which value wins. Detail entries use putIfAbsent for
     * their bare key, so they never replace built-in keys. The Pokémon aliases come next and
     * overwrite. Extras come last and override anything. Finally every key gets a markdown-escaped
     * "_md" twin.
     */
    private Map<String, String> placeholders(String event, TradeListing listing, ServerPlayer actor, Map<String, String> extras) {
        Map<String, String> values = new LinkedHashMap<>();
        Instant now = Instant.now();
        String type = listing.type().name().toLowerCase(Locale.ROOT);
        String priceRaw = decimal(listing.price());
        String formattedPrice = GtsServices.economy().format(listing.price());
        long secondsLeft = listing.secondsLeft();
        // Clamped so that an expiry set before creation shows 0 and "0s" rather than a negative
        // span.
        long duration = Math.max(0L, listing.expiresAtEpochSeconds() - listing.createdAtEpochSeconds());

        put(values, "event", event);
        put(values, "event_label", eventLabel(event));
        put(values, "event_upper", event.toUpperCase(Locale.ROOT));

        put(values, "id", listing.id());
        put(values, "listing_id", listing.id());
        put(values, "type", type);
        put(values, "type_upper", listing.type().name());
        put(values, "type_title", titleCase(type));
        put(values, "is_item", yesNo(type.equals("item")));
        put(values, "is_pokemon", yesNo(type.equals("pokemon")));
        put(values, "is_credit", yesNo(type.equals("credit")));

        put(values, "seller", listing.sellerName());
        put(values, "seller_name", listing.sellerName());
        put(values, "seller_uuid", listing.sellerId());
        put(values, "publisher", listing.sellerName());
        put(values, "publisher_uuid", listing.sellerId());
        put(values, "item", listing.title());
        put(values, "title", listing.title());
        put(values, "listing_title", listing.title());

        put(values, "price", formattedPrice);
        put(values, "price_formatted", formattedPrice);
        put(values, "price_raw", priceRaw);
        put(values, "currency_symbol", config.currencySymbol);

        // The same instant is offered as raw epoch seconds, as ISO-8601 text and as a Discord
        // timestamp tag, so templates can pick whichever format they need.
        put(values, "created_at_epoch", listing.createdAtEpochSeconds());
        put(values, "created_at_iso", iso(listing.createdAtEpochSeconds()));
        put(values, "created_at_discord", discordTime(listing.createdAtEpochSeconds(), "F"));
        put(values, "expires_at_epoch", listing.expiresAtEpochSeconds());
        put(values, "expires_at_iso", iso(listing.expiresAtEpochSeconds()));
        put(values, "expires_at_discord", discordTime(listing.expiresAtEpochSeconds(), "F"));
        put(values, "expires_at_relative", discordTime(listing.expiresAtEpochSeconds(), "R"));
        put(values, "expires_in", humanDuration(secondsLeft));
        put(values, "expires_in_seconds", secondsLeft);
        put(values, "expires_in_human", humanDuration(secondsLeft));
        put(values, "duration_seconds", duration);
        put(values, "duration_human", humanDuration(duration));
        put(values, "expired", yesNo(listing.expired()));

        put(values, "now_epoch", now.getEpochSecond());
        put(values, "now_iso", DateTimeFormatter.ISO_INSTANT.format(now));
        put(values, "now_discord", discordTime(now.getEpochSecond(), "F"));

        put(values, "instance_id", GtsServices.instanceId());
        put(values, "server_name", config.webhookServerName);
        put(values, "server_icon_url", config.webhookServerIconUrl);
        put(values, "market_url", config.webhookMarketUrl);
        put(values, "webhook_url", config.webhookDefaultUrl);
        put(values, "minecraft_version", SharedConstants.getCurrentVersion().getName());
        // Server fields are present only while a server is available. Otherwise templates that use
        // them rely on the engine's unresolved-placeholder handling.
        if (GtsServices.server() != null) {
            put(values, "server_motd", GtsServices.server().getMotd());
            put(values, "online_players", GtsServices.server().getPlayerCount());
            put(values, "max_players", GtsServices.server().getMaxPlayers());
        }

        if (actor != null) {
            put(values, "actor", actor.getGameProfile().getName());
            put(values, "actor_name", actor.getGameProfile().getName());
            put(values, "actor_uuid", actor.getUUID());
            // Event-specific alias for the actor. For example, a purchaser event also gets buyer
            // and buyer_uuid.
            put(values, eventActorName(event), actor.getGameProfile().getName());
            put(values, eventActorName(event) + "_uuid", actor.getUUID());
        } else {
            put(values, "actor", "System");
            put(values, "actor_name", "System");
            put(values, "actor_uuid", "");
        }

        ItemStack stack = listing.stack();
        // An empty stack has no registry key, so the item_* values become "" and 0.
        ResourceLocation itemId = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        put(values, "item_id", itemId == null ? "" : itemId);
        put(values, "item_namespace", itemId == null ? "" : itemId.getNamespace());
        put(values, "item_path", itemId == null ? "" : itemId.getPath());
        put(values, "item_count", stack.isEmpty() ? 0 : stack.getCount());
        put(values, "asset_id", listing.assetId());
        put(values, "asset_amount", listing.assetAmount());
        Map<String, String> details = WebhookTemplateEngine.parseDetails(listing.details());
        put(values, "details", listing.details());
        put(values, "details_multiline", WebhookTemplateEngine.detailsAsLines(details));
        put(values, "details_json", WebhookTemplateEngine.detailsAsJson(details));
        // Each detail is exposed under its plain key and as detail.key, detail_key, <type>.key and
        // <type>_key. For a pokemon listing a "Level" detail could also appear as pokemon_level.
        for (Map.Entry<String, String> entry : details.entrySet()) {
            String key = WebhookTemplateEngine.placeholderKey(entry.getKey());
            values.putIfAbsent(key, entry.getValue());
            put(values, "detail." + key, entry.getValue());
            put(values, "detail_" + key, entry.getValue());
            put(values, type + "." + key, entry.getValue());
            put(values, type + "_" + key, entry.getValue());
        }
        addPokemonAliases(values, details, listing);
        if (extras != null) {
            extras.forEach((key, value) -> put(values, WebhookTemplateEngine.placeholderKey(key), value));
        }
        // The twins are collected in a separate map first, because adding to values while
        // iterating over it would fail.
        Map<String, String> markdown = new LinkedHashMap<>();
        values.forEach((key, value) -> markdown.put(key + "_md", WebhookTemplateEngine.markdownEscape(value)));
        values.putAll(markdown);
        return values;
    }

    /**
     * Derives Pokémon-specific keys from the parsed details, whatever the listing type. Every
     * missing detail gets a default. Detail names are matched by their normalised key, so "Form
     * Name" finds the entry the same way however its key was written.
     */
    private static void addPokemonAliases(Map<String, String> values, Map<String, String> details, TradeListing listing) {
        // Species falls back to the listing title only for Pokémon listings, and to "" for others.
        String species = detail(details, "Species", listing.pokemon() ? listing.title() : "");
        String dexText = detail(details, "Dex", "0");
        String dex = digits(dexText);
        String form = detail(details, "Form", "None");
        String formName = detail(details, "Form Name", form);
        String palette = detail(details, "Palette", "none");
        String paletteName = detail(details, "Palette Name", palette);
        // A form counts as default when its name is blank, "base", "default", "normal" or "none",
        // or when a truthy "Default Form" detail says so.
        boolean defaultForm = isDefaultTrait(formName) || truthy(detail(details, "Default Form", "No"));
        boolean defaultPalette = isDefaultTrait(paletteName) || truthy(detail(details, "Default Palette", "No"));
        boolean shiny = truthy(detail(details, "Shiny", "No"));
        String speciesSlug = WebhookTemplateEngine.slug(species);
        String formSlug = WebhookTemplateEngine.slug(formName);
        String paletteSlug = WebhookTemplateEngine.slug(paletteName);
        // A default form adds no suffix, so the slug is the species slug alone. A non-default form
        // gives speciesSlug + "-" + formSlug.
        String speciesFormSlug = defaultForm ? speciesSlug : speciesSlug + "-" + formSlug;

        put(values, "species", species);
        put(values, "dex", dex);
        // dex keeps only the number, so "#025" gives "25", while dex_padded keeps the raw text.
        put(values, "dex_padded", dexText);
        put(values, "form", form);
        put(values, "form_name", formName);
        put(values, "palette", palette);
        put(values, "palette_name", paletteName);
        put(values, "default_form", yesNo(defaultForm));
        put(values, "default_palette", yesNo(defaultPalette));
        put(values, "shiny", yesNo(shiny));
        put(values, "species_slug", speciesSlug);
        put(values, "form_slug", formSlug);
        put(values, "palette_slug", paletteSlug);
        put(values, "species_form_slug", speciesFormSlug);
        put(values, "species_form_palette_slug", speciesFormSlug + "-" + paletteSlug);
        put(values, "showdown_shiny_suffix", shiny ? "-shiny" : "");
        put(values, "pokeapi_shiny_path", shiny ? "/shiny" : "");
        put(values, "sprite_resource", detail(details, "Sprite", ""));

        put(values, "pokemon_identity", species + " | Dex " + dexText
                + " | Form " + formName
                + " | Palette " + paletteName
                + " | " + (shiny ? "Shiny" : "Normal"));
        put(values, "pokemon_traits", "Lv. " + detail(details, "Level", "?")
                + " | " + detail(details, "Types", "Unknown")
                + " | " + detail(details, "Nature", "Unknown")
                + " | " + detail(details, "Gender", "Unknown")
                + " | " + detail(details, "Ability", "Unknown"));
        put(values, "pokemon_ivs", statLine(details, "IV"));
        put(values, "pokemon_evs", statLine(details, "EV"));
        put(values, "pokemon_stats", statLine(details, "Stat"));
        put(values, "pokemon_moves", moveLine(details));
        put(values, "aura_summary", auraLine(details));
    }

    /**
     * Picks templates named <event>-<type>, <event>-all, any name that continues one of these
     * after a dash, or the bare event name, all compared in lower case. For event publisher and
     * type pokemon, publisher-pokemon-main.json matches but publisher-pokemons.json does not. The
     * results are sorted by file name, so dispatch order is stable.
     */
    private List<Path> templates(String event, String type) {
        if (Files.notExists(root)) return List.of();
        String typed = event + "-" + type;
        String all = event + "-all";
        try (Stream<Path> files = Files.list(root)) {
            List<Path> matching = files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(path -> !path.getFileName().toString().equalsIgnoreCase("sprite-overrides.json"))
                    .filter(path -> {
                        String name = stripExtension(path.getFileName().toString()).toLowerCase(Locale.ROOT);
                        return matchesTemplateName(name, typed) || matchesTemplateName(name, all)
                                // Also accept a template named after the bare event, e.g. publisher.json.
                                || name.equals(event);
                    })
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
            // The legacy <event>-item.json fallback is used only when nothing matched. If listing
            // the folder fails, there is no fallback at all.
            if (!matching.isEmpty()) return matching;
        } catch (Exception exception) {
            StellarGTS.LOGGER.warn("Unable to enumerate webhook templates in {}", root, exception);
            return List.of();
        }
        Path legacy = root.resolve(event + "-item.json");
        return Files.exists(legacy) ? List.of(legacy) : List.of();
    }

    private boolean eventEnabled(String event) {
        return switch (event) {
            case "publisher" -> config.webhookPublisherEnabled;
            case "purchaser" -> config.webhookPurchaserEnabled;
            case "remover" -> config.webhookRemoverEnabled;
            case "expired" -> config.webhookExpiredEnabled;
            // Events without their own switch are always enabled.
            default -> true;
        };
    }

    private boolean typeEnabled(TradeListing listing) {
        return switch (listing.type()) {
            case ITEM -> config.webhookItemEnabled;
            case POKEMON -> config.webhookPokemonEnabled;
            case CREDIT -> config.webhookCreditEnabled;
        };
    }

    /**
     * A null event becomes "unknown". Other events are normalised by the engine's placeholderKey
     * before they are matched against names.
     */
    private static String normalizeEvent(String event) {
        return event == null ? "unknown" : WebhookTemplateEngine.placeholderKey(event);
    }

    private static String eventLabel(String event) {
        return switch (event) {
            case "publisher" -> "New listing";
            case "purchaser" -> "Listing purchased";
            case "remover" -> "Listing removed";
            case "expired" -> "Listing expired";
            default -> titleCase(event);
        };
    }

    private static String eventActorName(String event) {
        return switch (event) {
            case "purchaser" -> "buyer";
            case "remover" -> "remover";
            case "expired" -> "claimer";
            default -> "publisher_actor";
        };
    }

    private static boolean matchesTemplateName(String name, String base) {
        return name.equals(base) || name.startsWith(base + "-");
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * True for values that should never count as an endpoint: blank ones, ones still holding the
     * WEBHOOK-URL-HERE marker, and the config-default marker.
     */
    private boolean defaultOrInvalidEndpoint(String endpoint) {
        return endpoint == null || endpoint.isBlank()
                || endpoint.contains("WEBHOOK-URL-HERE")
                || endpoint.equalsIgnoreCase(CONFIG_DEFAULT);
    }

    private static boolean validHttpUri(String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            return uri.getHost() != null && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts a single value or an array. Array entries that are objects, arrays or null are
     * skipped, and each value taken is trimmed.
     */
    private static void addEndpoints(Set<String> endpoints, JsonElement element) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive()) {
            endpoints.add(element.getAsString().trim());
        } else if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                if (value.isJsonPrimitive()) endpoints.add(value.getAsString().trim());
            }
        }
    }

    /**
     * Cleans the rendered payload after placeholder substitution. Blank optional URL strings, and
     * thumbnail or image objects with no usable url, are removed rather than sent empty. Fields
     * whose name or value is missing, not a primitive, or blank are dropped as well.
     */
    private static void pruneEmptyOptionalUrls(JsonObject payload) {
        removeBlank(payload, "avatar_url");
        if (!payload.has("embeds") || !payload.get("embeds").isJsonArray()) return;
        for (JsonElement element : payload.getAsJsonArray("embeds")) {
            if (!(element instanceof JsonObject embed)) continue;
            removeBlank(embed, "url");
            pruneImageObject(embed, "thumbnail");
            pruneImageObject(embed, "image");
            if (embed.has("fields") && embed.get("fields").isJsonArray()) {
                JsonArray fields = embed.getAsJsonArray("fields");
                // Walks backwards so that removing an element does not shift the index of elements
                // not yet checked.
                for (int index = fields.size() - 1; index >= 0; index--) {
                    JsonElement fieldElement = fields.get(index);
                    if (!(fieldElement instanceof JsonObject field) || blankProperty(field, "name") || blankProperty(field, "value")) {
                        fields.remove(index);
                    }
                }
            }
            if (embed.has("author") && embed.get("author").isJsonObject()) {
                removeBlank(embed.getAsJsonObject("author"), "icon_url");
            }
            if (embed.has("footer") && embed.get("footer").isJsonObject()) {
                removeBlank(embed.getAsJsonObject("footer"), "icon_url");
            }
        }
    }

    private static void pruneImageObject(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) return;
        JsonObject image = parent.getAsJsonObject(key);
        if (!image.has("url") || !image.get("url").isJsonPrimitive() || image.get("url").getAsString().isBlank()) {
            parent.remove(key);
        }
    }

    private static void removeBlank(JsonObject object, String key) {
        if (object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsString().isBlank()) {
            object.remove(key);
        }
    }

    private static boolean blankProperty(JsonObject object, String key) {
        return !object.has(key) || !object.get(key).isJsonPrimitive() || object.get(key).getAsString().isBlank();
    }

    /**
     * A missing key, or a value that cannot be read as the wanted type, gives the fallback instead
     * of an exception.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try { return object.has(key) ? object.get(key).getAsBoolean() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static int bounded(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * For a 429 response whose JSON body has retry_after in seconds, the wait is that value in
     * milliseconds, clamped to 100 to 60000. For example, 1.5 gives 1500 and 0.01 gives 100.
     * Otherwise the wait grows linearly: with 1000 configured, attempts 0, 1 and 2 wait 1000, 2000
     * and 3000, capped at 60000.
     */
    private static long retryDelay(HttpResponse<String> response, int configured, int attempt) {
        if (response != null && response.statusCode() == 429) {
            try {
                JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                if (body.has("retry_after")) {
                    return Math.max(100L, Math.min(60_000L, Math.round(body.get("retry_after").getAsDouble() * 1000.0)));
                }
            } catch (Exception ignored) {
            }
        }
        return Math.min(60_000L, (long) configured * (attempt + 1L));
    }

    /**
     * Linear search that compares normalised keys, so lookups do not depend on how the key was
     * written. The first match wins.
     */
    private static String detail(Map<String, String> details, String key, String fallback) {
        String normalized = WebhookTemplateEngine.placeholderKey(key);
        for (Map.Entry<String, String> entry : details.entrySet()) {
            if (WebhookTemplateEngine.placeholderKey(entry.getKey()).equals(normalized)) return entry.getValue();
        }
        return fallback;
    }

    /**
     * Reads "<prefix> HP" through "<prefix> Speed", showing "?" for each one missing, and appends
     * the total only when a "<prefix> Total" detail exists. For example: "HP 31 | Atk ? | Def 31 |
     * SpA 31 | SpD 31 | Spe 31 | Total 155".
     */
    private static String statLine(Map<String, String> details, String prefix) {
        String[] names = {"HP", "Attack", "Defense", "Sp. Atk", "Sp. Def", "Speed"};
        String[] labels = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};
        List<String> values = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            values.add(labels[i] + " " + detail(details, prefix + " " + names[i], "?"));
        }
        String total = detail(details, prefix + " Total", "");
        if (!total.isBlank()) values.add("Total " + total);
        return String.join(" | ", values);
    }

    /**
     * Lists slots 1 to 4 on separate lines as "1. Name". Missing slots count as "Empty" and are
     * skipped, and "None" is returned when no slot has a move.
     */
    private static String moveLine(Map<String, String> details) {
        List<String> moves = new ArrayList<>();
        for (int slot = 1; slot <= 4; slot++) {
            String move = detail(details, "Move " + slot, "Empty");
            if (!move.equalsIgnoreCase("Empty")) moves.add(slot + ". " + move);
        }
        return moves.isEmpty() ? "None" : String.join("\n", moves);
    }

    /**
     * Collects every detail whose normalised key starts with "aura", keeping the original key text
     * for display.
     */
    private static String auraLine(Map<String, String> details) {
        List<String> aura = new ArrayList<>();
        for (Map.Entry<String, String> entry : details.entrySet()) {
            if (WebhookTemplateEngine.placeholderKey(entry.getKey()).startsWith("aura")) {
                aura.add(entry.getKey() + ": " + entry.getValue());
            }
        }
        return aura.isEmpty() ? "None" : String.join(" | ", aura);
    }

    private static boolean isDefaultTrait(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() || normalized.equals("base") || normalized.equals("default")
                || normalized.equals("normal") || normalized.equals("none");
    }

    private static boolean truthy(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("yes") || normalized.equals("true") || normalized.equals("1");
    }

    /**
     * Keeps only the digits and parses them to drop leading zeros, so "0007" gives "7". An input
     * with no digits gives "0". A digit run too long for an int is returned as it stands.
     */
    private static String digits(String text) {
        if (text == null) return "0";
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isBlank()) return "0";
        try { return Integer.toString(Integer.parseInt(digits)); } catch (NumberFormatException ignored) { return digits; }
    }

    /**
     * Removes trailing zeros without switching to scientific notation: 12.50 gives "12.5" and
     * 100.0 gives "100".
     */
    private static String decimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String iso(long epochSeconds) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(epochSeconds));
    }

    /**
     * Discord timestamp markup, for example "<t:1000:R>". The style letter sets how Discord shows
     * it, with F for a full date and R for relative time.
     */
    private static String discordTime(long epochSeconds, String style) {
        return "<t:" + epochSeconds + ":" + style + ">";
    }

    /**
     * Splits seconds into non-zero day, hour, minute and second parts. For example, 90061 gives
     * "1d 1h 1m 1s" and 3600 gives "1h". A value of zero or below gives "0s".
     */
    private static String humanDuration(long seconds) {
        long remaining = Math.max(0L, seconds);
        long days = remaining / 86_400L;
        remaining %= 86_400L;
        long hours = remaining / 3_600L;
        remaining %= 3_600L;
        long minutes = remaining / 60L;
        long secs = remaining % 60L;
        List<String> parts = new ArrayList<>();
        if (days > 0) parts.add(days + "d");
        if (hours > 0) parts.add(hours + "h");
        if (minutes > 0) parts.add(minutes + "m");
        if (secs > 0 || parts.isEmpty()) parts.add(secs + "s");
        return String.join(" ", parts);
    }

    /**
     * Turns underscores and dashes into spaces and capitalises only the first letter, so
     * "listing_expired" gives "Listing expired". Null or blank input gives "Unknown".
     */
    private static String titleCase(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String normalized = value.replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    private static void put(Map<String, String> values, String key, Object value) {
        values.put(key.toLowerCase(Locale.ROOT), value == null ? "" : value.toString());
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Longer text keeps max-3 characters plus "...". For example, 600 characters with max 500
     * become 497 characters and the dots. Null becomes "".
     */
    private static String clipped(String value, int max) {
        return value != null && value.length() > max ? value.substring(0, max - 3) + "..." : value == null ? "" : value;
    }

    private static String errorMessage(Throwable error) {
        return error == null ? "No response" : clipped(error.getClass().getSimpleName() + ": " + error.getMessage(), 500);
    }

    /**
     * The routing result of one rendered template. The endpoints are already validated, and the
     * retry values are already clamped when they came from _meta.
     */
    private record DispatchSettings(boolean enabled, List<String> endpoints, int maxRetries, int retryDelayMillis) {}
}
