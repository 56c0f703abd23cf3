package dev.frogs.stellargts.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.admin.AdminFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player listing allowances in listing-limits.json: a bonus on top of the server default, or
 * a personal cap (limit) that replaces it. Lowering an allowance never removes listings.
 */
public final class ListingLimitStore {
    public record Allowance(String name, int bonus, Integer limit) {}
    public record Change(Allowance before, Allowance after) {}
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final int MAX = 1_000_000;
    private final Path file;
    private final Map<UUID, Allowance> players = new LinkedHashMap<>();

    /**
     * A missing file means no allowances; an unreadable one throws rather than resetting them.
     */
    public ListingLimitStore(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) for (var e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("players").entrySet()) {
                JsonObject a = e.getValue().getAsJsonObject();
                Integer limit = a.has("limit") ? a.get("limit").getAsInt() : null;
                int bonus = a.get("bonus").getAsInt();
                if (bonus < 0 || bonus > MAX || limit != null && (limit < 0 || limit > MAX)) throw new IllegalStateException("Invalid allowance for " + e.getKey());
                players.put(UUID.fromString(e.getKey()), new Allowance(a.get("name").getAsString(), bonus, limit));
            }
        } catch (Exception e) { throw new IllegalStateException("Cannot load listing allowances; refusing to reset them", e); }
    }

    /**
     * Disabled or no allowance gives the server default; a cap wins over the bonus.
     */
    public synchronized int limit(UUID seller, int serverDefault, boolean enabled) {
        Allowance a = enabled ? players.get(seller) : null;
        if (a == null) return serverDefault;
        return a.limit() != null ? a.limit() : (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) serverDefault + a.bonus()));
    }

    public synchronized Map<UUID, Allowance> players() { return Map.copyOf(players); }

    /** Null when the player has no allowance. */
    public synchronized Allowance allowance(UUID id) { return players.get(id); }

    /**
     * set gives a personal cap; add and remove move the cap when one is set, otherwise the bonus,
     * kept within 0 to 1,000,000; reset deletes the entry. Saved before it returns.
     */
    public synchronized Change change(UUID id, String name, String action, int slots) {
        Allowance before = players.get(id);
        Allowance after = switch (action) {
            case "set" -> new Allowance(name, 0, clamp(slots));
            case "add", "remove" -> {
                int delta = action.equals("add") ? slots : -slots;
                yield before != null && before.limit() != null ? new Allowance(name, before.bonus(), clamp((long) before.limit() + delta))
                        : new Allowance(name, clamp((before == null ? 0L : before.bonus()) + delta), null);
            }
            case "reset" -> null;
            default -> throw new IllegalArgumentException("Unknown allowance action: " + action);
        };
        if (after == null) players.remove(id); else players.put(id, after);
        try { save(); }
        catch (RuntimeException e) { if (before == null) players.remove(id); else players.put(id, before); throw e; }
        return new Change(before, after);
    }

    private static int clamp(long value) { return (int) Math.max(0, Math.min(MAX, value)); }

    private void save() {
        JsonObject all = new JsonObject();
        players.forEach((id, a) -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", a.name());
            o.addProperty("bonus", a.bonus());
            if (a.limit() != null) o.addProperty("limit", a.limit());
            all.add(id.toString(), o);
        });
        JsonObject doc = new JsonObject();
        doc.addProperty("schema", 1);
        doc.add("players", all);
        AdminFiles.atomic(file, GSON.toJson(doc));
    }
}
