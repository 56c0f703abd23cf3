package dev.frogs.stellargts.service;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells the server about new fixed-price listings, as config.yml's announcements section allows.
 * Credit listings follow the item switch. It runs after the listing is saved, so it never throws.
 * Players who turned announcements off with /gts broadcast are skipped; like the client registry,
 * that choice outlives reloads and is never written to disk.
 */
public final class ListingAnnouncer {
    private static final Set<UUID> MUTED = ConcurrentHashMap.newKeySet();
    private final MinecraftServer server;

    public ListingAnnouncer(MinecraftServer server) { this.server = server; }

    /** Flips the player's choice and returns true when announcements are now on. */
    public static boolean toggle(UUID player) {
        if (MUTED.remove(player)) return true;
        MUTED.add(player);
        return false;
    }

    public void listingCreated(TradeListing listing) {
        try {
            GtsServerConfig c = GtsConfigManager.config();
            if (!c.announcementsEnabled || !(listing.pokemon() ? c.announcePokemonListings : c.announceItemListings)) return;
            Component message = GtsConfigManager.locale().prefixed("broadcast-created", Map.of(
                    "seller", listing.sellerName(), "item", listing.title(), "price", GtsServices.economy().format(listing.price())));
            for (ServerPlayer player : server.getPlayerList().getPlayers()) if (!MUTED.contains(player.getUUID())) player.sendSystemMessage(message);
        } catch (RuntimeException e) {
            StellarGTS.LOGGER.warn("Listing announcement failed for {}", listing.id(), e);
        }
    }
}
