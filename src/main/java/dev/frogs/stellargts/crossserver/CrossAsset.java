package dev.frogs.stellargts.crossserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import dev.frogs.stellargts.commerce.AuctionRecord;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.listing.TradeType;
import dev.frogs.stellargts.storage.ItemStackJson;
import dev.frogs.stellargts.storage.NbtStorageCodec;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * A local ITEM or POKEMON listing as it travels between servers, sealed inside the ledger's
 * envelopes. The network id depends only on the origin identity and the local listing id, so a
 * re-capture of the same listing keeps its id.
 */
record CrossAsset(int version, String id, String origin, String serverName, String localId, String seller, String sellerName,
                  String type, String title, String details, long cents, long created, long expires, JsonElement stack, String pokemon) {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static CrossAsset capture(MinecraftServer server, String originId, String serverName, TradeListing listing) {
        return new CrossAsset(1, id(originId, listing.id()), originId, serverName, listing.id(), listing.sellerId().toString(), listing.sellerName(),
                listing.type().name(), listing.title(), listing.details(), money(listing.price()), listing.createdAtEpochSeconds(),
                listing.expiresAtEpochSeconds(), ItemStackJson.encode(server, listing.stack()), listing.pokemon() ? NbtStorageCodec.encode(listing.pokemonTag()) : "");
    }

    /**
     * Rejects an oversized document and bounds every text that later goes on the wire (titles
     * 128, names and ids 64), so a remote asset cannot break the market payload.
     */
    static CrossAsset parse(String json, int maxPayloadBytes) {
        if (json.getBytes(StandardCharsets.UTF_8).length > maxPayloadBytes) throw new IllegalArgumentException("Cross-server asset exceeds payload limit");
        CrossAsset a = GSON.fromJson(json, CrossAsset.class);
        if (a == null || a.version != 1 || !fits(a.origin, 48) || !fits(a.localId, 64) || !fits(a.serverName, 64) || !fits(a.sellerName, 64) || !fits(a.title, 128)
                || a.details == null || a.stack == null || a.pokemon == null || !id(a.origin, a.localId).equals(a.id) || !("ITEM".equals(a.type) || "POKEMON".equals(a.type))
                || a.type.equals("POKEMON") == a.pokemon.isEmpty() || a.cents < 0 || a.seller == null || !UUID.fromString(a.seller).toString().equals(a.seller))
            throw new IllegalArgumentException("Invalid cross-server asset");
        return a;
    }

    /** Exactly two decimals, as for auctions: 12.5 gives 1250, 1.005 throws. */
    static long money(double price) { return AuctionRecord.cents(price); }

    static String id(String origin, String localId) {
        return "xg-" + CrossCrypto.hash((origin + "|" + localId).getBytes(StandardCharsets.UTF_8)).substring(0, 40);
    }

    private static boolean fits(String text, int max) { return text != null && text.length() <= max; }

    String json() { return GSON.toJson(this); }

    /** A Pokemon is locked network-wide by its UUID; items are fungible and take no lock (""). */
    String assetKey() {
        if (!type.equals("POKEMON")) return "";
        CompoundTag tag = NbtStorageCodec.decode(pokemon);
        if (!tag.hasUUID("UUID")) throw new IllegalArgumentException("Pokemon asset has no UUID");
        return "pokemon:" + tag.getUUID("UUID");
    }

    /** The envelope is only passkey-authenticated, so the asset must agree with the locked ledger row. */
    void verify(CrossLedger.Offer offer) {
        if (!id.equals(offer.id()) || !origin.equals(offer.origin()) || !localId.equals(offer.localId()) || !seller.equals(offer.seller())
                || !sellerName.equals(offer.sellerName()) || cents != offer.cents() || expires != offer.expires())
            throw new IllegalStateException("Cross-server asset does not match its ledger row");
    }

    /** The local view keyed by the xg- id; an item this server does not know throws. */
    TradeListing listing(MinecraftServer server) {
        ItemStack icon = ItemStackJson.decode(server, stack);
        if (type.equals("ITEM") && icon.isEmpty()) throw new IllegalArgumentException("Item unknown to this server");
        return new TradeListing(id, UUID.fromString(seller), sellerName, TradeType.valueOf(type), icon, title, details,
                pokemon.isEmpty() ? null : NbtStorageCodec.decode(pokemon), cents / 100.0, created, expires);
    }
}
