/*
 * Text helpers for webhook payloads: parsing "key=value | key=value" detail strings, filling
 * %name% placeholders, building keys and slugs, escaping Markdown and JSON, and trimming a Discord
 * payload to its size limits. Every method is static and keeps no state. Placeholder values are
 * JSON-escaped by default so that they can be spliced into JSON string literals, while a raw:
 * prefix inserts a value unchanged.
 */
package dev.frogs.stellargts.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebhookTemplateEngine {
    private static final Gson GSON = new Gson();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_.:-]+)%");
    private static final Pattern DETAIL_SEPARATOR = Pattern.compile("\\s+\\|\\s+");

    private WebhookTemplateEngine() {
    }

    /**
     * Splits only on a pipe with whitespace on both sides, so "a|b" stays inside one value; parts
     * without '=' or starting with '=' are dropped, and a later duplicate key overwrites an
     * earlier one. E.g. "Nature = Adamant | Ability=Levitate" gives Nature→Adamant and
     * Ability→Levitate.
     */
    static Map<String, String> parseDetails(String details) {
        Map<String, String> values = new LinkedHashMap<>();
        if (details == null || details.isBlank()) return values;
        for (String part : DETAIL_SEPARATOR.split(details)) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                String key = part.substring(0, equals).trim();
                String value = part.substring(equals + 1).trim();
                if (!key.isBlank()) values.put(key, value);
            }
        }
        return values;
    }

    static String render(String template, Map<String, String> placeholders, boolean clearUnresolved) {
        // Keys are lowercased so matching ignores case; keys that differ only in case collapse,
        // and the last one wins.
        Map<String, String> lookup = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            lookup.put(entry.getKey().toLowerCase(Locale.ROOT), nullToEmpty(entry.getValue()));
        }

        Matcher matcher = PLACEHOLDER.matcher(template == null ? "" : template);
        StringBuilder rendered = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group(1);
            // E.g. "%raw:Species%" looks up "species" and inserts the value as is, while
            // "%species%" JSON-escapes it, so a quote becomes \".
            boolean raw = token.regionMatches(true, 0, "raw:", 0, 4);
            String key = raw ? token.substring(4) : token;
            String value = lookup.get(key.toLowerCase(Locale.ROOT));
            String replacement;
            // With clearUnresolved false the token stays in the text verbatim, so a later render
            // can still fill it.
            if (value == null) replacement = clearUnresolved ? "" : matcher.group();
            else replacement = raw ? value : jsonEscape(value);
            // quoteReplacement keeps '$' and '\' in values from being read as group references.
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(rendered);
        return rendered.toString();
    }

    /**
     * Each run of characters that are not letters or digits becomes one underscore, and leading or
     * trailing runs are dropped; e.g. "Mr. Mime" → "mr_mime" and "!!!" → "unknown".
     */
    static String placeholderKey(String value) {
        if (value == null || value.isBlank()) return "unknown";
        StringBuilder result = new StringBuilder();
        boolean separator = false;
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                if (separator && !result.isEmpty()) result.append('_');
                result.append(c);
                separator = false;
            } else {
                separator = true;
            }
        }
        return result.isEmpty() ? "unknown" : result.toString();
    }

    static String slug(String value) {
        // E.g. "Mr. Mime" → "mr-mime", and blank input → "unknown".
        return placeholderKey(value).replace('_', '-');
    }

    static String markdownEscape(String value) {
        if (value == null) return "";
        // Backslashes are escaped first so that the backslashes added by later replacements aren't
        // doubled.
        return value
                .replace("\\", "\\\\")
                .replace("*", "\\*")
                .replace("_", "\\_")
                .replace("~", "\\~")
                .replace("`", "\\`")
                .replace("|", "\\|")
                .replace(">", "\\>");
    }

    static String detailsAsLines(Map<String, String> details) {
        List<String> lines = new ArrayList<>();
        details.forEach((key, value) -> lines.add("**" + markdownEscape(key) + ":** " + markdownEscape(value)));
        return String.join("\n", lines);
    }

    static String detailsAsJson(Map<String, String> details) {
        return GSON.toJson(details);
    }

    /**
     * Caps content at 2000 chars, embeds at 10 and fields per embed at 25. Embed text is capped
     * per field and also against one 6000-char budget, spent across embeds in the order title,
     * description, author name, fields, footer, so later text is cut or emptied once the budget
     * runs out.
     */
    static void enforceDiscordLimits(JsonObject payload) {
        truncateProperty(payload, "content", 2000);
        JsonArray embeds = array(payload, "embeds");
        if (embeds == null) return;
        while (embeds.size() > 10) embeds.remove(embeds.size() - 1);
        int remaining = 6000;
        for (JsonElement element : embeds) {
            if (!(element instanceof JsonObject embed)) continue;
            remaining = truncateBudgeted(embed, "title", 256, remaining);
            remaining = truncateBudgeted(embed, "description", 4096, remaining);
            JsonObject author = object(embed, "author");
            if (author != null) remaining = truncateBudgeted(author, "name", 256, remaining);
            JsonArray fields = array(embed, "fields");
            if (fields != null) {
                while (fields.size() > 25) fields.remove(fields.size() - 1);
                for (JsonElement fieldElement : fields) {
                    if (fieldElement instanceof JsonObject field) {
                        remaining = truncateBudgeted(field, "name", 256, remaining);
                        remaining = truncateBudgeted(field, "value", 1024, remaining);
                    }
                }
            }
            JsonObject footer = object(embed, "footer");
            if (footer != null) remaining = truncateBudgeted(footer, "text", 2048, remaining);
        }
    }

    private static int truncateBudgeted(JsonObject object, String key, int fieldLimit, int remaining) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) return remaining;
        String original = object.get(key).getAsString().trim();
        // All embed text shares one budget; each value gets at most what is still left.
        int limit = Math.max(0, Math.min(fieldLimit, remaining));
        String value = truncate(original, limit);
        object.addProperty(key, value);
        // Charges the truncated length including the ellipsis; e.g. with 100 remaining, a 300-char
        // description becomes 97 chars plus "..." and leaves 0.
        return Math.max(0, remaining - value.length());
    }

    private static void truncateProperty(JsonObject object, String key, int limit) {
        if (object.has(key) && object.get(key).isJsonPrimitive()) {
            object.addProperty(key, truncate(object.get(key).getAsString(), limit));
        }
    }

    private static String truncate(String value, int max) {
        if (value == null || value.length() <= max) return nullToEmpty(value);
        // A limit of 3 or less cuts without an ellipsis, since "..." alone would fill or exceed
        // the room; a limit of 0 gives "".
        if (max <= 3) return value.substring(0, Math.max(0, max));
        return value.substring(0, max - 3) + "...";
    }

    private static String jsonEscape(String value) {
        String json = GSON.toJson(nullToEmpty(value));
        return json.substring(1, json.length() - 1);
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : null;
    }

    private static JsonObject object(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
