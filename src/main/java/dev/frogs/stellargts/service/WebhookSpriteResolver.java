/*
 * Picks an image URL for a trade listing's webhook message by building a ranked list of candidate
 * URLs and returning the first usable one, or else a fallback. Candidates come from overrides read
 * from a JSON file once in the constructor, then from configured provider templates, then from
 * default artwork, each expanded with the listing's placeholders through WebhookTemplateEngine.
 * When validation is on, candidates are probed one after another with HEAD requests. Each outcome
 * is cached per URL in a concurrent map shared across calls until it expires. Every result carries
 * a source label and whether it matches the listing's form and palette exactly.
 */
package dev.frogs.stellargts.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

final class WebhookSpriteResolver {
    private static final Gson GSON = new Gson();

    private final Path overridesFile;
    private final GtsServerConfig config;
    private final HttpClient client;
    /**
     * Keyed by normalized pattern and filled only by loadOverrides from the constructor, so
     * changes to the file take effect only in a new instance.
     */
    private final Map<String, String> pokemonOverrides = new LinkedHashMap<>();
    private final Map<String, String> itemOverrides = new LinkedHashMap<>();
    /**
     * Keyed by the expanded URL; a stale entry is overwritten by the next probe rather than
     * evicted.
     */
    private final Map<String, CachedValidation> validationCache = new ConcurrentHashMap<>();

    WebhookSpriteResolver(Path overridesFile, GtsServerConfig config, HttpClient client) {
        this.overridesFile = overridesFile;
        this.config = config;
        this.client = client;
        loadOverrides();
    }

    /**
     * Candidate order is priority order: for Pokémon the override, the providers, the shiny
     * default and then the default artwork; for items the override and then the providers.
     */
    CompletableFuture<SpriteResult> resolve(TradeListing listing, Map<String, String> placeholders) {
        if (!config.webhookSpritesEnabled) return CompletableFuture.completedFuture(SpriteResult.empty());
        List<Candidate> candidates = new ArrayList<>();
        String fallback = "";
        if (listing.pokemon()) {
            // Four pipe-separated parts, e.g. species " Pikachu " with a blank form and palette,
            // not shiny, gives "pikachu|||normal", which the pattern "pikachu|*|*|*" matches.
            String key = String.join("|",
                    normalized(placeholders.get("species")),
                    normalized(placeholders.get("form_name")),
                    normalized(placeholders.get("palette_name")),
                    truthy(placeholders.get("shiny")) ? "shiny" : "normal");
            // An override counts as exact only when no part of its pattern is a wildcard.
            bestOverride(pokemonOverrides, key).ifPresent(entry -> candidates.add(new Candidate(
                    expand(entry.getValue(), placeholders), "override:" + entry.getKey(), !entry.getKey().contains("*"))));
            for (String provider : config.webhookPokemonSpriteProviders) {
                // A provider is exact only if it can show both the form and the palette, either
                // because the listing uses the default one or because its template contains the
                // matching slug placeholder.
                boolean formAware = truthy(placeholders.get("default_form"))
                        || provider.contains("%form_slug%")
                        || provider.contains("%species_form_slug%")
                        || provider.contains("%species_form_palette_slug%");
                boolean paletteAware = truthy(placeholders.get("default_palette"))
                        || provider.contains("%palette_slug%")
                        || provider.contains("%species_form_palette_slug%");
                String url = expand(provider, placeholders);
                boolean exact = formAware && paletteAware;
                candidates.add(new Candidate(url, "pokemon-provider", exact));
            }
            // For shiny listings the default template is tried first as shiny artwork, and the
            // fallback is rendered with pokeapi_shiny_path blanked so it resolves to normal
            // artwork.
            if (truthy(placeholders.get("shiny"))) {
                candidates.add(new Candidate(expand(config.webhookPokemonDefaultSprite, placeholders),
                        "default-shiny-artwork",
                        truthy(placeholders.get("default_form")) && truthy(placeholders.get("default_palette"))));
                Map<String, String> normal = new LinkedHashMap<>(placeholders);
                normal.put("pokeapi_shiny_path", "");
                fallback = expand(config.webhookPokemonDefaultSprite, normal);
            } else {
                fallback = expand(config.webhookPokemonDefaultSprite, placeholders);
            }
            // When a fallback sprite is configured, the default artwork becomes the last candidate
            // and the configured sprite becomes the fallback.
            if (!config.webhookPokemonFallbackSprite.isBlank()) {
                candidates.add(new Candidate(fallback, "default-artwork", false));
                fallback = expand(config.webhookPokemonFallbackSprite, placeholders);
            }
        } else {
            String itemId = normalized(placeholders.get("item_id"));
            bestOverride(itemOverrides, itemId).ifPresent(entry -> candidates.add(new Candidate(
                    expand(entry.getValue(), placeholders), "override:" + entry.getKey(), true)));
            for (String provider : config.webhookItemSpriteProviders) {
                candidates.add(new Candidate(expand(provider, placeholders), "item-provider", true));
            }
            fallback = expand(config.webhookItemFallbackSprite, placeholders);
        }

        Set<String> seen = new LinkedHashSet<>();
        // seen.add returns false for a URL already kept, so only the first occurrence of each URL
        // stays, in priority order.
        candidates.removeIf(candidate -> candidate.url().isBlank() || !seen.add(candidate.url()));
        if (!config.webhookValidateSpriteUrls) {
            // Without validation the first candidate is returned without any request being made.
            return CompletableFuture.completedFuture(candidates.isEmpty() ? fallback(fallback) : result(candidates.getFirst()));
        }
        return firstReachable(candidates, 0, fallback);
    }

    /**
     * Probes recursively and only after the previous candidate reports unreachable, so at most one
     * request per call is in flight and earlier candidates win.
     */
    private CompletableFuture<SpriteResult> firstReachable(List<Candidate> candidates, int index, String fallback) {
        if (index >= candidates.size()) return CompletableFuture.completedFuture(fallback(fallback));
        Candidate candidate = candidates.get(index);
        return isReachable(candidate.url()).thenCompose(reachable -> reachable
                ? CompletableFuture.completedFuture(result(candidate))
                : firstReachable(candidates, index + 1, fallback));
    }

    /**
     * Status codes 200 to 399 count as reachable, while a send error or timeout counts as
     * unreachable; both outcomes are cached for webhookSpriteCacheMinutes.
     */
    private CompletableFuture<Boolean> isReachable(String url) {
        CachedValidation cached = validationCache.get(url);
        if (cached != null && cached.expiresAt().isAfter(Instant.now())) {
            return CompletableFuture.completedFuture(cached.reachable());
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(validatedUri(url))
                    .timeout(Duration.ofSeconds(config.webhookSpriteTimeoutSeconds))
                    .header("User-Agent", "StellarGTS/1.0 sprite-check")
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
            // handle runs on success and failure alike, so a failed send becomes false instead of
            // an exceptionally completed future.
            return client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).handle((response, error) -> {
                boolean reachable = error == null && response.statusCode() >= 200 && response.statusCode() < 400;
                validationCache.put(url, new CachedValidation(reachable,
                        Instant.now().plusSeconds(config.webhookSpriteCacheMinutes * 60L)));
                return reachable;
            });
        } catch (Exception exception) {
            validationCache.put(url, new CachedValidation(false,
                    Instant.now().plusSeconds(config.webhookSpriteCacheMinutes * 60L)));
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * A missing file leaves both maps empty; read or parse errors are logged rather than thrown,
     * so construction still succeeds.
     */
    private void loadOverrides() {
        pokemonOverrides.clear();
        itemOverrides.clear();
        if (Files.notExists(overridesFile)) return;
        try (Reader reader = Files.newBufferedReader(overridesFile, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            copyStringMap(root, "pokemon", pokemonOverrides);
            copyStringMap(root, "items", itemOverrides);
        } catch (Exception exception) {
            StellarGTS.LOGGER.warn("Unable to load webhook sprite overrides from {}", overridesFile, exception);
        }
    }

    private static void copyStringMap(JsonObject root, String key, Map<String, String> output) {
        // root is null when the file is empty, because Gson returns null for empty input.
        if (root == null || !root.has(key) || !root.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(key).entrySet()) {
            // Keys are normalized the same way as lookup keys, so case and surrounding spaces in
            // the file don't matter; objects, arrays and nulls are skipped, while numbers and
            // booleans become text.
            if (entry.getValue().isJsonPrimitive()) output.put(normalized(entry.getKey()), entry.getValue().getAsString().trim());
        }
    }

    /**
     * The match with the most literal parts wins, and on a tie Stream.max keeps the earlier entry,
     * so file order decides.
     */
    private static Optional<Map.Entry<String, String>> bestOverride(Map<String, String> overrides, String key) {
        return overrides.entrySet().stream()
                .filter(entry -> wildcardMatches(entry.getKey(), key))
                .max(Comparator.comparingInt(entry -> specificity(entry.getKey())));
    }

    /**
     * A lone "*" matches any key, item ids included; otherwise the part counts must be equal and
     * each part must be "*" or equal, e.g. "pikachu|*|*|shiny" matches "pikachu|alola||shiny".
     */
    private static boolean wildcardMatches(String pattern, String value) {
        String[] expected = pattern.split("\\|", -1);
        String[] actual = value.split("\\|", -1);
        if (expected.length != actual.length && !pattern.equals("*")) return false;
        if (pattern.equals("*")) return true;
        for (int i = 0; i < expected.length; i++) {
            if (!expected[i].equals("*") && !expected[i].equals(actual[i])) return false;
        }
        return true;
    }

    /**
     * E.g. "pikachu|*|*|shiny" scores 2, and a lone "*" scores 0, so it wins only when nothing
     * else matches.
     */
    private static int specificity(String pattern) {
        int score = 0;
        for (String part : pattern.split("\\|", -1)) if (!part.equals("*")) score++;
        return score;
    }

    private static String expand(String template, Map<String, String> placeholders) {
        if (template == null || template.isBlank()) return "";
        // Unresolved placeholders are cleared, so a URL never keeps a literal %name% token.
        return WebhookTemplateEngine.render(template, placeholders, true).trim();
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string, and isReachable catches
     * it just like the scheme check.
     */
    private static URI validatedUri(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
            throw new IllegalArgumentException("Sprite URL must use HTTP or HTTPS");
        }
        return uri;
    }

    private static String normalized(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    private static boolean truthy(String value) {
        String normalized = normalized(value);
        // "shiny" counts as true, so the shiny placeholder may hold either a flag or that word.
        return normalized.equals("yes") || normalized.equals("true") || normalized.equals("1") || normalized.equals("shiny");
    }
    private static SpriteResult result(Candidate candidate) { return new SpriteResult(candidate.url(), candidate.source(), candidate.exact()); }
    /**
     * A blank fallback yields the empty result with source "none".
     */
    private static SpriteResult fallback(String url) { return url == null || url.isBlank() ? SpriteResult.empty() : new SpriteResult(url, "fallback", false); }

    record SpriteResult(String url, String source, boolean exact) {
        static SpriteResult empty() { return new SpriteResult("", "none", false); }
    }

    private record Candidate(String url, String source, boolean exact) {}
    private record CachedValidation(boolean reachable, Instant expiresAt) {}
}
