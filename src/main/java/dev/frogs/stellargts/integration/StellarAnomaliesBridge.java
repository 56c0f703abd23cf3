/*
 * Builds display lines for a Pixelmon Pokémon's anomaly data, read from a compound tag stored
 * under a fixed key in its persistent data. listingDetails returns an empty list unless that tag
 * exists with a positive data_version. Otherwise it emits "Label=value" strings in a fixed order,
 * where status, genome and source get defaults and other blank fields are dropped. The helpers
 * normalise the text, format epoch-millisecond timestamps as ISO-8601 in UTC, and strip characters
 * that would break a single-line, pipe-separated listing text.
 */
package dev.frogs.stellargts.integration;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class StellarAnomaliesBridge {
    private static final String KEY = "stellar_anomalies";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

    private StellarAnomaliesBridge() {}

    public static List<String> listingDetails(Pokemon pokemon) {
        if (pokemon == null || !pokemon.getPersistentData().contains(KEY)) return List.of();
        CompoundTag data = pokemon.getPersistentData().getCompound(KEY);
        // A missing or zero data_version reads as 0, so a tag without a positive version adds no
        // detail lines.
        if (data.getInt("data_version") <= 0) return List.of();
        List<String> details = new ArrayList<>();
        String status = normalize(data.getString("status"));
        add(details, "Anomaly", "Yes");
        // The raw status "anomaly" shows as "Uncured"; any other status is title-cased, for
        // example "partially_cured" becomes "Partially cured", and a blank status becomes
        // "Unknown".
        add(details, "Anomaly Status", status.equals("anomaly") ? "Uncured" : title(status));
        add(details, "Anomaly Genome", fallback(data.getString("genome"), "Random at cure"));
        add(details, "Anomaly Source", fallback(data.getString("source"), "Unknown"));
        add(details, "Anomaly Origin Species", data.getString("origin_species"));
        add(details, "Anomaly Origin Form", data.getString("origin_form"));
        add(details, "Anomaly Origin Palette", data.getString("origin_palette"));
        add(details, "Anomaly Target Species", data.getString("target_species"));
        add(details, "Anomaly Target Form", data.getString("target_form"));
        add(details, "Anomaly Target Palette", data.getString("target_palette"));
        add(details, "Anomaly Outcomes", data.getString("genetic_outcomes"));
        add(details, "Anomaly Aura", data.getString("aura"));
        add(details, "Anomaly Created", time(data.getLong("created_at")));
        add(details, "Anomaly Cured", time(data.getLong("cured_at")));
        // The copy returned is unmodifiable.
        return List.copyOf(details);
    }

    private static void add(List<String> target, String key, String value) {
        // Blank values are dropped here, so absent tag strings and zero timestamps (which time
        // turns into "") produce no line at all.
        if (value != null && !value.isBlank()) target.add(key + "=" + clean(value));
    }

    private static String time(long epochMillis) {
        // Zero or negative millis mean "not set" and return an empty string, which add then skips.
        if (epochMillis <= 0) return "";
        try { return TIME.format(Instant.ofEpochMilli(epochMillis)); }
        catch (RuntimeException ignored) { return Long.toString(epochMillis); }
    }

    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String title(String value) {
        String normalized = normalize(value).replace('_', ' ');
        return normalized.isBlank() ? "Unknown" : Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Line breaks and the " | " separator are rewritten so one value can't add lines or fields to
     * a pipe-joined listing text like the one StellarTcgBridge.details builds.
     */
    private static String clean(String value) { return value.replace('\n', ' ').replace('\r', ' ').replace(" | ", " / ").trim(); }
}
