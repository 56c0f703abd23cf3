/*
 * Runs server-local auctions and player shop profiles on top of the trade repository, keeping one
 * journal (`state`) that is written to the commerce store after each change. An auction record
 * moves through the phases CREATING, OPEN, SETTLING, READY, DELIVERING and DONE, and operator
 * recovery can set CANCELLED. A bid journals an intent before the wallet is debited, then accepts
 * it and refunds the previous leader to the bank. `tick()` settles expired auctions and resumes
 * settlements or refunds left unfinished. A failed save or tick sets a flag that makes `healthy()`
 * refuse create, bid, claim, cancel, recover and shop edits until the service is rebuilt.
 */
package dev.frogs.stellargts.commerce;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.config.SimpleYaml;
import dev.frogs.stellargts.crossserver.CrossCrypto;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.permission.GtsPermissions;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.TradeAuditLog;
import dev.frogs.stellargts.service.TradeRepository;
import dev.frogs.stellargts.service.WalletSnapshot;
import dev.frogs.stellargts.storage.ItemStackJson;
import dev.frogs.stellargts.storage.NbtStorageCodec;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Owns the commerce store for its lifetime, and `close()` releases it. All auction and shop state
 * lives in the `state` object loaded once at construction, not in the trade listings.
 */
public final class CommerceService implements AutoCloseable {
    /**
     * Used for JSON replies and for deep-copying a `ShopProfile` through a `toJson`/`fromJson`
     * round trip, so callers never edit the journal's own instance.
     */
    private static final Gson GSON = new Gson();
    private final MinecraftServer server;
    private final CommerceStore store;
    /**
     * Holds `auctions`, keyed by listing id, and `shops`, keyed by the owner's UUID string.
     * `save()` writes it as a whole for this server's instance id.
     */
    private final CommerceStore.State state;
    /**
     * Public and reassigned by `reloadSettings()`, so any read picks up the latest loaded
     * `commerce.yml`.
     */
    public CommerceConfig config;
    /**
     * Maps a key of the form "playerUUID:type" to the time in milliseconds of the last accepted
     * request of that type. `forget()` purges a player's keys.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Stores each player's requested shop directory page without bounds. `snapshot()` clamps it to
     * the pages that actually exist.
     */
    private final Map<UUID, Integer> directoryPages = new HashMap<>();
    /**
     * Once true, nothing in this class clears it. Only a new service instance starts healthy
     * again, and `healthyState()` exposes the flag.
     */
    private boolean unhealthy;

    /**
     * If loading the journal or the consistency check throws, the store is closed before the
     * exception is rethrown, so a failed construction does not keep the store open.
     */
    public CommerceService(MinecraftServer server) throws Exception {
        this.server = server;
        this.config = CommerceConfig.load(SimpleYaml.read(GtsConfigManager.root().resolve("commerce.yml")));
        this.store = new CommerceStore(GtsConfigManager.root(), GtsConfigManager.config());
        try {
            this.state = store.load(GtsServices.instanceId());
            for (TradeListing listing : GtsServices.repository().localListings()) {
                // Every local listing whose id marks it as an auction must already have a journal
                // entry. For example, a repository listing "auc-7" with no `state.auctions` entry
                // aborts startup rather than trading without escrow records.
                if (auction(listing) && !state.auctions.containsKey(listing.id())) {
                    throw new IllegalStateException("Missing auction journal for " + listing.id() + ". Restore the matching commerce backup");
                }
            }
        } catch (Exception e) { store.close(); throw e; }
    }

    /**
     * An auction is recognised only by the "auc-" id prefix, and a null listing counts as not an
     * auction.
     */
    public static boolean auction(TradeListing listing) { return listing != null && listing.id().startsWith("auc-"); }
    /**
     * A failed write marks the service unhealthy before rethrowing, so the caller's operation
     * stops and later guarded operations are refused.
     */
    private void save() {
        try { store.save(GtsServices.instanceId(), state); }
        catch (RuntimeException e) { unhealthy = true; throw e; }
    }
    /**
     * Epoch seconds, the same unit as `ends` and `expiresAtEpochSeconds`.
     */
    private long now() { return Instant.now().getEpochSecond(); }
    private void permission(ServerPlayer p, PermissionNode<Boolean> node) {
        if (!GtsPermissions.has(p.createCommandSourceStack(), node)) throw new IllegalArgumentException("You do not have permission for this action");
    }
    private void healthy() {
        if (unhealthy) throw new IllegalStateException("Commerce storage is held after a commit error. Staff must check the journal and reload");
    }
    /**
     * The timestamp is stored only after the check passes, so rejected attempts do not extend the
     * wait. For example, with a cooldown of 500 ms and a last accepted call at 1000, a call at
     * 1300 is refused because 300 < 500, while a call at 1600 is accepted and stored. A first call
     * compares against 0 and passes.
     */
    private void rate(ServerPlayer p, String type, int milliseconds) {
        String key = p.getUUID() + ":" + type;
        long n = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(key, 0L);
        if (n - last < milliseconds) throw new IllegalArgumentException("Please wait before trying that again");
        cooldowns.put(key, n);
    }
    /**
     * Removes the player's directory page and every cooldown key starting with "uuid:", whatever
     * its type.
     */
    public void forget(UUID id) { directoryPages.remove(id); cooldowns.keySet().removeIf(k -> k.startsWith(id + ":")); }

    /**
     * Returns null for non-auction listings. Otherwise the entry is created lazily and only once
     * per id, copying the starting price in cents and the end time. It also fixes the economy mode
     * and the seller payout multiplier at that moment, so settlement uses these stored values even
     * if tax settings change later. The multiplier is the configured seller tax multiplier clamped
     * to [0, 1] when tax is enabled, and 1 otherwise.
     */
    public AuctionRecord record(TradeListing listing) {
        if (!auction(listing)) return null;
        return state.auctions.computeIfAbsent(listing.id(), id -> {
            AuctionRecord a = new AuctionRecord();
            a.id = id;
            a.seller = listing.sellerId().toString();
            a.sellerName = listing.sellerName();
            a.title = listing.title();
            a.starting = AuctionRecord.cents(listing.price());
            a.originalEnd = a.ends = listing.expiresAtEpochSeconds();
            a.economy = GtsConfigManager.config().economyMode;
            a.sellerMultiplier = GtsConfigManager.config().enableTax ? Math.clamp(GtsConfigManager.config().taxSellerMultiplier, 0D, 1D) : 1D;
            return a;
        });
    }
    /**
     * Writes the asset snapshot (type, encoded stack, Pokemon NBT or an empty string) with phase
     * CREATING and saves it. The listing must be an auction, because `record()` returns null for
     * anything else.
     */
    public void prepareCreation(ServerPlayer p, TradeListing listing) {
        healthy();
        AuctionRecord a = record(listing);
        a.phase = "CREATING";
        a.type = listing.type().name();
        a.stackJson = ItemStackJson.encode(server, listing.stack()).toString();
        a.pokemonNbt = listing.pokemon() ? NbtStorageCodec.encode(listing.pokemonTag()) : "";
        save();
    }
    /**
     * Player storage is checkpointed before the phase becomes OPEN. An entry left in CREATING is
     * resolved through `recover()` with "source-removed" or "source-present".
     */
    private void finishCreation(ServerPlayer p, TradeListing listing) {
        checkpoint(p);
        AuctionRecord a = record(listing);
        a.phase = "OPEN";
        save();
    }
    /**
     * Non-auction listings follow their own expiry. Auctions are visible only while the journal
     * says OPEN and the current second is before `ends`.
     */
    public boolean visible(TradeListing l) { AuctionRecord a = record(l); return a == null ? !l.expired() : a.phase.equals("OPEN") && now() < a.ends; }
    public boolean protectedAuction(TradeListing l) { return auction(l); }
    /**
     * Past the end time the difference is negative and clamps to 0. The cast-free clamp also keeps
     * large values within int range.
     */
    public int remaining(TradeListing l) { AuctionRecord a = record(l); return a == null ? l.secondsLeft() : Math.clamp(a.ends - now(), 0, Integer.MAX_VALUE); }
    /**
     * Shows the starting price until someone leads, then the highest bid. For example, a starting
     * value of 1250 cents with no winner displays 12.5.
     */
    public double displayPrice(TradeListing l) { AuctionRecord a = record(l); return a == null ? l.price() : (a.winner.isEmpty() ? a.starting : a.highest) / 100D; }

    /**
     * The checks run in a fixed order: moderation block, health, permissions, native Pixelmon
     * economy, bank account, feature switches, duration range and the active-auction cap. Only
     * after all of them pass does the repository take the asset from the player.
     */
    public void create(ServerPlayer p, boolean pokemon, int slot, double starting, int seconds) {
        String block = AdminService.block(p, "sell");
        if (!block.isEmpty()) throw new IllegalArgumentException(block);
        healthy(); permission(p, GtsPermissions.AUCTION_CREATE);
        permission(p, GtsPermissions.SELL);
        if (!GtsConfigManager.config().economyMode.equals("pixelmon")) throw new IllegalArgumentException("Funded auctions require the native Pixelmon economy. Other providers remain available for fixed-price sales");
        GtsServices.crossServer().validateBankAccount(p);
        if (!config.auctions || !GtsConfigManager.config().bankEnabled || !GtsConfigManager.config().bankWithdrawEnabled || !(pokemon ? config.pokemonAuctions : config.itemAuctions)) throw new IllegalArgumentException("Auctions or the required bank are disabled");
        if (seconds < config.minimumDuration || seconds > config.maximumDuration) throw new IllegalArgumentException("Auction duration is outside the allowed range");
        // Counts this server's auction listings, so the 250th existing auction blocks any new one.
        if (GtsServices.repository().localListings().stream().filter(CommerceService::auction).count() >= 250) throw new IllegalArgumentException("This server has reached the 250 active auction safety limit");
        // Validates the starting price before any asset is moved.
        AuctionRecord.cents(starting);
        // Pokemon listings take the party slot, while item listings use whatever the repository
        // takes from the player.
        TradeRepository.CreateResult result = pokemon ? GtsServices.repository().createPokemonListing(p, slot, starting, seconds, true) : GtsServices.repository().createItemListing(p, starting, seconds, true);
        // Fills the locale placeholders from the failure kind. "invalid-duration" reports the
        // duration limits in seconds, and any other key reports formatted price limits, with the
        // minimum depending on whether a Pokemon or an item was offered.
        if (!result.success()) { GtsServerConfig c = GtsConfigManager.config(); boolean durationError = result.messageKey().equals("invalid-duration"); throw GtsConfigManager.locale().failure(result.messageKey(), Map.of("min", durationError ? Integer.toString(c.minTradeDurationSeconds) : GtsServices.economy().format(pokemon ? c.minPokemonPrice : c.minItemPrice), "max", durationError ? Integer.toString(c.maxTradeDurationSeconds) : GtsServices.economy().format(c.maxPrice))); }
        // `record()` inside `finishCreation` creates the journal entry here if none exists yet,
        // then the entry is saved as OPEN.
        finishCreation(p, result.listing());
        // Broadcast only when `config.announcements` is on.
        announce("New auction: " + result.listing().title() + " by " + p.getScoreboardName() + " / starting " + GtsServices.economy().format(starting));
        message(p, "Auction created. Bidding is local to this server.");
        GtsServices.webhooks().publish("publisher", result.listing(), p, Map.of("sale_mode", "Auction", "auction_start", Double.toString(starting)));
    }

    /**
     * Gates the bid, validates it against the journal record, then runs the intent, debit, accept
     * and refund sequence. The client's `revision` is passed to `validateBid` with the bidder,
     * amount in cents and current time.
     */
    public void bid(ServerPlayer p, String id, double amount, long revision) {
        String block = AdminService.block(p, "bid");
        if (!block.isEmpty()) throw new IllegalArgumentException(block);
        // Listings held by moderation reject bids before any other check.
        if (AdminService.held(id)) throw new IllegalArgumentException("This listing is held by moderation");
        healthy(); permission(p, GtsPermissions.AUCTION_BID);
        permission(p, GtsPermissions.BUY);
        if (!GtsConfigManager.config().economyMode.equals("pixelmon")) throw new IllegalArgumentException("Funded auctions require native Pixelmon economy");
        GtsServices.crossServer().validateBankAccount(p);
        if (!config.auctions || !config.bidding || !GtsConfigManager.config().marketEnabled || !GtsConfigManager.config().buyingEnabled || !GtsConfigManager.config().bankEnabled || !GtsConfigManager.config().bankWithdrawEnabled) throw new IllegalArgumentException("Bidding or the required bank is disabled");
        rate(p, "bid", config.bidCooldownMs);
        TradeListing listing = GtsServices.repository().localById(id).orElseThrow(() -> new IllegalArgumentException("Auction not found"));
        // Besides the prefix check, the repository must allow this listing to be received on this
        // server.
        if (!auction(listing) || !GtsServices.repository().crossReceiveAllowed(listing)) throw new IllegalArgumentException("This asset is not permitted for bidding on this server");
        AuctionRecord a = record(listing);
        long cents = AuctionRecord.cents(amount);
        a.validateBid(p.getUUID().toString(), cents, revision, now(), config);
        // The economy captured when the record was created must still be active. A bid above the
        // configured maximum price is also refused.
        if (amount > GtsConfigManager.config().maxPrice || !a.economy.equals(GtsConfigManager.config().economyMode)) throw new IllegalArgumentException("Bid exceeds the price limit or auction currency changed");
        AuctionRecord.Intent i = new AuctionRecord.Intent();
        // The intent keeps the previous leader and amount so the refund can be issued after the
        // new charge succeeds. `charge` is what `a.charge` derives for this bidder and amount, and
        // it is the sum that is checked and withdrawn.
        i.operation = UUID.randomUUID().toString(); i.player = p.getUUID().toString(); i.name = p.getScoreboardName(); i.amount = cents; i.charge = a.charge(i.player, cents); i.oldWinner = a.winner; i.oldName = a.winnerName; i.oldAmount = a.highest;
        // A balance pre-check only. The withdrawal below can still fail and is handled separately.
        if (!GtsServices.economy().has(p, i.charge / 100D)) throw new IllegalArgumentException("Insufficient funds for this bid");
        // The intent is journaled before the wallet is debited so an interrupted bid can be recovered.
        a.intent = i; save();
        try {
            // A refused withdrawal clears and saves the intent, so the record is not left held for
            // an operator.
            if (!GtsServices.economy().withdraw(p, i.charge / 100D)) { a.intent = null; save(); throw new IllegalArgumentException("Insufficient funds for this bid"); }
            // Order matters: player data is checkpointed after the debit, then `accept` is saved,
            // and only then does `finishRefund` run. `finishRefund` acts only on an intent whose
            // phase is ACCEPTED.
            checkpoint(p); a.accept(now(), config); save(); finishRefund(a);
        } catch (RuntimeException e) {
            // If anything throws while an intent is still journaled, the operation id is written
            // to the audit log. `tick()` skips intents that are not accepted, so the intent waits
            // for `recover()`.
            if (a.intent != null) TradeAuditLog.record("AUCTION_BID_HELD", p, listing, "operation=" + i.operation + ",phase=" + i.phase + ",manual-review-required");
            throw e;
        }
        message(p, "Bid accepted: " + GtsServices.economy().format(amount) + ". Your leading bid is held in escrow.");
        TradeAuditLog.record("AUCTION_BID", p, listing, "cents=" + cents + ",revision=" + a.revision);
    }

    /**
     * Refunds the displaced leader to their bank using a key built from the intent's operation id.
     * No refund is paid when there was no previous leader, when the leader outbid themselves, or
     * when the old amount is 0. The intent is always cleared and saved afterwards. This runs from
     * `bid()`, `tick()` and `recover()`.
     */
    private void finishRefund(AuctionRecord a) {
        AuctionRecord.Intent i = a.intent;
        if (i == null || !i.phase.equals("ACCEPTED")) return;
        if (!i.oldWinner.isEmpty() && !i.oldWinner.equals(i.player) && i.oldAmount > 0) {
            GtsServices.bank().depositOnce(UUID.fromString(i.oldWinner), i.oldName, i.oldAmount / 100D, "auction/refund/" + i.operation);
            ServerPlayer old = server.getPlayerList().getPlayer(UUID.fromString(i.oldWinner));
            if (old != null) message(old, "You were outbid on " + a.title + ". " + GtsServices.economy().format(i.oldAmount / 100D) + " is available in your GTS bank.");
        }
        a.intent = null; save();
    }

    /**
     * Exits at once when unhealthy. Otherwise it first makes sure each local auction listing has a
     * journal entry, then walks a copy of the records.
     */
    public void tick() {
        if (unhealthy) return;
        try {
            for (TradeListing l : GtsServices.repository().localListings()) if (auction(l)) record(l);
            for (AuctionRecord a : List.copyOf(state.auctions.values())) {
                // Intents that were never accepted stay untouched until an operator recovers them.
                if (a.intent != null) { if (!a.intent.phase.equals("ACCEPTED")) continue; finishRefund(a); }
                // Records whose captured economy no longer matches the current mode are left
                // alone. Staff returns, which have an empty economy, are always processed.
                if (!a.economy.isEmpty() && !a.economy.equals(GtsConfigManager.config().economyMode)) continue;
                // An expired OPEN auction starts settlement. A record already in SETTLING was
                // interrupted earlier and is finished again.
                if (a.phase.equals("OPEN") && a.ends <= now()) settle(a);
                else if (a.phase.equals("SETTLING")) finishSettlement(a);
            }
        } catch (RuntimeException e) {
            // A single failure holds every later tick and every guarded operation until the
            // journal is inspected.
            unhealthy = true;
            StellarGTS.LOGGER.error("Auction settlement held; inspect commerce journal before reload", e);
        }
    }

    /**
     * Chooses the winner as recipient, or the seller when there were no bids, and snapshots the
     * asset. The record is journaled as SETTLING before the listing is discarded, so an
     * interruption leaves a SETTLING record that `tick()` resumes.
     */
    private void settle(AuctionRecord a) {
        TradeListing l = GtsServices.repository().localById(a.id).orElseThrow(() -> new IllegalStateException("Auction asset missing: " + a.id));
        a.recipient = a.winner.isEmpty() ? a.seller : a.winner;
        a.type = l.type().name(); a.stackJson = ItemStackJson.encode(server, l.stack()).toString();
        StellarTcgBridge.prepareAuction(l, a);
        a.pokemonNbt = l.pokemon() ? NbtStorageCodec.encode(l.pokemonTag()) : "";
        a.phase = "SETTLING"; save();
        finishSettlement(a);
    }

    /**
     * Discards the listing, pays the seller when there is a winner, marks the record READY and
     * notifies players. The payout is the highest bid in cents times the seller multiplier,
     * rounded down to whole cents. For example, 10 000 × 0.95 gives 9 500 cents, so 95.0 is
     * deposited, and 1001 × 0.333 = 333.333 becomes 333 cents.
     */
    private void finishSettlement(AuctionRecord a) {
        GtsServices.repository().discardTransferred(a.id);
        if (!a.winner.isEmpty()) {
            double amount = java.math.BigDecimal.valueOf(a.highest).multiply(java.math.BigDecimal.valueOf(a.sellerMultiplier)).setScale(0, java.math.RoundingMode.DOWN).longValueExact() / 100D;
            // Deposited under the key "auction/sale/<id>" and only when the payout is positive.
            if (amount > 0) GtsServices.bank().depositOnce(UUID.fromString(a.seller), a.sellerName, amount, "auction/sale/" + a.id);
        }
        a.phase = "READY"; save();
        StellarTcgBridge.settledAuction(a);
        // An empty economy marks a moderation return: the seller gets a private message instead of
        // a broadcast.
        if (!a.economy.isEmpty()) announce(a.winner.isEmpty() ? "Auction ended without bids: " + a.title + ". The seller can reclaim it." : a.winnerName + " won " + a.title + " for " + GtsServices.economy().format(a.highest / 100D));
        else { ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(a.seller)); if (owner != null) message(owner, "A listing was returned to your claim inbox: " + a.title); }
        TradeAuditLog.record(a.economy.isEmpty() ? "STAFF_RETURN_READY" : "AUCTION_SETTLED", null, null, "id=" + a.id + ",recipient=" + a.recipient + ",cents=" + a.highest);
    }

    /**
     * Ids of every record not yet DONE or CANCELLED, meaning the asset is still held by the
     * journal.
     */
    public java.util.List<String> tcgCustody() {
        return state.auctions.values().stream().filter(a -> Set.of("CREATING", "OPEN", "SETTLING", "READY", "DELIVERING").contains(a.phase)).map(a -> a.id).toList();
    }

    /**
     * True only for an auction with a winner whose settlement has reached READY or later.
     */
    public boolean tcgSettled(String id) {
        AuctionRecord a = state.auctions.get(id);
        return a != null && !a.winner.isBlank() && Set.of("READY", "DELIVERING", "DONE").contains(a.phase);
    }

    /**
     * Only the recipient of a READY record can claim. Phase DELIVERING is saved before the asset
     * is handed over, so an interrupted delivery stays DELIVERING for operator review and is never
     * handed out twice by this path.
     */
    public void claim(ServerPlayer p, String id) {
        healthy(); permission(p, GtsPermissions.AUCTION_CLAIM);
        AuctionRecord a = state.auctions.get(id);
        if (a == null || !a.recipient.equals(p.getUUID().toString()) || !a.phase.equals("READY")) throw new IllegalArgumentException("No claimable asset found");
        ItemStack stack = ItemStackJson.decode(server, JsonParser.parseString(a.stackJson));
        boolean pokemon = a.type.equals("POKEMON");
        // Pokemon need room in Pokemon storage. Items must be non-empty and within their maximum
        // stack size, and they need a free inventory slot unless the TCG vault is preferred for
        // this claim.
        if (pokemon ? !PixelmonBridge.canReceivePokemon(p) : stack.isEmpty() || stack.getCount() > stack.getMaxStackSize() || p.getInventory().getFreeSlot() < 0 && !StellarTcgBridge.vaultPreferred(p, id, stack)) throw new IllegalArgumentException("Make room in your inventory or Pokemon storage first");
        a.phase = "DELIVERING"; save();
        boolean delivered;
        // The vault is tried first. Otherwise the stack must be added to the inventory in full,
        // leaving it empty.
        try { delivered = pokemon ? PixelmonBridge.givePokemon(p, NbtStorageCodec.decode(a.pokemonNbt)) : StellarTcgBridge.deliverVault(p, id, stack) || p.getInventory().add(stack) && stack.isEmpty(); }
        catch (RuntimeException vaultFailure) { a.phase = "READY"; save(); throw new IllegalArgumentException("Vault delivery could not complete. Make room in the vault or change your TCG delivery preference, then claim again."); }
        // A failed delivery that did not throw stays DELIVERING. `recover()` resolves it with
        // "delivery-confirmed" or "retry-delivery".
        if (!delivered) throw new IllegalStateException("Delivery requires staff review before retrying");
        // Player data is checkpointed before the record is marked DONE.
        checkpoint(p); a.phase = "DONE"; save();
        message(p, "Asset claimed: " + a.title); TradeAuditLog.record("AUCTION_CLAIM", p, null, "id=" + id);
    }

    /**
     * The listing must still exist, and a journal entry is created if it is missing. Only an OPEN
     * auction with no pending intent and no leading bid can be cancelled, and only by its seller
     * unless `admin` is set.
     */
    public void cancel(ServerPlayer p, String id, boolean admin) {
        healthy(); AuctionRecord a = state.auctions.get(id);
        TradeListing l = GtsServices.repository().localById(id).orElseThrow(() -> new IllegalArgumentException("Auction not found"));
        if (a == null) a = record(l);
        permission(p, admin ? GtsPermissions.ADMIN : GtsPermissions.REMOVE);
        if (!a.phase.equals("OPEN") || a.intent != null || !admin && !a.seller.equals(p.getUUID().toString())) throw new IllegalArgumentException("Auction cannot be cancelled");
        if (!a.winner.isEmpty()) throw new IllegalArgumentException("An auction with funded bids cannot be cancelled, including by staff. Let it settle or use recovery after review");
        // Ending the auction now and settling it without a winner routes the asset back to the
        // seller as a READY claim.
        a.ends = now(); settle(a); message(p, "Auction cancelled; the seller can claim the returned asset from the auction inbox.");
    }

    /**
     * Operator repair of a journal stuck mid-operation. "debit-applied" treats a DEBIT_INTENT as
     * charged and completes it, while "debit-not-applied" drops the intent. "delivery-confirmed"
     * ends a delivery as DONE, and "retry-delivery" makes it claimable again. For CREATING,
     * "source-removed" restores a missing listing and opens the auction, while "source-present"
     * discards the listing and cancels. Any action that does not match the journal state throws
     * and changes nothing.
     */
    public void recover(String id, String action) {
        healthy(); AuctionRecord a = state.auctions.get(id); if (a == null) throw new IllegalArgumentException("Unknown auction");
        if (action.equals("debit-applied") && a.intent != null && a.intent.phase.equals("DEBIT_INTENT")) { a.accept(now(), config); save(); finishRefund(a); }
        else if (action.equals("debit-not-applied") && a.intent != null && a.intent.phase.equals("DEBIT_INTENT")) { a.intent = null; save(); }
        else if (action.equals("delivery-confirmed") && a.phase.equals("DELIVERING")) { a.phase = "DONE"; save(); }
        else if (action.equals("retry-delivery") && a.phase.equals("DELIVERING")) { a.phase = "READY"; save(); }
        else if (action.equals("source-removed") && a.phase.equals("CREATING")) { if (GtsServices.repository().localById(id).isEmpty()) GtsServices.repository().restoreAuction(a); a.phase = "OPEN"; save(); }
        else if (action.equals("source-present") && a.phase.equals("CREATING")) { GtsServices.repository().discardTransferred(id); a.phase = "CANCELLED"; save(); }
        else throw new IllegalArgumentException("Recovery does not match the journal state");
        // Only successful recoveries reach the audit log.
        TradeAuditLog.record("AUCTION_OPERATOR_RECOVERY", null, null, "id=" + id + ",action=" + action);
    }

    /**
     * Writes the player's party, PC and player data through the save adapters. Callers run this
     * after moving assets or money and before advancing the journal phase.
     */
    private void checkpoint(ServerPlayer p) {
        StorageProxy.getSaveAdapter().save(StorageProxy.getPartyNow(p), server.registryAccess());
        StorageProxy.getSaveAdapter().save(StorageProxy.getPCForPlayerNow(p), server.registryAccess());
        server.getPlayerList().save(p);
    }

    /**
     * Edits use optimistic revisions. For example, with a stored revision of 4, an input of 4
     * saves as revision 5, and a second client still sending 4 is refused. Changes go to a Gson
     * copy, so a validation failure leaves the stored profile untouched.
     */
    public void saveShop(ServerPlayer p, JsonObject input) {
        String block = AdminService.block(p, "shop");
        if (!block.isEmpty()) throw new IllegalArgumentException(block);
        healthy(); permission(p, GtsPermissions.SHOP_EDIT);
        if (!config.shops || !config.editing) throw new IllegalArgumentException("Shop editing is disabled");
        rate(p, "shop", config.editCooldownMs);
        String owner = p.getUUID().toString();
        ShopProfile old = state.shops.get(owner);
        // A moderated shop cannot be edited by its owner at all.
        if (old != null && (old.moderated || old.revision != input.get("revision").getAsLong())) throw new IllegalArgumentException("Shop was changed or moderated. Refresh before editing");
        // The shop limit applies only to owners who have no shop yet.
        if (old == null && state.shops.size() >= config.maxShops) throw new IllegalArgumentException("The shop limit has been reached");
        ShopProfile shop = old == null ? new ShopProfile() : GSON.fromJson(GSON.toJson(old), ShopProfile.class);
        shop.owner = owner; shop.ownerName = p.getScoreboardName();
        shop.name = ShopProfile.text(input.get("name").getAsString(), 32, false);
        shop.description = ShopProfile.text(input.get("description").getAsString(), 160, true);
        // Names must be unique ignoring case, except against the caller's own shop.
        if (state.shops.values().stream().anyMatch(s -> !s.owner.equals(owner) && s.name.equalsIgnoreCase(shop.name))) throw new IllegalArgumentException("Another shop already uses that name");
        // The logo is replaced only when drawing is enabled and pixels are sent. Otherwise the
        // copy keeps the previous logo.
        if (config.drawing && input.has("pixels")) { shop.pixels = input.get("pixels").getAsString(); shop.colors = GSON.fromJson(input.get("colors"), String[].class); ShopProfile.validateLogo(shop.pixels, shop.colors); }
        // A missing "published" field counts as published.
        shop.published = !input.has("published") || input.get("published").getAsBoolean();
        shop.revision++; state.shops.put(owner, shop); save(); TradeAuditLog.record("SHOP_SAVE", p, null, "revision=" + shop.revision); message(p, "Shop saved: " + shop.name);
    }
    /**
     * Bumping the revision makes any owner edit based on the old revision fail. `saveShop()` also
     * refuses edits while the shop is moderated.
     */
    public void moderate(String owner, boolean hidden) {
        healthy(); ShopProfile shop = state.shops.get(owner); if (shop == null) throw new IllegalArgumentException("Shop not found"); shop.moderated = hidden; shop.revision++; save(); TradeAuditLog.record("SHOP_MODERATE", null, null, "owner=" + owner + ",hidden=" + hidden);
    }

    /**
     * Builds the full client view: feature flags, bank and wallet, source tokens, OPEN auctions
     * keyed by id, the viewer's claims, and the shop directory.
     */
    public JsonObject snapshot(ServerPlayer p, String target) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1); root.addProperty("serverTime", now());
        root.addProperty("adminAvailable", GtsServices.admin() != null && AdminService.canOpen(p.createCommandSourceStack()));
        root.addProperty("auctionsEnabled", config.auctions && GtsConfigManager.config().bankEnabled && GtsConfigManager.config().bankWithdrawEnabled && GtsConfigManager.config().economyMode.equals("pixelmon"));
        root.addProperty("biddingEnabled", config.bidding); root.addProperty("shopsEnabled", config.shops); root.addProperty("editingEnabled", config.editing); root.addProperty("drawingEnabled", config.drawing); root.addProperty("minimumDuration", config.minimumDuration); root.addProperty("maximumDuration", config.maximumDuration);
        root.addProperty("shopTarget", target); root.addProperty("viewer", p.getUUID().toString());
        root.addProperty("bank", GtsServices.bank().balance(p.getUUID()));
        WalletSnapshot.of(p).write(root);
        // Tokens cover the main-hand item and party slots 1 to 6. The client sends one back with a
        // create request.
        JsonObject sources = new JsonObject(); sources.addProperty("ITEM:0", sourceToken(p, false, 0)); for (int slot = 1; slot <= 6; slot++) sources.addProperty("POKEMON:" + slot, sourceToken(p, true, slot)); root.add("sources", sources);
        JsonObject auctions = new JsonObject(); JsonArray claims = new JsonArray();
        for (AuctionRecord a : state.auctions.values()) {
            if (a.phase.equals("OPEN")) {
                JsonObject o = new JsonObject(); o.addProperty("highest", a.highest / 100D); o.addProperty("starting", a.starting / 100D); o.addProperty("minimum", a.minimum(config) / 100D); o.addProperty("ends", a.ends); o.addProperty("revision", a.revision); o.addProperty("bids", a.bids); o.addProperty("leader", a.winnerName); o.addProperty("leading", a.winner.equals(p.getUUID().toString())); o.addProperty("held", a.intent != null); auctions.add(a.id, o);
            }
            // Lists at most 100 READY or DELIVERING records addressed to the viewer.
            if (claims.size() < 100 && a.recipient.equals(p.getUUID().toString()) && (a.phase.equals("READY") || a.phase.equals("DELIVERING"))) {
                JsonObject o = new JsonObject(); o.addProperty("id", a.id); o.addProperty("title", a.title); o.addProperty("type", a.type); o.addProperty("phase", a.phase); claims.add(o);
            }
        }
        root.add("auctions", auctions); root.add("claims", claims);
        List<ShopProfile> shops = state.shops.values().stream().filter(s -> s.published && !s.moderated).sorted(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT))).toList();
        // Pages hold 50 shops. With 0 shops there is still 1 page. With 120 shops, (120 + 49) / 50
        // gives 3 pages, and a stored page of 7 clamps to 2, which shows entries 100 to 119.
        int pages = Math.max(1, (shops.size() + 49) / 50); int page = Math.clamp(directoryPages.getOrDefault(p.getUUID(), 0), 0, pages - 1);
        root.addProperty("shopPage", page); root.addProperty("shopPages", pages); root.add("shops", ShopProfile.toJsonArray(GSON, shops.subList(page * 50, Math.min(shops.size(), page * 50 + 50)))); root.add("myShop", GSON.toJsonTree(state.shops.get(p.getUUID().toString())));
        // Owners always see their own selected shop. Others see it only when it is published and
        // not moderated.
        if (!target.isBlank()) { ShopProfile shop = state.shops.get(target); if (shop != null && (shop.owner.equals(p.getUUID().toString()) || shop.published && !shop.moderated)) root.add("selectedShop", GSON.toJsonTree(shop)); }
        return root;
    }

    public void sync(ServerPlayer p, String target) {
        // Sends nothing to players without the commerce channel.
        if (p.connection.hasChannel(CommercePayload.TYPE)) PacketDistributor.sendToPlayer(p, new CommercePayload(snapshot(p, target).toString()));
    }
    /**
     * "pulse" is a quiet refresh whose permission and rate errors are swallowed. Other actions are
     * limited to one every 250 ms, dispatched, and answered with a snapshot. The snapshot echoes
     * the client's "request" id as "ack" along with success and message. IllegalArgumentException
     * messages reach the player as is. Any other failure is replaced by a generic held message and
     * logged.
     */
    public void handle(ServerPlayer p, String action, String id, JsonObject data) {
        if (action.equals("pulse")) {
            try { permission(p, GtsPermissions.OPEN); rate(p, "pulse", 1000); sync(p, id); } catch (IllegalArgumentException ignored) {}
            return;
        }
        boolean success = false; String result = "";
        try {
            permission(p, GtsPermissions.OPEN); rate(p, "request", 250);
            switch (action) {
                case "auction_item", "auction_pokemon" -> {
                    boolean pokemon = action.equals("auction_pokemon"); int slot = pokemon ? data.get("slot").getAsInt() : 0;
                    // Rejects creation if the reviewed Pokemon or held item no longer matches what
                    // the client saw.
                    if (!data.has("source") || !data.get("source").getAsString().equals(sourceToken(p, pokemon, slot))) throw new IllegalArgumentException("The selected asset changed. Refresh and review it again");
                    create(p, pokemon, slot, data.get("price").getAsDouble(), data.get("duration").getAsInt());
                }
                case "bid" -> bid(p, id, data.get("price").getAsDouble(), data.get("revision").getAsLong());
                case "claim_win" -> claim(p, id);
                case "cancel_auction" -> cancel(p, id, false);
                case "shop_save" -> saveShop(p, data);
                // Only the lower bound is enforced here. `snapshot()` clamps the upper end.
                case "shop_page" -> directoryPages.put(p.getUUID(), Math.max(0, data.get("page").getAsInt()));
                case "bank_withdraw" -> {
                    permission(p, GtsPermissions.BANK); permission(p, GtsPermissions.BANK_WITHDRAW);
                    var r = GtsServices.bank().withdraw(p, 0D);
                    java.util.Map<String, String> values = Map.of("amount", GtsServices.economy().format(r.amount()), "balance", GtsServices.economy().format(r.balance()));
                    if (!r.success()) throw GtsConfigManager.locale().failure(r.messageKey(), values);
                    p.sendSystemMessage(GtsConfigManager.locale().prefixed(r.messageKey(), values));
                }
                // These two actions return without the market refresh or reply snapshot.
                case "admin_open" -> { GtsServices.admin().open(p); return; }
                case "server_shop_open" -> { GtsServices.serverShop().open(p, false); return; }
                case "refresh", "shop_open" -> {} default -> throw new IllegalArgumentException("Unknown commerce action");
            }
            success = true;
        } catch (Exception e) {
            result = e instanceof IllegalArgumentException ? e.getMessage() : "Operation held for safety. Staff should inspect the auction journal.";
            p.sendSystemMessage(GtsConfigManager.locale().error(e instanceof IllegalArgumentException error ? error : new IllegalStateException(result)));
            if (!(e instanceof IllegalArgumentException)) StellarGTS.LOGGER.error("Commerce action held: {} for {}", action, p.getUUID(), e);
        }
        // Runs for both successful and failed actions. Auction creation refreshes the sell view
        // and everything else refreshes browse.
        String view = action.startsWith("auction_") ? "sell" : "browse"; GtsServices.market().refresh(p, 0, "", false, view);
        JsonObject reply = snapshot(p, action.equals("shop_open") ? id : "");
        reply.addProperty("ack", data.has("request") ? data.get("request").getAsString() : ""); reply.addProperty("success", success); reply.addProperty("message", result);
        if (p.connection.hasChannel(CommercePayload.TYPE)) PacketDistributor.sendToPlayer(p, new CommercePayload(reply.toString()));
    }

    private void announce(String text) { if (config.announcements) server.getPlayerList().broadcastSystemMessage(GtsConfigManager.locale().prefixed("broadcast-auction", Map.of("message", text)), false); }
    // Identifies the asset the client reviewed so a swapped party slot or held item is rejected.
    public String sourceToken(ServerPlayer p, boolean pokemon, int slot) {
        // A Pokemon token is that party member's UUID. An out-of-range slot or empty slot gives an
        // empty string.
        if (pokemon) {
            if (slot < 1 || slot > 6) return "";
            Pokemon asset = StorageProxy.getPartyNow(p).get(slot - 1);
            return asset == null ? "" : asset.getUUID().toString();
        }
        if (p.getMainHandItem().isEmpty()) return "";
        // An item token is a hash of the main-hand stack's JSON encoding, independent of the slot
        // argument.
        return CrossCrypto.hash(ItemStackJson.encode(server, p.getMainHandItem()).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Players with the companion client and channel get a JSON sync. All others get the fallback
     * menu.
     */
    public void open(ServerPlayer p, String target) {
        if (GtsServices.clients().hasClient(p.getUUID()) && p.connection.hasChannel(CommercePayload.TYPE)) { GtsServices.market().refresh(p, 0, "", false, "browse"); sync(p, target); }
        else p.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new CommerceMenu(id, inventory, target), Component.literal("StellarGTS / Shops & Auctions")));
    }
    /**
     * Routes a rename through `saveShop()` with the current revision and description, so the same
     * checks apply. Because no "published" field is sent, the shop ends up published.
     */
    public void renameShop(ServerPlayer p, String name) { ShopProfile old = state.shops.get(p.getUUID().toString()); JsonObject data = new JsonObject(); data.addProperty("revision", old == null ? 0 : old.revision); data.addProperty("name", name); data.addProperty("description", old == null ? "" : old.description); saveShop(p, data); }
    /**
     * Returns a detached copy, or null when the owner has no shop.
     */
    public ShopProfile shop(String id) { ShopProfile s = state.shops.get(id); return s == null ? null : GSON.fromJson(GSON.toJson(s), ShopProfile.class); }
    /**
     * Replaces only the commerce settings. The unhealthy flag and the journal are untouched.
     */
    public void reloadSettings() { config = CommerceConfig.load(SimpleYaml.read(GtsConfigManager.root().resolve("commerce.yml"))); }
    /**
     * One row per journal record, including any pending intent's phase, operation id and charge.
     */
    public JsonArray adminAuctions() { JsonArray out = new JsonArray(); for (AuctionRecord a : state.auctions.values()) { JsonObject row = new JsonObject(); row.addProperty("id", a.id); row.addProperty("title", a.title); row.addProperty("seller", a.sellerName); row.addProperty("sellerId", a.seller); row.addProperty("phase", a.phase); row.addProperty("winner", a.winnerName); row.addProperty("recipient", a.recipient); row.addProperty("highest", a.highest / 100D); row.addProperty("bids", a.bids); row.addProperty("ends", a.ends); row.addProperty("revision", a.revision); row.addProperty("intent", a.intent == null ? "" : a.intent.phase); row.addProperty("operation", a.intent == null ? "" : a.intent.operation); row.addProperty("charge", a.intent == null ? 0D : a.intent.charge / 100D); out.add(row); } return out; }
    public JsonArray adminShops() { return ShopProfile.toJsonArray(GSON, state.shops.values()); }
    /**
     * True while any record is in a phase other than DONE or CANCELLED.
     */
    public boolean hasCustody() { return state.auctions.values().stream().anyMatch(a -> !java.util.Set.of("DONE", "CANCELLED").contains(a.phase)); }
    /**
     * Refuses to write while unhealthy.
     */
    public void saveNow() { healthy(); save(); }
    public boolean healthyState() { return !unhealthy; }
    /**
     * Credit listings and listings managed cross-server are refused. An auction can be returned
     * only while OPEN, unfunded and without an intent, in which case it is settled now.
     */
    public void moderationReturn(ServerPlayer actor, TradeListing l) {
        healthy(); AdminService.require(actor, GtsPermissions.ADMIN_MODERATE); if (l.credit() || GtsServices.crossServer().manages(l.id())) throw new IllegalArgumentException("Escrow integrations require the owner's normal return flow");
        if (auction(l)) { AuctionRecord a = record(l); if (!a.winner.isEmpty() || a.intent != null || !a.phase.equals("OPEN")) throw new IllegalArgumentException("Funded or held auctions cannot be cancelled by moderation"); a.ends = now(); settle(a); return; }
        // Each listing id can have only one journal entry, so a second return is refused.
        if (state.auctions.containsKey(l.id())) throw new IllegalArgumentException("A return already exists for this listing");
        // Fixed-price listings are returned through an unfunded journal entry addressed to the seller.
        AuctionRecord a = new AuctionRecord(); a.id = l.id(); a.seller = l.sellerId().toString(); a.sellerName = l.sellerName(); a.title = l.title(); a.starting = 1; a.originalEnd = a.ends = l.expiresAtEpochSeconds(); a.phase = "SETTLING"; a.recipient = a.seller; a.type = l.type().name(); a.economy = ""; a.stackJson = ItemStackJson.encode(server, l.stack()).toString(); a.pokemonNbt = l.pokemon() ? NbtStorageCodec.encode(l.pokemonTag()) : "";
        // The entry has no winner, so no payout is made. `finishSettlement` discards the listing
        // and leaves a READY claim for the seller.
        state.auctions.put(a.id, a); save(); finishSettlement(a);
    }
    /**
     * Detached copies sorted by lowercase name. The result is empty whenever shops are disabled.
     */
    public java.util.List<ShopProfile> publishedShops() { return state.shops.values().stream().filter(s -> config.shops && s.published && !s.moderated).sorted(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT))).map(s -> shop(s.owner)).toList(); }
    public static void message(ServerPlayer p, String text) { p.sendSystemMessage(GtsConfigManager.locale().message(text)); }
    /**
     * One line per record needing operator attention, formatted as id and phase, followed by the
     * intent phase and operation id when an intent exists.
     */
    public java.util.List<String> recovery() { return state.auctions.values().stream().filter(a -> a.intent != null || a.phase.equals("CREATING") || a.phase.equals("DELIVERING") || a.phase.equals("SETTLING")).map(a -> a.id + " " + a.phase + (a.intent == null ? "" : " " + a.intent.phase + " " + a.intent.operation)).toList(); }
    /**
     * The state is saved before the store is closed, and the store is closed even when that save fails.
     */
    @Override public void close() { try { save(); } finally { store.close(); } }
}
