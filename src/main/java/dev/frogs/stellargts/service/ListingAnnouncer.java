package dev.frogs.stellargts.service;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.listing.TradeListing;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Tells the server about new fixed-price listings, as config.yml's announcements section allows.
 * Credit listings follow the item switch. It runs after the listing is saved, so it never throws.
 */
public final class ListingAnnouncer {
    private final MinecraftServer server;

    public ListingAnnouncer(MinecraftServer server) { this.server = server; }

    public void listingCreated(TradeListing listing) {
        try {
            GtsServerConfig c = GtsConfigManager.config();
            if (!c.announcementsEnabled || !(listing.pokemon() ? c.announcePokemonListings : c.announceItemListings)) return;
            server.getPlayerList().broadcastSystemMessage(GtsConfigManager.locale().prefixed("broadcast-created", Map.of(
                    "seller", listing.sellerName(), "item", listing.title(), "price", GtsServices.economy().format(listing.price()))), false);
        } catch (RuntimeException e) {
            StellarGTS.LOGGER.warn("Listing announcement failed for {}", listing.id(), e);
        }
    }
}
