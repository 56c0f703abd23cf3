/*
 * Reaches two optional plugin APIs, one for auras and one for crate credits, only through
 * reflection, so the shop runs without them and an absent API surfaces as an exception where it is
 * used. catalogue lists what those APIs offer as JSON entries with kind, id and name, and
 * available checks a product against that list. aura and credit perform grants.
 * insufficientCredits recognises the crate API's shortage error anywhere in a failure chain.
 */
package dev.frogs.stellargts.servershop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class ShopIntegrations {
    /**
     * A failed class lookup becomes an IllegalArgumentException with a readable message.
     */
    private static Class<?> aura() {
        try { return Class.forName("dev.frogs.stellaraura.api.StellarAuraApi"); }
        catch (Exception e) { throw new IllegalArgumentException("StellarAura is not installed"); }
    }
    private static Class<?> crates() {
        try { return Class.forName("dev.frogs.stellarcrates.api.StellarCratesApi"); }
        catch (Exception e) { throw new IllegalArgumentException("StellarCrates is not installed"); }
    }
    public static JsonArray catalogue() {
        JsonArray out = new JsonArray();
        try {
            // Each source has its own try block, so a missing or failing API drops only its own
            // entries. Aura entries added before a failure stay in the result.
            for (Object d : (List<?>) aura().getMethod("getPrizeAuraDefinitions").invoke(null)) {
                JsonObject o = new JsonObject(); o.addProperty("kind", "AURA");
                o.addProperty("id", String.valueOf(call(d, "id")));
                o.addProperty("name", String.valueOf(call(d, "displayName"))); out.add(o);
            }
            JsonObject r = new JsonObject(); r.addProperty("kind", "AURA");
            // The remover token entry is added only when the aura definitions were listed without
            // error.
            r.addProperty("id", "@remover"); r.addProperty("name", "Aura remover token"); out.add(r);
        } catch (Exception ignored) {}
        try {
            Object c = crates().getMethod("catalog").invoke(null);
            // Credits are gathered in an insertion-ordered map first, so a failure partway through
            // adds no crate entries and a repeated ID collapses to one entry. The universal credit
            // is always listed first.
            LinkedHashMap<String, String> ids = new LinkedHashMap<>();
            ids.put("stellar_crates:stellar_credit", "Universal crate credit");
            for (Object o : ((Map<?, ?>) call(c, "crates")).values()) {
                // A crate is listed only when its enabled accessor returns Boolean.TRUE.
                if (!Boolean.TRUE.equals(call(o, "enabled"))) continue;
                ids.put(String.valueOf(call(o, "id")), call(o, "title") + " credit");
                String shared = String.valueOf(call(o, "creditId"));
                // A shared credit ID uses its own ID as its name and never replaces an entry that
                // is already present.
                if (!shared.isBlank()) ids.putIfAbsent(shared, shared);
            }
            for (var e : ids.entrySet()) { JsonObject o = new JsonObject();
                o.addProperty("kind", "CRATE_CREDIT"); o.addProperty("id", e.getKey());
                o.addProperty("name", e.getValue()); out.add(o); }
        } catch (Exception ignored) {}
        return out;
    }
    public static boolean available(ShopLedger.Product p) {
        // Products of other kinds are always available. For the two plugin kinds, the whole
        // catalogue is rebuilt by reflection on every call and searched for a matching kind and
        // reference.
        if (!p.kind.equals("AURA") && !p.kind.equals("CRATE_CREDIT")) return true;
        for (JsonElement element : catalogue()) { JsonObject o = element.getAsJsonObject();
            if (o.get("kind").getAsString().equals(p.kind) && o.get("id").getAsString().equals(p.reference)) return true; }
        return false;
    }
    public static void aura(ServerPlayer player, String reference, int quantity) throws Exception {
        // getFreeSlot returns a negative index when the inventory is full. A full inventory, or
        // any quantity other than 1, is refused before anything is granted.
        if (quantity != 1 || player.getInventory().getFreeSlot() < 0)
            throw new IllegalArgumentException("Aura purchases require one empty inventory slot and quantity 1");
        Object r = reference.equals("@remover")
                ? aura().getMethod("grantRemoverToken", ServerPlayer.class, int.class, String.class)
                .invoke(null, player, 1, "StellarGTS server shop")
                : aura().getMethod("grantAuraToken", ServerPlayer.class, String.class, int.class, String.class)
                .invoke(null, player, reference, 1, "StellarGTS server shop");
        // The result is read through its success and message accessors, and any success value
        // other than Boolean.TRUE throws with the API's message.
        if (!Boolean.TRUE.equals(call(r, "success"))) throw new IllegalArgumentException(String.valueOf(call(r, "message")));
    }
    @SuppressWarnings("unchecked")
    public static CompletableFuture<Long> credit(UUID player, String currency, long amount, boolean grant, String id) {
        // grant true calls the API's grant method and false calls revoke. Reflection failures,
        // including an exception thrown inside the invoked method, come back as a failed future
        // instead of being thrown.
        try { return (CompletableFuture<Long>) crates().getMethod(grant ? "grant" : "revoke", UUID.class,
                String.class, long.class, String.class, String.class, String.class)
                .invoke(null, player, currency, amount, "StellarGTS", "Server shop order", id); }
        catch (Exception e) { return CompletableFuture.failedFuture(e); }
    }
    private static Object call(Object o, String method) throws Exception {
        // Finds only public no-argument methods, looked up on the object's runtime class.
        return o.getClass().getMethod(method).invoke(o);
    }
    public static boolean insufficientCredits(Throwable error) {
        // Class names are compared as strings, so no compile-time dependency is needed. Walking
        // the causes finds the error even when it is wrapped, for example inside a
        // CompletionException from the credit future.
        for (Throwable e = error; e != null; e = e.getCause())
            if (e.getClass().getName().equals("dev.frogs.stellarcrates.storage.JdbcCrateRepository$InsufficientCreditsException"))
                return true;
        return false;
    }
}
