/*
 * Serves embedded price-history charts for a GTS listing to clients that have registered the
 * TcgMarketData channel. A request passes a per-player throttle and checks for permission, listing
 * visibility and collectible status. It then reflectively calls an inline-chart method on an
 * external TCG market API. When that future completes, the reply is sent on the server thread as
 * either the JSON snapshot or an error object. Two static maps hold each player's next allowed
 * time and in-flight lookup count, and logout clears both.
 */
package dev.frogs.stellargts.integration;

import com.google.gson.JsonObject;

import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.network.TcgMarketData;
import dev.frogs.stellargts.network.TcgMarketQuery;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellar_gts")
public final class TcgInlineCharts {
    /**
     * Earliest epoch millisecond at which each player may start another lookup; each accepted
     * request sets it 150 ms ahead.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    /**
     * Lookups started but not yet completed, per player; a count of 2 refuses further requests,
     * and the entry is removed rather than left at zero.
     */
    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();
    private TcgInlineCharts() {}

    /**
     * An in-flight future that completes after logout finds no ACTIVE entry to decrement, and the
     * player check inside it stops the send.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT.remove(event.getEntity().getUUID()); ACTIVE.remove(event.getEntity().getUUID());
    }

    public static void request(ServerPlayer player, TcgMarketQuery query) {
        // A client without the channel could receive neither the chart nor an error, so the method
        // returns without replying.
        if (!player.connection.hasChannel(TcgMarketData.TYPE)) return;
        try {
            long now = System.currentTimeMillis();
            // Example: a request at t=1000 sets NEXT to 1150, so a second request at t=1100 gets
            // the busy reply, as does any request while two lookups are active.
            if (now < NEXT.getOrDefault(player.getUUID(), 0L) || ACTIVE.getOrDefault(player.getUUID(), 0) >= 2) {
                reply(player, query, "Price history is busy. Try Refresh in a moment."); return;
            }
            // The window is stamped before the checks below, so requests that later fail
            // permission or lookup still count against it.
            NEXT.put(player.getUUID(), now + 150L);
            if (!GtsPermissions.has(player.createCommandSourceStack(), GtsPermissions.OPEN))
                throw new IllegalArgumentException("No permission to open GTS");
            TradeListing listing = GtsServices.repository().byId(query.listing()).orElseThrow(() ->
                    new IllegalArgumentException("This listing is no longer available"));
            if (!AdminService.visible(listing) || !StellarTcgBridge.collectible(listing.stack()))
                throw new IllegalArgumentException("Collectible listing unavailable");
            // Looking the API up by name lets this run without the TCG mod loaded; a missing class
            // or method reaches reason, which turns it into an update hint.
            Class<?> api = Class.forName("dev.frogs.stellartcg.api.TCGMarketApi");
            // invoke(null, ...) treats inlineChart as static, the callee receives a copy of the
            // listed stack, and a blank currency falls back to the bridge default.
            CompletableFuture<?> future = (CompletableFuture<?>) api.getMethod("inlineChart", ServerPlayer.class,
                    ItemStack.class, String.class, String.class).invoke(null, player, listing.stack().copy(),
                    query.printing(), query.currency().isBlank() ? StellarTcgBridge.currency() : query.currency());
            // The counter rises only after invoke returns a future, so a reflective failure never
            // holds a slot.
            UUID owner = player.getUUID(); ACTIVE.merge(owner, 1, Integer::sum);
            // orTimeout fails the future after 15 seconds, and the handler hops to the server
            // thread before touching the maps, repository or network.
            future.orTimeout(15, TimeUnit.SECONDS).whenComplete((data, failure) -> GtsServices.server().execute(() -> {
                ACTIVE.computeIfPresent(owner, (k, c) -> c <= 1 ? null : c - 1);
                // Skips sending if the player left or has been replaced by a new ServerPlayer
                // instance after relogging.
                if (GtsServices.server().getPlayerList().getPlayer(owner) != player) return;
                if (failure != null) { reply(player, query, reason(failure)); return; }
                // The listing is read again because it may have been sold or hidden while the
                // lookup ran.
                Optional<TradeListing> current = GtsServices.repository().byId(query.listing());
                if (current.isEmpty() || !AdminService.visible(current.get()))
                    { reply(player, query, "This listing is no longer available"); return; }
                String json = String.valueOf(data);
                // Snapshots longer than 196,608 characters (192 × 1024) are replaced by an error
                // message instead of being sent.
                if (json.length() > 196_608) { reply(player, query, "Price snapshot exceeds its display limit"); return; }
                PacketDistributor.sendToPlayer(player,
                        new TcgMarketData(query.listing(), query.request(), json));
            }));
        } catch (Throwable failure) { reply(player, query, reason(failure)); }
    }
    /**
     * Unwraps reflection and future wrappers to the first cause that is none of them, maps a
     * missing API to an update hint, maps a null message to a generic line, and otherwise returns
     * at most 240 characters of the message.
     */
    private static String reason(Throwable error) {
        while ((error instanceof InvocationTargetException || error instanceof CompletionException
                || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
        if (error instanceof NoSuchMethodException || error instanceof ClassNotFoundException)
            return "Update StellarTCG to enable embedded price history";
        String message = error.getMessage();
        return message == null ? "Price history is temporarily unavailable"
                : message.substring(0, Math.min(240, message.length()));
    }
    /**
     * Errors travel on the same packet as chart data, tagged with the listing and request ids, as
     * a JSON object whose only property is error.
     */
    private static void reply(ServerPlayer player, TcgMarketQuery query, String message) {
        JsonObject json = new JsonObject(); json.addProperty("error", message);
        PacketDistributor.sendToPlayer(player,
                new TcgMarketData(query.listing(), query.request(), json.toString()));
    }
}
