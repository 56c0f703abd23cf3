/*
 * Holds one shop's owner, display text, logo and publishing flags as public fields. Static helpers
 * serialize shops to a Gson JSON array and check text and logo input, throwing
 * IllegalArgumentException on bad values.
 */
package dev.frogs.stellargts.commerce;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Arrays;
import java.util.Objects;

/** A shop listing, logo and description. */
public final class ShopProfile {
    public String owner = "";
    public String ownerName = "";
    public String name = "";
    public String description = "";
    /** 32x32 logo as palette indices (0-f). */
    public String pixels = "0".repeat(1024);
    /**
     * Each pixel character selects one of these 16 colors by its hex digit.
     */
    public String[] colors = {"#182923", "#ECF5ED", "#7DCDA7", "#D4B4ED", "#E9C679", "#EC9A9F",
        "#8EB9DF", "#6A8D73", "#394C55", "#8D6EAC", "#A04A56", "#D78855", "#A9C867",
        "#4A8EA3", "#8E9691", "#FFFFFF"};
    public long revision;
    public boolean published = true;
    public boolean moderated;

    public static JsonArray toJsonArray(Gson gson, Iterable<ShopProfile> shops) {
        JsonArray result = new JsonArray();
        // A null shop throws NullPointerException before any array is returned.
        for (ShopProfile shop : shops) result.add(gson.toJsonTree(Objects.requireNonNull(shop), ShopProfile.class));
        return result;
    }

    public static String text(String raw, int max, boolean blank) {
        // Null becomes empty and outer whitespace is stripped first, so "  Frog  " with max 32
        // returns "Frog"; blank=true permits an empty result, and length counts UTF-16 units.
        String value = raw == null ? "" : raw.strip();
        // Rejects control characters, formatting codes and bidirectional embedding/isolate marks.
        if ((!blank && value.isEmpty()) || value.length() > max || value.codePoints().anyMatch(c ->
            Character.isISOControl(c) || c == '§' || (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069))) {
            throw new IllegalArgumentException("Invalid shop text (name 32, description 160 characters; no formatting/control codes)");
        }
        return value;
    }

    public static void validateLogo(String pixels, String[] colors) {
        // Pixels must be exactly 1024 lowercase hex digits, one per cell of 32x32, and each color
        // a #RRGGBB string.
        if (pixels == null || !pixels.matches("[0-9a-f]{1024}")
            || colors == null || colors.length != 16
            || Arrays.stream(colors).anyMatch(color -> color == null || !color.matches("#[0-9A-Fa-f]{6}"))) {
            throw new IllegalArgumentException("Logo must be a 32x32 image using exactly 16 RGB colors");
        }
    }
}
