// Stand-in for the StellarTCG market API reached by reflection: not part of the mod.
package dev.frogs.stellartcg.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Collectibles are items whose custom data holds {@code tcg_ticket} (one printed card) or {@code tcg_visual_alias}.
 * Kept in memory: reservations by reference, each player's vault, and the sales reported to the price history.
 */
public final class TCGMarketApi {
    public record Reservation(UUID seller, ItemStack stack) {}

    private static final Map<String, Reservation> RESERVED = new LinkedHashMap<>();
    private static final Map<UUID, List<ItemStack>> VAULTS = new HashMap<>();
    private static final Map<String, JsonObject> SALES = new LinkedHashMap<>();

    private TCGMarketApi() {}

    /** Stub-only: a fresh printed card (the console host's {@code card <player> <set> <rarity> <printing> <name>}). */
    public static ItemStack card(String set, String rarity, String printing, String name) {
        CompoundTag tag = new CompoundTag();
        tag.putString("tcg_ticket", UUID.randomUUID().toString());
        tag.putString("tcg_card", name); tag.putString("tcg_set", set);
        tag.putString("tcg_rarity", rarity); tag.putString("tcg_printing", printing);
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /** Stub-only: the reservations now held, by reference. */
    public static synchronized Map<String, Reservation> reserved() { return new LinkedHashMap<>(RESERVED); }

    /** Stub-only: a player's TCG vault. */
    public static synchronized List<ItemStack> vault(UUID player) { return List.copyOf(VAULTS.getOrDefault(player, List.of())); }

    public static boolean available() { return true; }

    public static CompletableFuture<Boolean> reserve(String reference, UUID seller, ItemStack stack) {
        return run(() -> {
            if (tag(stack) == null) throw new IllegalArgumentException("Not a collectible");
            String ticket = tag(stack).getString("tcg_ticket");
            for (var e : RESERVED.entrySet())
                if (!ticket.isEmpty() && !e.getKey().equals(reference) && ticket.equals(tag(e.getValue().stack()).getString("tcg_ticket")))
                    throw new IllegalStateException("Collectible " + ticket + " is already reserved by " + e.getKey());
            RESERVED.put(reference, new Reservation(seller, stack.copy()));
            return true;
        });
    }

    public static CompletableFuture<Boolean> release(String reference) { return run(() -> { RESERVED.remove(reference); return true; }); }

    /** No player on the console host asks for purchases to go to the vault, so they reach the inventory. */
    public static CompletableFuture<Boolean> vaultPreferred(UUID buyer, ItemStack stack) { return CompletableFuture.completedFuture(false); }

    public static CompletableFuture<Boolean> deliverVault(String reference, UUID buyer, ItemStack stack) { return CompletableFuture.completedFuture(false); }

    /** Records a completed sale once per source and id. */
    public static CompletableFuture<Boolean> sale(String payloadJson) {
        return run(() -> {
            JsonObject sale = JsonParser.parseString(payloadJson).getAsJsonObject();
            sale.getAsJsonObject("asset").get("name").getAsString();
            if (sale.get("quantity").getAsInt() < 1) throw new IllegalArgumentException("Sale without quantity");
            SALES.putIfAbsent(sale.get("source").getAsString() + "/" + sale.get("id").getAsString(), sale);
            return true;
        });
    }

    public static String describe(ItemStack stack) {
        CompoundTag t = tag(stack);
        if (t == null) return "";
        JsonObject out = new JsonObject(), asset = new JsonObject();
        asset.addProperty("name", t.contains("tcg_card") ? t.getString("tcg_card") : t.getString("tcg_visual_alias"));
        asset.addProperty("kind", t.contains("tcg_ticket") ? "card" : "visual");
        asset.addProperty("set", t.getString("tcg_set"));
        asset.addProperty("printing", t.getString("tcg_printing"));
        out.add("asset", asset);
        out.addProperty("charts_enabled", true);
        out.addProperty("inspection_enabled", t.contains("tcg_ticket"));
        out.addProperty("set_name", t.getString("tcg_set"));
        out.addProperty("rarity_name", t.getString("tcg_rarity"));
        out.addProperty("label", t.getString("tcg_printing"));
        if (t.contains("tcg_ticket")) out.addProperty("display_number", t.getString("tcg_ticket"));
        return out.toString();
    }

    public static String guide(String describeJson, String currency) {
        JsonObject asset = JsonParser.parseString(describeJson).getAsJsonObject().getAsJsonObject("asset");
        return summary(history(asset.get("name").getAsString(), asset.get("printing").getAsString(), currency));
    }

    public static void open(ServerPlayer player, ItemStack stack, boolean chart) {
        JsonObject d = JsonParser.parseString(describe(stack)).getAsJsonObject();
        String name = d.getAsJsonObject("asset").get("name").getAsString();
        player.sendSystemMessage(Component.literal("TCG " + name + " | " + d.get("set_name").getAsString() + " | "
                + d.get("rarity_name").getAsString() + " | " + d.get("label").getAsString()));
        if (chart) for (JsonObject s : history(name, d.get("label").getAsString(), null))
            player.sendSystemMessage(Component.literal("  " + unit(s) + " " + s.get("currency").getAsString()));
    }

    public static void prices(ServerPlayer player) {
        Map<String, List<JsonObject>> groups = new TreeMap<>();
        synchronized (TCGMarketApi.class) {
            for (JsonObject s : SALES.values())
                groups.computeIfAbsent(s.getAsJsonObject("asset").get("name").getAsString() + " (" + s.get("currency").getAsString() + ")",
                        k -> new ArrayList<>()).add(s);
        }
        player.sendSystemMessage(Component.literal(groups.isEmpty() ? "TCG prices: no completed sales" : "TCG prices:"));
        groups.forEach((k, v) -> player.sendSystemMessage(Component.literal("  " + k + ": " + summary(v))));
    }

    /** Releases this source's reservations whose listing is no longer active; answers how many. */
    public static CompletableFuture<Integer> reconcile(String source, List<?> activeListingIds) {
        return run(() -> {
            int before = RESERVED.size();
            RESERVED.keySet().removeIf(r -> r.startsWith(source + "/") && !activeListingIds.contains(r.substring(source.length() + 1)));
            return before - RESERVED.size();
        });
    }

    /** Moves a still-reserved collectible to its seller's vault; answers the count returned. */
    public static CompletableFuture<Integer> returnToSeller(String reference) {
        return run(() -> {
            Reservation r = RESERVED.remove(reference);
            if (r == null) return 0;
            VAULTS.computeIfAbsent(r.seller(), k -> new ArrayList<>()).add(r.stack());
            return r.stack().getCount();
        });
    }

    public static CompletableFuture<String> inlineChart(ServerPlayer player, ItemStack stack, String printing, String currency) {
        return run(() -> {
            JsonObject asset = JsonParser.parseString(describe(stack)).getAsJsonObject().getAsJsonObject("asset");
            String name = asset.get("name").getAsString(), label = printing.isBlank() ? asset.get("printing").getAsString() : printing;
            JsonObject out = new JsonObject();
            out.addProperty("asset", name); out.addProperty("printing", label); out.addProperty("currency", currency);
            JsonArray points = new JsonArray();
            for (JsonObject s : history(name, label, currency)) {
                JsonObject p = new JsonObject();
                p.addProperty("at", s.get("occurred").getAsLong()); p.addProperty("unit", unit(s)); points.add(p);
            }
            out.add("points", points);
            out.addProperty("guide", summary(history(name, label, currency)));
            return out.toString();
        });
    }

    private static synchronized List<JsonObject> history(String name, String printing, String currency) {
        return SALES.values().stream().filter(s -> s.getAsJsonObject("asset").get("name").getAsString().equals(name)
                && printing.equals(s.getAsJsonObject("asset").get("printing").getAsString())
                && (currency == null || s.get("currency").getAsString().equals(currency))).toList();
    }

    private static double unit(JsonObject sale) { return sale.get("total").getAsLong() / 100.0 / sale.get("quantity").getAsInt(); }

    private static String summary(List<JsonObject> sales) {
        if (sales.isEmpty()) return "No completed sales yet";
        double sum = 0;
        for (JsonObject s : sales) sum += unit(s);
        return String.format(Locale.ROOT, "%d sales, last %.2f, average %.2f", sales.size(), unit(sales.getLast()), sum / sales.size());
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag t = data == null ? null : data.copyTag();
        return t != null && (t.contains("tcg_ticket") || t.contains("tcg_visual_alias")) ? t : null;
    }

    private static <T> CompletableFuture<T> run(Supplier<T> work) {
        synchronized (TCGMarketApi.class) {
            try { return CompletableFuture.completedFuture(work.get()); }
            catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
        }
    }
}
