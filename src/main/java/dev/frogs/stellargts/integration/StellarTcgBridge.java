/*
 * Connects GTS listings to a separately loaded StellarTCG market API, reached only through
 * reflection, for trading-card collectibles. Listing creation reserves the item with the TCG side;
 * a sale writes a JSON event to a local SQLite journal (prepare), its phase is then updated, and
 * CONFIRMED entries are sent by tick and marked ACKED when the TCG future completes. Static state
 * is shared by all methods: the cached API class, the lazily opened journal, the set of entry ids
 * currently being dispatched, and a flag set once startup reconciliation has succeeded. close
 * resets all of it, so the next tick opens the journal again and reconciles again.
 */
package dev.frogs.stellargts.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.commerce.AuctionRecord;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.storage.ItemStackJson;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class StellarTcgBridge {
    /**
     * Holds the reflected API class once call has loaded it; vaultCall uses it directly and
     * depends on available() having loaded it first.
     */
    private static Class<?> api;
    private static TcgSaleJournal journal;
    /**
     * Entry ids whose dispatch future has not yet completed, so repeated ticks don't send the same
     * event twice at once.
     */
    private static final Set<String> inFlight = new HashSet<>();
    /**
     * Set only after a reconcile call succeeds, so a failed startup reconciliation is retried on
     * the next tick.
     */
    private static boolean reconciled;

    private StellarTcgBridge() {
    }

    // Invokes a static method of the StellarTCG market API by reflection.
    private static Object call(String method, Class<?>[] types, Object... values) {
        try {
            if (api == null) api = Class.forName("dev.frogs.stellartcg.api.TCGMarketApi");
            return api.getMethod(method, types).invoke(null, values);
        } catch (InvocationTargetException e) {
            // Errors thrown inside the TCG method are rethrown with their own message, so it can
            // reach the player.
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("StellarTCG integration is unavailable; update the TCG server mod", e);
        }
    }

    public static boolean available() {
        try {
            // Any failure, including a missing TCG mod, counts as not available.
            return Boolean.TRUE.equals(call("available", new Class[0]));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean collectible(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        CompoundTag tag = data.copyTag();
        return tag.contains("tcg_ticket") || tag.contains("tcg_visual_alias");
    }

    public static String source() {
        return "gts/" + GtsServices.instanceId();
    }

    public static String reference(String id) {
        return source() + "/" + id;
    }

    private static TcgSaleJournal journal() {
        if (journal == null) {
            try {
                // The journal file lives in the GTS config root and is opened on first use only.
                journal = new TcgSaleJournal(GtsConfigManager.root().resolve("tcg-sales.sqlite"));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot open TCG sale journal", e);
            }
        }
        return journal;
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Object value) {
        try {
            // Blocks the calling thread for at most 8 seconds; a timeout, a failure or a cast
            // error is wrapped in the same message.
            return ((CompletableFuture<T>) value).get(8, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("TCG item validation could not complete; your collectible was preserved", e);
        }
    }

    public static void reserve(ServerPlayer seller, TradeListing listing) {
        if (collectible(listing.stack())) {
            // Opening the journal first means that if it can't be opened, the call fails before
            // any reservation is made on the TCG side.
            journal();
            await(call("reserve", new Class[]{String.class, UUID.class, ItemStack.class}, reference(listing.id()),
                    listing.sellerId(), listing.stack()));
        }
    }

    private static boolean vaultCall(String method, ServerPlayer buyer, TradeListing listing) {
        return vaultCall(method, buyer, listing.id(), listing.stack());
    }

    @SuppressWarnings("unchecked")
    private static boolean vaultCall(String method, ServerPlayer buyer, String id, ItemStack stack) {
        // The available() check also loads the api field that this method uses directly.
        if (!collectible(stack) || !available()) return false;
        try {
            // vaultPreferred takes (buyer, stack) only, while deliverVault also takes the listing
            // reference as its first argument.
            Class<?>[] types = method.equals("vaultPreferred")
                    ? new Class[]{UUID.class, ItemStack.class}
                    : new Class[]{String.class, UUID.class, ItemStack.class};
            Object[] args = method.equals("vaultPreferred")
                    ? new Object[]{buyer.getUUID(), stack}
                    : new Object[]{reference(id), buyer.getUUID(), stack};
            CompletableFuture<Boolean> future = (CompletableFuture<Boolean>) api.getMethod(method, types).invoke(null, args);
            // managedBlock keeps running server-thread tasks while it waits, so a future that
            // completes on the server thread can still finish.
            buyer.getServer().managedBlock(future::isDone);
            return Boolean.TRUE.equals(future.join());
        } catch (NoSuchMethodException oldTcg) {
            return false;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("TCG vault delivery refused: " + e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("TCG vault destination unavailable", e);
        }
    }

    public static boolean vaultPreferred(ServerPlayer buyer, TradeListing listing) {
        return vaultCall("vaultPreferred", buyer, listing);
    }

    public static boolean deliverVault(ServerPlayer buyer, TradeListing listing) {
        return vaultCall("deliverVault", buyer, listing);
    }

    public static boolean vaultPreferred(ServerPlayer buyer, String id, ItemStack stack) {
        return vaultCall("vaultPreferred", buyer, id, stack);
    }

    public static boolean deliverVault(ServerPlayer buyer, String id, ItemStack stack) {
        return vaultCall("deliverVault", buyer, id, stack);
    }

    public static void release(TradeListing listing) {
        if (collectible(listing.stack())) releaseReference(reference(listing.id()));
    }

    private static void releaseReference(String reference) {
        // The journal release is recorded whether or not the TCG side is reachable; it is
        // dispatched now only if it is already CONFIRMED, and otherwise stays queued for a later
        // tick.
        journal().release(reference);
        if (available()) {
            TcgSaleJournal.Entry entry = journal.get("release/" + reference);
            if (entry != null && entry.phase().equals("CONFIRMED")) {
                try {
                    dispatch(entry);
                } catch (RuntimeException deferred) {
                    StellarGTS.LOGGER.warn("TCG collectible release retained for retry: {}", reference);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(TcgSaleJournal.Entry entry) {
        // Returns quietly if this entry is already in flight.
        if (!inFlight.add(entry.id())) return;
        try {
            // The entry id prefix picks the TCG method: ids starting "release/" call release, all
            // others call sale, and the stored payload is passed as the only argument.
            CompletableFuture<Boolean> future = (CompletableFuture<Boolean>) call(entry.id().startsWith("release/") ? "release" : "sale", new Class[]{String.class}, entry.payload());
            MinecraftServer server = GtsServices.server();
            // The callback is moved to the server thread so that inFlight and the journal are only
            // touched there; a null journal means close() ran meanwhile, so the entry is not
            // marked.
            future.whenComplete((value, error) -> server.execute(() -> {
                inFlight.remove(entry.id());
                if (error != null || journal == null) StellarGTS.LOGGER.warn("TCG synchronization event retained for retry: {}", entry.id());
                else journal.phase(entry.id(), "ACKED");
            }));
        } catch (RuntimeException error) {
            // If the call fails before a future exists, the id is freed so a later tick can try it
            // again.
            inFlight.remove(entry.id());
            throw error;
        }
    }

    public static String details(TradeListing listing, String base) {
        if (!collectible(listing.stack()) || !available()) return base;
        try {
            String raw = (String) call("describe", new Class[]{ItemStack.class}, listing.stack());
            // A blank description means the TCG side has no data for this stack, so the base text
            // is kept.
            if (raw.isBlank()) return base;
            JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
            JsonObject asset = data.getAsJsonObject("asset");
            ArrayList<String> result = new ArrayList<>();
            result.add("Summary=" + safe(asset.get("name").getAsString()));
            result.add("TCG Collectible=Yes");
            result.add("TCG Charts=" + (data.get("charts_enabled").getAsBoolean() ? "Yes" : "No"));
            result.add("TCG Inspect=" + (data.get("inspection_enabled").getAsBoolean() ? "Yes" : "No"));
            result.add("TCG Kind=" + asset.get("kind").getAsString());
            result.add("TCG Set=" + safe(data.get("set_name").getAsString()));
            result.add("TCG Rarity=" + safe(data.get("rarity_name").getAsString()));
            result.add("TCG Printing=" + safe(data.get("label").getAsString()));
            result.add("Quantity=" + listing.stack().getCount());
            result.add("Lot price=" + GtsServices.economy().format(GtsServices.commerce() == null ? listing.price() : GtsServices.commerce().displayPrice(listing)));
            // The unit price is the lot price divided by the stack count, for example 100.0 for 4
            // cards shows 25.0.
            result.add("Unit asking price=" + GtsServices.economy().format((GtsServices.commerce() == null ? listing.price() : GtsServices.commerce().displayPrice(listing)) / listing.stack().getCount()));
            for (String field : List.of("certificate", "company_name", "grade_label"))
                if (data.has(field)) result.add("TCG " + field.replace('_', ' ') + "=" + safe(data.get(field).getAsString()));
            if (data.has("contents")) result.add("Contents=" + safe(data.get("contents").toString()));
            result.add("Market guide=" + safe((String) call("guide", new Class[]{String.class, String.class}, raw, currency())));
            return String.join(" | ", result);
        } catch (RuntimeException e) {
            // Any missing JSON field or API error still marks the listing as a collectible,
            // appended to the base text.
            return base + " | TCG Collectible=Yes | TCG Status=Inspection temporarily unavailable";
        }
    }

    public static String currency() {
        GtsServerConfig config = GtsConfigManager.config();
        // Gives "scoreboard:<objective>" or "vault:<symbol>"; any other economy mode is passed as
        // its raw name.
        return config.economyMode.equals("scoreboard") ? "scoreboard:" + config.scoreboardObjective
                : config.economyMode.equals("vault") ? "vault:" + config.currencySymbol : config.economyMode;
    }

    private static String safe(String text) {
        // Each replacement swaps one character for one, so the length is unchanged and the cut to
        // 1200 characters is safe to take against the original length.
        return text.replace('|', '/').replace('\n', ' ').replace('\r', ' ').substring(0, Math.min(1200, text.length()));
    }

    private static String payload(TradeListing listing, UUID buyer, double total, String mode) {
        String description = (String) call("describe", new Class[]{ItemStack.class}, listing.stack());
        // A sale event can't be built without asset metadata, so the sale fails before anything is
        // journalled.
        if (description.isBlank()) throw new IllegalStateException("Collectible metadata could not be resolved");
        JsonObject data = JsonParser.parseString(description).getAsJsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("source", source());
        // This id equals the journal key that prepare uses, so the TCG acknowledgement and the
        // journal refer to the same entry.
        out.addProperty("id", mode + "/" + listing.id());
        out.addProperty("listing", listing.id());
        out.add("asset", data.get("asset"));
        out.addProperty("currency", currency());
        out.addProperty("symbol", GtsConfigManager.config().currencySymbol);
        out.addProperty("quantity", listing.stack().getCount());
        // The total is sent as whole hundredths, rounded half-up: 12.345 becomes 1235.
        // longValueExact throws instead of silently overflowing.
        out.addProperty("total", BigDecimal.valueOf(total).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact());
        out.addProperty("occurred", System.currentTimeMillis());
        out.addProperty("seller", listing.sellerId().toString());
        out.addProperty("buyer", buyer.toString());
        out.addProperty("mode", mode);
        JsonObject publicDetails = new JsonObject();
        // Only these grading fields are copied into the public details.
        for (String field : List.of("certificate", "company_name", "grade_label", "display_number"))
            if (data.has(field)) publicDetails.add(field, data.get(field));
        out.add("details", publicDetails);
        return out.toString();
    }

    public static boolean prepare(TradeListing listing, UUID buyer, double total, String mode) {
        if (!collectible(listing.stack())) return false;
        // The event payload is built before the journal write, so a metadata failure leaves no
        // PREPARED entry.
        journal().prepare(mode + "/" + listing.id(), payload(listing, buyer, total, mode));
        return true;
    }

    public static void phase(TradeListing listing, String phase) {
        if (!collectible(listing.stack())) return;
        // Only the fixed-price journal key is updated here; auction entries go through
        // settledAuction.
        journal().phase("fixed/" + listing.id(), phase);
        if (phase.equals("CONFIRMED")) {
            releaseReference(reference(listing.id()));
            // Once confirmed, the event is sent at once without waiting for the next scheduled
            // tick.
            tick();
        }
    }

    public static void prepareAuction(TradeListing listing, AuctionRecord auction) {
        // The auction's highest bid is kept in hundredths, so 1250 becomes 12.5 here and payload
        // turns it back into 1250.
        if (collectible(listing.stack()) && !auction.winner.isBlank()) prepare(listing, UUID.fromString(auction.winner), auction.highest / 100.0, "auction");
    }

    public static void settledAuction(AuctionRecord auction) {
        if (journal == null) return;
        String id = "auction/" + auction.id;
        // A journalled auction sale is confirmed and its reservation released; an auction with no
        // winner and a collectible stack only has its reservation released.
        if (journal.get(id) != null) {
            journal.phase(id, "CONFIRMED");
            releaseReference(reference(auction.id));
        } else if (auction.winner.isBlank() && collectible(ItemStackJson.decode(GtsServices.server(), JsonParser.parseString(auction.stackJson)))) {
            releaseReference(reference(auction.id));
        }
    }

    public static void inspect(ServerPlayer player, String id, boolean chart) {
        // Permission, existence and visibility are all checked before the TCG inspection screen
        // opens.
        if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.OPEN))
            throw new IllegalArgumentException("No permission");
        TradeListing listing = GtsServices.repository().byId(id).orElseThrow(() -> new IllegalArgumentException("Listing no longer exists"));
        if (!AdminService.visible(listing) || !collectible(listing.stack())) throw new IllegalArgumentException("Collectible listing unavailable");
        call("open", new Class[]{ServerPlayer.class, ItemStack.class, boolean.class}, player, listing.stack(), chart);
    }

    public static void prices(ServerPlayer player) {
        call("prices", new Class[]{ServerPlayer.class}, player);
    }

    public static void tick() {
        if (!available()) return;
        try {
            // On the first successful tick, resolve leftover journal entries and report every listing still held in custody.
            if (!reconciled) {
                journal();
                // Up to 16 pending release entries are dispatched before reconciliation.
                journal.queueCompletedReleases(source());
                for (TcgSaleJournal.Entry release : journal.pending(16))
                    if (release.id().startsWith("release/")) dispatch(release);
                // Collects the ids of every listing that must stay reserved on the TCG side: live
                // local listings and commerce custody, plus entries from the unresolved and
                // custody journal queries.
                HashSet<String> active = new HashSet<>();
                for (TradeListing listing : GtsServices.repository().localListings()) active.add(listing.id());
                if (GtsServices.commerce() != null) active.addAll(GtsServices.commerce().tcgCustody());
                for (TcgSaleJournal.Entry entry : journal.unresolved()) {
                    Optional<TradeListing> found = GtsServices.repository().localById(entry.id().substring(entry.id().indexOf('/') + 1));
                    // substring(8) removes the "auction/" prefix. Auctions the commerce service
                    // reports as settled are confirmed.
                    if (entry.id().startsWith("auction/") && GtsServices.commerce() != null && GtsServices.commerce().tcgSettled(entry.id().substring(8)))
                        journal.phase(entry.id(), "CONFIRMED");
                    else if (entry.phase().equals("PREPARED") && found.isPresent()) journal.phase(entry.id(), "VOID");
                    else {
                        // Other unresolved entries are held for admin review, and their listing
                        // stays reserved.
                        journal.phase(entry.id(), "REVIEW");
                        active.add(entry.id().substring(entry.id().indexOf('/') + 1));
                    }
                }
                for (TcgSaleJournal.Entry entry : journal.custody()) {
                    if (entry.id().startsWith("release/")) {
                        String reference = entry.payload();
                        // Release entries store the full reference as payload; only references
                        // under this instance's source prefix are mapped back to listing ids.
                        if (reference.startsWith(source() + "/")) active.add(reference.substring(source().length() + 1));
                    } else {
                        JsonObject event = JsonParser.parseString(entry.payload()).getAsJsonObject();
                        active.add(event.get("listing").getAsString());
                    }
                }
                // The TCG side gets the full custody set for this source; the flag is set only
                // after this call succeeds.
                await(call("reconcile", new Class[]{String.class, List.class}, source(), List.copyOf(active)));
                reconciled = true;
            }
            // Each tick sends at most 16 pending journal entries; an exception defers the
            // remaining work to later ticks.
            for (TcgSaleJournal.Entry entry : journal.pending(16)) dispatch(entry);
        } catch (RuntimeException e) {
            StellarGTS.LOGGER.warn("TCG market synchronization deferred: {}", e.getMessage());
        }
    }

    public static List<TcgSaleJournal.Entry> unresolved() {
        return journal().unresolved();
    }

    public static void admin(ServerPlayer player) {
        TcgRecoveryMenu.open(player, null);
    }

    public static long pending() {
        // Counts confirmed events not yet acknowledged by the TCG side; 0 before the journal is
        // opened.
        return journal == null ? 0 : journal.count("CONFIRMED");
    }

    public static long review() {
        return journal == null ? 0 : journal.count("REVIEW");
    }

    public static void returnToSeller(String id) {
        TcgSaleJournal.Entry entry = journal().get(id);
        // Only entries in REVIEW, PREPARED or DELIVERED can be returned.
        if (entry == null || !Set.of("REVIEW", "PREPARED", "DELIVERED").contains(entry.phase()))
            throw new IllegalArgumentException("Select an unresolved sale observation");
        JsonObject event = JsonParser.parseString(entry.payload()).getAsJsonObject();
        String listing = event.get("listing").getAsString();
        // A listing that still exists must be cancelled through GTS, so the item is not handed
        // back twice.
        if (GtsServices.repository().localById(listing).isPresent())
            throw new IllegalArgumentException("Cancel the existing listing through GTS first");
        int returned = await(call("returnToSeller", new Class[]{String.class}, reference(listing)));
        // A returned count below 1 means nothing reserved was left to return, and the entry keeps
        // its phase.
        if (returned < 1) throw new IllegalArgumentException("No unspent reserved collectible remains to recover");
        journal().phase(id, "VOID");
    }

    public static void recover(String id, boolean completed) {
        if (journal == null) throw new IllegalArgumentException("No price journal");
        TcgSaleJournal.Entry entry = journal.get(id);
        if (entry == null || !Set.of("REVIEW", "PREPARED", "DELIVERED").contains(entry.phase()))
            throw new IllegalArgumentException("This sale is not awaiting review");
        // Choosing completed confirms the sale so tick sends it; otherwise it is voided.
        journal.phase(id, completed ? "CONFIRMED" : "VOID");
        if (!completed) {
            JsonObject data = JsonParser.parseString(entry.payload()).getAsJsonObject();
            String listing = data.get("listing").getAsString();
            // The reservation is released only when the listing no longer exists locally.
            if (GtsServices.repository().localById(listing).isEmpty()) journal.release(reference(listing));
        }
    }

    public static void close() {
        if (journal != null) {
            journal.close();
            journal = null;
        }
        // Resetting these makes the next tick reopen the journal and reconcile again with an empty
        // in-flight set.
        reconciled = false;
        inFlight.clear();
    }
}
