/*
 * Turns server-side trade listings into flat per-viewer rows and defines how those rows are
 * written to and read from the network. The from method builds a base detail string for each
 * listing and filters it twice through the display config into a card variant and a full variant.
 * It also tags cross-server listings with their origin and takes price and time left from the
 * commerce service when that service exists. The codec writes the fields in the record's declared
 * order with fixed string caps, and decode must read them back in exactly that order.
 */
package dev.frogs.stellargts.listing;

import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.service.GtsServices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record ListingSummary(String id, String type, java.util.UUID sellerId, String seller, String title, String details, String cardDetails,
        double price, int secondsLeft, boolean owner, ItemStack icon) {
    /**
     * Shared cap for both detail strings, enforced by the codec and by appendOrigin. writeUtf
     * measures it in string characters, so a detail string longer than this cannot be encoded.
     */
    private static final int DETAILS_LIMIT = 16_384;

    public static final StreamCodec<RegistryFriendlyByteBuf, ListingSummary> STREAM_CODEC = new StreamCodec<>() {
        @Override public ListingSummary decode(RegistryFriendlyByteBuf buf) {
            // The read order and every readUtf cap mirror encode one for one. The icon goes
            // through the optional stack codec, so an empty stack round-trips.
            return new ListingSummary(buf.readUtf(64), buf.readUtf(16), buf.readUUID(), buf.readUtf(64), buf.readUtf(128),
                    buf.readUtf(DETAILS_LIMIT), buf.readUtf(DETAILS_LIMIT),
                    buf.readDouble(), buf.readVarInt(), buf.readBoolean(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }

        @Override public void encode(RegistryFriendlyByteBuf buf, ListingSummary value) {
            buf.writeUtf(value.id(), 64);
            buf.writeUtf(value.type(), 16);
            buf.writeUUID(value.sellerId());
            buf.writeUtf(value.seller(), 64);
            buf.writeUtf(value.title(), 128);
            buf.writeUtf(value.details(), DETAILS_LIMIT);
            buf.writeUtf(value.cardDetails(), DETAILS_LIMIT);
            buf.writeDouble(value.price());
            buf.writeVarInt(value.secondsLeft());
            buf.writeBoolean(value.owner());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.icon());
        }
    };

    /**
     * Without registries, the Pokémon step in the full overload is skipped and each listing's
     * stored details are used as the base.
     */
    public static List<ListingSummary> from(List<TradeListing> listings, UUID viewerId) {
        return from(listings, viewerId, null);
    }

    public static List<ListingSummary> from(List<TradeListing> listings, UUID viewerId, HolderLookup.Provider registries) {
        List<ListingSummary> summaries = new ArrayList<>();
        for (TradeListing listing : listings) {
            String base = listing.details();
            // Only Pokémon listings get their details rebuilt from the stored tag, and only when
            // registries are supplied. The stored details are passed along with the tag.
            if (registries != null && listing.pokemon()) {
                base = PixelmonBridge.detailsFromTag(listing.pokemonTag(), registries, base);
            }
            base = StellarTcgBridge.details(listing, base);
            // The same base is filtered twice. The true pass becomes cardDetails and the false
            // pass becomes details, so the two can differ per the display config.
            String cardDetails = GtsConfigManager.display().filterListing(listing, base, true);
            String details = GtsConfigManager.display().filterListing(listing, base, false);
            // A listing counts as cross-server only if its id starts with "xg-" and the
            // cross-server service is present. Its origin name is then appended to both detail
            // variants.
            if (listing.id().startsWith("xg-") && GtsServices.crossServer() != null) {
                String origin = GtsServices.crossServer().originName(listing.id());
                cardDetails = appendOrigin(cardDetails, origin);
                details = appendOrigin(details, origin);
            }
            // The owner flag compares the seller with the viewer, so a null viewerId gives false.
            // When commerce is null, price and seconds left come straight from the listing.
            summaries.add(new ListingSummary(listing.id(), listing.type().name(), listing.sellerId(), listing.sellerName(),
                    listing.title(), details, cardDetails,
                    GtsServices.commerce() == null ? listing.price() : GtsServices.commerce().displayPrice(listing),
                    GtsServices.commerce() == null ? listing.secondsLeft() : GtsServices.commerce().remaining(listing), listing.sellerId().equals(viewerId), listing.stack()));
        }
        return summaries;
    }

    /**
     * The details are trimmed so that details plus suffix stay within DETAILS_LIMIT, and any " | "
     * in the origin becomes "/". For example, origin "A | B" gives the 13-character suffix " |
     * Server=A/B", so the details are cut to at most 16,371 characters.
     */
    private static String appendOrigin(String details, String origin) {
        String suffix = " | Server=" + origin.replace(" | ", "/");
        int available = DETAILS_LIMIT - suffix.length();
        return details.substring(0, Math.min(available, details.length())) + suffix;
    }
}
