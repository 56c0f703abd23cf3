/*
 * Connects the local GTS market to a shared MySQL ledger, so that listings escrowed on one server
 * can be bought or returned from another. A local JSON journal records each escrow and each
 * purchase or return stage by stage. A single background worker publishes owned escrows as
 * per-realm encrypted envelopes, settles this server's sold or returned rows, replays unfinished
 * journal entries, and rebuilds an immutable cache of other servers' offers. Economy, inventory,
 * saving and cache swaps are handed to the server thread through main(), while ledger calls stay
 * on the worker. close() stops that worker before closing the ledger connection.
 */
package dev.frogs.stellargts.crossserver;

import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import dev.frogs.stellargts.StellarGTS;
import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.service.GtsServices;
import dev.frogs.stellargts.service.TradeAuditLog;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Every ledger call runs on one worker thread, so synchronization passes, purchases and operator
 * resolutions never run in parallel.
 */
public final class CrossServerService implements AutoCloseable {
    private final MinecraftServer server;
    private final CrossServerConfig config;
    /**
     * Instance id written into the network binding and compared with a ledger row's buyerServer to
     * prove that this server owns a transaction.
     */
    private final String identity;
    /**
     * A fresh random value on every construction, so each run presents a new session to
     * CrossLedger.
     */
    private final String session = UUID.randomUUID().toString();
    private final CrossJournal journal;
    /**
     * Maps realm to passkey, with this server's own key inserted first. A configured key with the
     * same realm overwrites the entry. The key set is sent to the ledger on browse and reserve,
     * and one envelope per entry is sealed on publish.
     */
    private final Map<String, String> keys = new LinkedHashMap<>();
    /**
     * A daemon thread, so the worker does not keep the JVM alive on its own.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "StellarGTS-cross-server");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Players with a cross transaction in flight. It blocks a second concurrent transaction, and
     * recover() skips journal entries owned by these players.
     */
    private final Set<UUID> activePlayers = new HashSet<>();
    /**
     * Last attempt time per player, in System.nanoTime units, used for the purchase and remove
     * cooldown.
     */
    private final Map<UUID, Long> lastActions = new HashMap<>();
    /**
     * Operations whose delivery was acknowledged to the ledger during this run. The set lives only
     * in memory, so after a restart recover() acknowledges each DONE entry once more.
     */
    private final Set<String> deliveryReceipts = new HashSet<>();
    /**
     * Aborted operations whose ledger reservation has already been released during this run, so
     * recover() does not query the ledger for them again.
     */
    private final Set<String> releasedReservations = new HashSet<>();
    /**
     * Asset ids published during this run; it is empty after a restart, so every OWNED escrow is
     * offered to the ledger again.
     */
    private final Set<String> publishedEscrows = ConcurrentHashMap.newKeySet();
    /**
     * Hash over the ledger format, currency domain, compatibility id and registry fingerprint. It
     * is sent with browse, reserve and publish.
     */
    private final String compatibility;
    /**
     * Non-blank when the stored network binding changed while journal entries were pending;
     * start() then refuses to synchronize.
     */
    private final String configurationError;
    /**
     * Opened lazily by connect() on the worker. It is closed and set to null after any failed
     * pass, so the next poll reconnects.
     */
    private CrossLedger ledger;
    private volatile boolean closed;
    /**
     * System.nanoTime of the last complete synchronization pass; 0 means none yet, or the last
     * pass failed.
     */
    private volatile long lastSuccess;
    private volatile String health = "Disabled";
    /**
     * Replaced as a whole immutable map on the server thread, so readers see either the old
     * snapshot or the new one, never a partial one.
     */
    private Map<String, TradeListing> cache = Map.of();
    /**
     * Holds every decrypted offer, including those whose listing conversion failed. It can
     * therefore contain ids that cache lacks.
     */
    private Map<String, CrossAsset> assets = Map.of();

    /**
     * Loads or creates this server's passkey, merges the configured passkeys, and derives the
     * compatibility and binding hashes. Any I/O or validation failure is rethrown as
     * IllegalStateException, so no service exists without an identity.
     */
    public CrossServerService(MinecraftServer server, Path root, CrossServerConfig config) {
        this.server = server;
        this.config = config;
        this.identity = GtsServices.instanceId();
        this.journal = new CrossJournal(root.resolve("cross-server/journal.json"));
        try {
            Path keyFile = root.resolve("cross-server/passkey.txt");
            Files.createDirectories(keyFile.getParent());
            // CREATE_NEW makes the write fail rather than overwrite if another process created the
            // file first.
            if (Files.notExists(keyFile)) Files.writeString(keyFile, CrossCrypto.newPasskey() + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            String own = Files.readString(keyFile).trim();
            keys.put(CrossCrypto.realm(own), own);
            for (String passkey : config.passkeys()) keys.put(CrossCrypto.realm(passkey), passkey);
            // Counts distinct realms after deduplication, including the server's own key. For
            // example, the own key plus 32 distinct configured keys gives 33, which is rejected.
            if (keys.size() > 32) throw new IllegalArgumentException("At most 32 market passkeys per server");
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot initialize cross-server identity/passkeys", exception);
        }
        // Servers whose item registry, Pixelmon version, currency domain or compatibility id
        // differ produce different hashes, because the registry fingerprint is included.
        compatibility = CrossCrypto.hash(("sgts-ledger-v1|mc-1.21.1|pixelmon-native|" + config.currencyDomain() + "|" + config.compatibilityId() + "|" + registryFingerprint()).getBytes(StandardCharsets.UTF_8));
        // Ties this instance to one database location and one compatibility hash.
        String binding = CrossCrypto.hash((identity + "|" + config.host() + ":" + config.port() + "/" + config.database() + "|" + compatibility).getBytes(StandardCharsets.UTF_8));
        String bindingError = "";
        try {
            Path file = root.resolve("cross-server/network-binding.txt");
            // A changed network binding is only tolerated when no journal entry is still in flight.
            boolean pending = journal.entries().stream().anyMatch(e -> e.stage() != CrossJournal.Stage.DONE && e.stage() != CrossJournal.Stage.ABORTED && e.stage() != CrossJournal.Stage.RETURNED);
            // With no stored binding, or with every entry DONE, ABORTED or RETURNED, the new
            // binding is simply written. When blocked, the old file is kept, so the block survives
            // restarts until pending entries settle or the configuration is reverted.
            if (Files.exists(file) && pending && !Files.readString(file).trim().equals(binding)) bindingError = "Blocked: network database or compatibility changed while escrows are pending";
            else Files.writeString(file, binding + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot preserve cross-server network binding", exception);
        }
        configurationError = bindingError;
        // A cancelled periodic task is removed from the executor queue instead of lingering.
        worker.setRemoveOnCancelPolicy(true);
    }

    /**
     * Does nothing when disabled, and only logs a recorded binding or prerequisite problem.
     * Otherwise it schedules the first pass immediately and each later pass pollSeconds after the
     * previous one ends, so passes never overlap.
     */
    public void start() {
        if (!config.enabled()) return;
        if (!configurationError.isBlank()) {
            health = configurationError;
            StellarGTS.LOGGER.error("{}", health);
            return;
        }
        GtsServerConfig main = GtsConfigManager.config();
        // Also rejects wallet modes other than server-local, server names over 64 characters, and
        // offline-mode servers unless proxy identities are configured as trusted.
        if (!main.economyMode.equals("pixelmon") || !main.bankEnabled || (!server.usesAuthentication() && !config.trustedProxyIdentities()) || config.compatibilityId().isBlank() || config.serverName().length() > 64 || !config.walletMode().equals("server-local")) {
            health = "Blocked: requires Pixelmon economy, bank, authenticated identities, and compatibility-id";
            StellarGTS.LOGGER.error("Cross-server GTS: {}", health);
            return;
        }
        worker.scheduleWithFixedDelay(this::synchronizeSafely, 0L, config.pollSeconds(), TimeUnit.SECONDS);
    }

    public boolean enabled() { return config.enabled(); }

    /**
     * Example: with pollSeconds 10 the window is 10*3+5 = 35 s. If no pass has succeeded in 35 s,
     * visible() is empty, byId() is null, and escrow and transact refuse.
     */
    public boolean ready() {
        return !closed && lastSuccess != 0L && System.nanoTime() - lastSuccess < TimeUnit.SECONDS.toNanos(config.pollSeconds() * 3L + 5L);
    }

    public String status() {
        // Counts REVIEW entries plus the three intent stages, the same filter reviews() uses.
        long review = journal.entries().stream().filter(e -> e.stage() == CrossJournal.Stage.REVIEW || e.stage() == CrossJournal.Stage.DEBIT_INTENT || e.stage() == CrossJournal.Stage.DELIVERY_INTENT || e.stage() == CrossJournal.Stage.ESCROW_INTENT).count();
        return health + "; visible=" + cache.size() + "; review=" + review + "; groups=" + keys.size() + "; bank-review=" + GtsServices.bank().pendingWithdrawalCount() + "; identity=" + identity;
    }

    public List<CrossJournal.Entry> reviews() {
        return journal.entries().stream().filter(e -> e.stage() == CrossJournal.Stage.REVIEW || e.stage() == CrossJournal.Stage.DEBIT_INTENT || e.stage() == CrossJournal.Stage.DELIVERY_INTENT || e.stage() == CrossJournal.Stage.ESCROW_INTENT).toList();
    }

    /**
     * True for any escrow entry not ABORTED, including DONE ones.
     */
    public boolean manages(String localId) {
        CrossJournal.Entry entry = journal.get("escrow/" + localId);
        return entry != null && entry.stage() != CrossJournal.Stage.ABORTED;
    }

    /**
     * Credit listings are never shared; otherwise the listing's kind must be enabled in the
     * configuration.
     */
    public boolean share(TradeListing listing) {
        return config.enabled() && !listing.credit() && (listing.pokemon() ? config.sharePokemon() : config.shareItems());
    }

    /**
     * Returns false for listings that stay local. Otherwise it journals ESCROW_INTENT before the
     * asset leaves the seller. finishEscrow or abortEscrow then moves the entry on, and one left
     * at ESCROW_INTENT shows up in reviews().
     */
    public boolean beginEscrow(ServerPlayer player, TradeListing listing) {
        if (!share(listing)) return false;
        if (!ready()) throw new IllegalStateException("cross-unavailable");
        // Limits precision to cents. 10.50 strips to 10.5 (scale 1) and passes, 100 becomes 1E+2
        // (scale -2) and passes, and 1.005 has scale 3 and is rejected.
        if (BigDecimal.valueOf(listing.price()).stripTrailingZeros().scale() > 2) throw new IllegalArgumentException("Cross-server prices support at most two decimal places");
        requireNativeAccount(player);
        // A failure in capture, parse or assetKey propagates before anything is journaled.
        CrossAsset asset = CrossAsset.capture(server, identity, config.serverName(), listing);
        // Parsing and keying the captured asset validate it before it is journaled.
        CrossAsset.parse(asset.json(), config.maxPayloadBytes());
        asset.assetKey();
        // The entry is keyed by "escrow/" plus the local id, and the asset id sits in the listing
        // slot that publishedEscrows is compared against.
        journal.put(new CrossJournal.Entry("escrow/" + listing.id(), asset.id(), player.getUUID().toString(), listing.id(), asset.json(), CrossJournal.Stage.ESCROW_INTENT, "Asset removal pending"));
        return true;
    }

    /**
     * Re-captures the listing after removal and saves the seller, then records OWNED with the
     * actual payload, which the next pass publishes. A missing entry makes this a no-op; a missing
     * local listing throws from orElseThrow. Saving before OWNED means a crash in between leaves
     * the entry at ESCROW_INTENT for review.
     */
    public void finishEscrow(ServerPlayer player, String localId) {
        CrossJournal.Entry entry = journal.get("escrow/" + localId);
        if (entry == null) return;
        TradeListing listing = GtsServices.repository().localById(localId).orElseThrow();
        CrossAsset actual = CrossAsset.capture(server, identity, config.serverName(), listing);
        CrossAsset.parse(actual.json(), config.maxPayloadBytes());
        actual.assetKey();
        savePlayer(player);
        journal.put(new CrossJournal.Entry(entry.operation(), entry.listingId(), entry.playerId(), localId, actual.json(), CrossJournal.Stage.OWNED, "Durable source escrow"));
    }

    public void abortEscrow(String localId) {
        CrossJournal.Entry entry = journal.get("escrow/" + localId);
        if (entry != null) journal.put(entry.at(CrossJournal.Stage.ABORTED, "No source asset removed"));
    }

    /**
     * A null seller lists every unexpired offer; a given seller gets all their offers, including
     * expired ones. The query matches title and seller name case-insensitively, and ids against
     * the lowercased query. Results are newest first.
     */
    public List<TradeListing> visible(String query, UUID seller) {
        if (!ready()) return List.of();
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return cache.values().stream().filter(l -> seller == null ? !l.expired() : l.sellerId().equals(seller))
                .filter(l -> needle.isBlank() || l.title().toLowerCase(Locale.ROOT).contains(needle) || l.sellerName().toLowerCase(Locale.ROOT).contains(needle) || l.id().contains(needle))
                .sorted(Comparator.comparingLong(TradeListing::createdAtEpochSeconds).reversed()).toList();
    }

    public TradeListing byId(String id) { return ready() ? cache.get(id) : null; }
    /**
     * Returns an empty string when the id is not among the decrypted assets.
     */
    public String originName(String id) { CrossAsset asset = assets.get(id); return asset == null ? "" : asset.serverName(); }

    /**
     * Checks moderation (purchases only), cooldown, readiness and the "xg-" prefix, market flags,
     * and the per-player lock, answering false on each refusal. The rest runs on the worker:
     * reserve, debit, commit and deliver. At the end the callback gets whether the journal reached
     * DONE, but only if the player is still online.
     */
    public void transact(ServerPlayer player, String id, boolean returning, Consumer<Boolean> finished) {
        if (!returning && !AdminService.block(player, "buy").isEmpty()) { message(player, "moderation-restricted"); finished.accept(false); return; }
        long now = System.nanoTime();
        // Never below 250 ms; for example, a configured 100 ms becomes 250 ms.
        long cooldown = Math.max(250, returning ? GtsConfigManager.config().removeCooldownMs : GtsConfigManager.config().purchaseCooldownMs);
        // The timestamp is stored before the check, so a refused attempt restarts the cooldown
        // window.
        Long previous = lastActions.put(player.getUUID(), now);
        if (previous != null && now - previous < TimeUnit.MILLISECONDS.toNanos(cooldown)) { message(player, "rate-limited"); finished.accept(false); return; }
        if (!ready() || !id.startsWith("xg-")) { message(player, "cross-unavailable"); finished.accept(false); return; }
        GtsServerConfig main = GtsConfigManager.config();
        TradeListing preview = cache.get(id);
        // The lock is taken last, only after every other check has passed. From here on, each exit
        // path removes it.
        if (!main.marketEnabled || (returning ? !main.removingEnabled : !main.buyingEnabled) || preview == null || !activePlayers.add(player.getUUID())) { message(player, "transaction-locked"); finished.accept(false); return; }
        String operation = UUID.randomUUID().toString();
        UUID playerId = player.getUUID();
        String playerName = player.getScoreboardName();
        CrossAsset previewAsset = assets.get(id);
        // Journaled before any ledger call, carrying the preview payload. The localId slot holds
        // "BUY" or "RETURN", which debit and deliver branch on.
        CrossJournal.Entry intent = new CrossJournal.Entry(operation, id, playerId.toString(), returning ? "RETURN" : "BUY", previewAsset.json(), CrossJournal.Stage.RESERVED, "Reservation intent; no debit");
        // If the journal cannot be written, the lock is released and nothing reaches the ledger.
        try { journal.put(intent); } catch (RuntimeException exception) { activePlayers.remove(playerId); message(player, "cross-held"); finished.accept(false); return; }
        message(player, "cross-processing");
        // Reserve, debit, commit and deliver, journaling each step so a crash can be recovered or reviewed.
        worker.execute(() -> {
            CrossJournal.Entry entry = intent;
            try {
                // Reserves the row for this operation against all known realms and this
                // compatibility hash.
                CrossLedger.Offer offer = ledger.reserve(id, operation, playerId.toString(), playerName, List.copyOf(keys.keySet()), compatibility, returning);
                // The payload is decrypted and checked against the offer row. It then replaces the
                // preview as the entry's payload.
                CrossAsset asset = decrypt(offer);
                asset.verify(offer);
                entry = new CrossJournal.Entry(operation, id, playerId.toString(), returning ? "RETURN" : "BUY", asset.json(), CrossJournal.Stage.RESERVED, "Ledger reserved");
                journal.put(entry);
                CrossJournal.Entry reserved = entry;
                // Runs on the server thread. False means no money was taken.
                boolean paid = main(() -> debit(playerId, reserved));
                if (!paid) { ledger.release(id, operation); journal.put(entry.at(CrossJournal.Stage.ABORTED, "No debit")); main(() -> { message(online(playerId), "cross-declined"); return null; }); return; }
                // Commits only once DEBITED is persisted. A crash before this line leaves a
                // DEBITED entry, which recover() commits.
                ledger.commit(id, operation, returning);
                // Re-read because debit() wrote DEBITED under this operation.
                entry = journal.get(operation).at(CrossJournal.Stage.COMMITTED, "Ledger committed");
                journal.put(entry);
                CrossJournal.Entry committed = entry;
                // deliver may return without DONE, for example when the player is offline or has
                // no room. The entry then stays COMMITTED and recover() retries it on each pass.
                main(() -> { deliver(committed); return null; });
                if (journal.get(operation).stage() == CrossJournal.Stage.DONE) {
                    ledger.acknowledgeDelivery(id, operation);
                    deliveryReceipts.add(operation);
                }
            } catch (Exception exception) {
                health = "Transaction held: " + exception.getClass().getSimpleName();
                TradeAuditLog.record("CROSS_TRANSACTION_HELD", null, null, "operation=" + operation + "," + exception.getClass().getSimpleName());
                if (entry != null) {
                    CrossJournal.Entry persisted = journal.get(operation);
                    if (persisted != null && (persisted.stage() == CrossJournal.Stage.DEBIT_INTENT || persisted.stage() == CrossJournal.Stage.DELIVERY_INTENT)) journal.put(persisted.at(CrossJournal.Stage.REVIEW, "Ambiguous " + persisted.stage() + "; manual review required"));
                }
                try { main(() -> { message(online(playerId), "cross-held"); return null; }); } catch (Exception ignored) { }
            } finally {
                try {
                    // Removes the listing from the cache because its ledger state has changed,
                    // whatever the outcome.
                    main(() -> { activePlayers.remove(playerId); cache = without(cache, id); if (online(playerId) != null) finished.accept(journal.get(operation) != null && journal.get(operation).stage() == CrossJournal.Stage.DONE); return null; });
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Returns true only after DEBITED is journaled. Returns skip moderation and money. Delivery
     * room is checked before charging, so a buyer is not charged for an asset that cannot be
     * handed over now.
     */
    private boolean debit(UUID buyer, CrossJournal.Entry entry) {
        ServerPlayer player = online(buyer);
        if (player == null) return false;
        if (!entry.localId().equals("RETURN") && !AdminService.block(player, "buy").isEmpty()) return false;
        TradeListing listing = CrossAsset.parse(entry.payload(), config.maxPayloadBytes()).listing(server);
        if (!canDeliver(player, listing)) return false;
        if (!entry.localId().equals("RETURN") && !GtsServices.repository().crossReceiveAllowed(listing)) return false;
        if (entry.localId().equals("RETURN")) { journal.put(entry.at(CrossJournal.Stage.DEBITED, "Owner return; no money")); return true; }
        PlayerPartyStorage account = requireNativeAccount(player);
        // The value is used as an unscaled amount at scale 2; for example, 1050 becomes 10.50.
        BigDecimal amount = BigDecimal.valueOf(CrossAsset.money(listing.price()), 2);
        if (!account.hasBalance(amount)) return false;
        // Written before take(), so a crash during the charge leaves DEBIT_INTENT, which goes to
        // review.
        journal.put(entry.at(CrossJournal.Stage.DEBIT_INTENT, "Pixelmon debit pending"));
        if (!account.take(amount)) { journal.put(entry.at(CrossJournal.Stage.RESERVED, "Pixelmon declined without debit")); return false; }
        // The balance is saved to disk before DEBITED is recorded.
        savePlayer(player);
        journal.put(entry.at(CrossJournal.Stage.DEBITED, "Pixelmon debit persisted"));
        return true;
    }

    /**
     * Returns silently, leaving the stage unchanged, when the buyer is offline or lacks room.
     * DELIVERY_INTENT is written before the give, so an interruption goes to review.
     */
    private void deliver(CrossJournal.Entry entry) {
        ServerPlayer player = online(UUID.fromString(entry.playerId()));
        if (player == null) return;
        TradeListing listing = CrossAsset.parse(entry.payload(), config.maxPayloadBytes()).listing(server);
        if (!canDeliver(player, listing)) { message(player, "cross-delivery-pending"); return; }
        journal.put(entry.at(CrossJournal.Stage.DELIVERY_INTENT, "Asset delivery pending"));
        boolean delivered;
        if (listing.pokemon()) delivered = PixelmonBridge.givePokemon(player, listing.pokemonTag());
        else { ItemStack stack = listing.stack(); delivered = player.getInventory().add(stack) && stack.isEmpty(); }
        if (!delivered) throw new IllegalStateException("Ambiguous partial delivery");
        savePlayer(player);
        journal.put(entry.at(CrossJournal.Stage.DONE, "Asset delivery persisted"));
        TradeAuditLog.record("CROSS_DELIVERED", player, listing, "operation=" + entry.operation());
        message(player, entry.localId().equals("RETURN") ? "cross-returned" : "cross-purchased");
        // The event is "purchaser" for a purchase, "expired" for the return of an expired listing,
        // and "remover" otherwise.
        GtsServices.webhooks().publish(entry.localId().equals("RETURN") ? listing.expired() ? "expired" : "remover" : "purchaser", listing, player, Map.of("cross_server", "Yes", "origin_server", originName(listing.id()), "transaction_id", entry.operation()));
    }

    /**
     * Runs one pass: connect, heartbeat, publish owned escrows, settle this server's sold or
     * returned rows, recover the journal, then rebuild the offer cache. Any exception marks the
     * service unavailable and drops the connection. Later passes redo each step from the journal
     * and ledger state.
     */
    private void synchronizeSafely() {
        if (closed) return;
        try {
            connect();
            ledger.heartbeat(config.serverName());
            List<CrossAsset> exports = journal.entries().stream()
                    .filter(entry -> entry.operation().startsWith("escrow/") && entry.stage() == CrossJournal.Stage.OWNED)
                    .filter(entry -> !publishedEscrows.contains(entry.listingId())).map(entry -> CrossAsset.parse(entry.payload(), config.maxPayloadBytes())).toList();
            for (CrossAsset asset : exports) {
                Map<String, String> envelopes = new HashMap<>();
                keys.forEach((realm, key) -> envelopes.put(realm, CrossCrypto.seal(key, asset.id(), asset.json())));
                // Example: 1050 cents with tax enabled and a 0.9 multiplier gives round(945.0) =
                // 945 cents payout.
                long payout = GtsConfigManager.config().enableTax ? Math.round(asset.cents() * GtsConfigManager.config().taxSellerMultiplier) : asset.cents();
                try {
                    ledger.publish(new CrossLedger.Offer(asset.id(), identity, asset.localId(), asset.seller(), asset.sellerName(), asset.cents(), payout, asset.expires(), compatibility, "AVAILABLE", null, null, null, null, "", "", false), envelopes, asset.assetKey());
                    publishedEscrows.add(asset.id());
                } catch (SQLException exception) {
                    // SQLState 45000 is the ledger's signal for a duplicate asset; anything else is a real failure.
                    if (!"45000".equals(exception.getSQLState())) throw exception;
                    CrossJournal.Entry held = journal.get("escrow/" + asset.localId());
                    journal.put(held.at(CrossJournal.Stage.REVIEW, "Duplicate network Pokemon UUID; manual review required"));
                }
            }
            // Only SOLD or RETURNED rows are processed. For each one the local escrow record is
            // discarded, the payout is deposited if it is still unapplied, and the escrow entry is
            // marked DONE.
            for (CrossLedger.Offer row : ledger.homeRows()) {
                if (!row.state().equals("SOLD") && !row.state().equals("RETURNED")) continue;
                main(() -> {
                    GtsServices.repository().discardTransferred(row.localId());
                    if (row.state().equals("SOLD") && !row.payoutApplied() && row.payoutCents() > 0L) {
                        // Cents are converted to currency, for example 945 becomes 9.45. The
                        // deposit is keyed by "cross/" plus the row id.
                        GtsServices.bank().depositOnce(UUID.fromString(row.seller()), row.sellerName(), row.payoutCents() / 100.0, "cross/" + row.id());
                    }
                    return null;
                });
                // Payout and origin are acknowledged only after the server-thread work returns, so
                // a failure before this point leaves the row to be processed again.
                if (row.state().equals("SOLD") && !row.payoutApplied()) ledger.acknowledgePayout(row.id());
                CrossJournal.Entry escrow = journal.get("escrow/" + row.localId());
                if (escrow != null && escrow.stage() != CrossJournal.Stage.DONE) journal.put(escrow.at(CrossJournal.Stage.DONE, "Source escrow consumed; settlement recorded"));
                ledger.acknowledgeOrigin(row.id());
            }
            recover();
            Map<String, CrossAsset> incoming = new LinkedHashMap<>();
            // Running total of decrypted JSON characters across accepted offers.
            int chars = 0;
            for (CrossLedger.Offer offer : ledger.browse(List.copyOf(keys.keySet()), compatibility, config.maxListings())) {
                // Skips an offer id already accepted in this pass.
                if (incoming.containsKey(offer.id())) continue;
                try {
                    CrossAsset asset = decrypt(offer);
                    asset.verify(offer);
                    // Offers of a kind this server does not share are skipped and do not count
                    // toward the limits.
                    if (asset.type().equals("ITEM") ? !config.shareItems() : !config.sharePokemon()) continue;
                    chars += asset.json().length();
                    // The offer that crosses a limit is dropped and browsing stops. For example,
                    // 640,000 characters plus a 20,000-character asset gives 660,000, above
                    // 650,000, so the loop breaks.
                    if (incoming.size() >= config.maxListings() || chars > 650_000) break;
                    incoming.put(asset.id(), asset);
                } catch (RuntimeException rejected) {
                    StellarGTS.LOGGER.warn("Rejected cross-server asset {}: {}", offer.id(), rejected.getClass().getSimpleName());
                }
            }
            main(() -> {
                Map<String, TradeListing> listings = new LinkedHashMap<>();
                incoming.forEach((id, asset) -> {
                    try { listings.put(id, asset.listing(server)); }
                    catch (RuntimeException ignored) { StellarGTS.LOGGER.warn("Cross-server asset {} is not compatible with local registries", id); }
                });
                assets = Map.copyOf(incoming);
                cache = Map.copyOf(listings);
                return null;
            });
            lastSuccess = System.nanoTime();
            health = "Connected";
        } catch (Exception exception) {
            // Zeroing makes ready() false at once instead of after its window expires.
            lastSuccess = 0L;
            health = "Unavailable: " + exception.getClass().getSimpleName();
            StellarGTS.LOGGER.warn("Cross-server GTS synchronization stopped safely: {}", exception.getClass().getSimpleName());
            if (ledger != null) ledger.close();
            ledger = null;
        }
    }

    /**
     * Walks every journal entry except escrow entries and already-released aborts. It acknowledges
     * DONE deliveries and moves interrupted intents to REVIEW. It releases stale reservations,
     * commits DEBITED entries, and retries delivery for COMMITTED ones.
     */
    private void recover() throws Exception {
        for (CrossJournal.Entry entry : journal.entries()) {
            if (entry.operation().startsWith("escrow/") || (entry.stage() == CrossJournal.Stage.ABORTED && releasedReservations.contains(entry.operation()))) continue;
            if (entry.stage() == CrossJournal.Stage.DONE) {
                if (!deliveryReceipts.contains(entry.operation())) {
                    ledger.acknowledgeDelivery(entry.listingId(), entry.operation());
                    deliveryReceipts.add(entry.operation());
                }
                continue;
            }
            // REVIEW and OWNED entries wait for an operator. Entries of a player with a live
            // transaction are skipped so this does not race transact.
            if (entry.stage() == CrossJournal.Stage.REVIEW || entry.stage() == CrossJournal.Stage.OWNED || isActivePlayer(entry.playerId())) continue;
            // An interrupted debit or delivery cannot be decided automatically.
            if (entry.stage() == CrossJournal.Stage.DEBIT_INTENT || entry.stage() == CrossJournal.Stage.DELIVERY_INTENT) {
                journal.put(entry.at(CrossJournal.Stage.REVIEW, "Restart during " + entry.stage())); continue;
            }
            // Releases the ledger reservation only if it is still held by this operation. A
            // RESERVED entry whose row was already sold or returned to this operation has no local
            // debit record and goes to REVIEW; otherwise it is aborted.
            if (entry.stage() == CrossJournal.Stage.RESERVED || entry.stage() == CrossJournal.Stage.ABORTED) {
                CrossLedger.Offer row = ledger.find(entry.listingId(), false);
                if (row != null && row.state().equals("RESERVED") && entry.operation().equals(row.operation())) ledger.release(entry.listingId(), entry.operation());
                if (entry.stage() == CrossJournal.Stage.RESERVED) {
                    if (row != null && entry.operation().equals(row.operation()) && (row.state().equals("SOLD") || row.state().equals("RETURNED"))) {
                        journal.put(entry.at(CrossJournal.Stage.REVIEW, "Ledger committed without local payment record"));
                    } else {
                        journal.put(entry.at(CrossJournal.Stage.ABORTED, "Recovered before debit"));
                    }
                }
                if (journal.get(entry.operation()).stage() == CrossJournal.Stage.ABORTED) releasedReservations.add(entry.operation());
            }
            // Uses the same "RETURN" marker to tell the ledger whether this is a return.
            if (entry.stage() == CrossJournal.Stage.DEBITED) {
                ledger.commit(entry.listingId(), entry.operation(), entry.localId().equals("RETURN"));
                journal.put(entry.at(CrossJournal.Stage.COMMITTED, "Recovered ledger commit"));
            }
            // Re-read so that a commit made just above is delivered in the same pass.
            CrossJournal.Entry current = journal.get(entry.operation());
            if (current.stage() == CrossJournal.Stage.COMMITTED) {
                CrossLedger.Offer row = ledger.find(entry.listingId(), false);
                // A mismatch throws out of the whole pass, so the service reports unavailable
                // while this entry stays COMMITTED.
                if (row == null || !entry.operation().equals(row.operation()) || !identity.equals(row.buyerServer()) || (!row.state().equals("SOLD") && !row.state().equals("RETURNED"))) throw new IllegalStateException("Committed journal disagrees with ledger");
                main(() -> { deliver(current); return null; });
            }
        }
    }

    private boolean isActivePlayer(String id) throws Exception {
        // Read on the server thread, where the lock set is updated.
        return main(() -> activePlayers.contains(UUID.fromString(id)));
    }

    /**
     * Handles operator actions on the worker and replies through the server thread. A "bank/"
     * operation acknowledges a withdrawal review only. Escrow entries accept escrow-confirmed or
     * escrow-abort. Transactions accept debit-confirmed, not-debited, delivery-confirmed or
     * retry-delivery, each only for a matching ledger row and journal stage. Any failure is
     * reported as a rejection.
     */
    public void resolve(String operation, String action, Consumer<String> reply) {
        worker.execute(() -> {
            try {
                if (operation.startsWith("bank/") && action.equals("withdrawal-confirmed")) { main(() -> { GtsServices.bank().acknowledgeWithdrawal(operation.substring(5)); reply.accept("Withdrawal review acknowledged. No balances were changed."); return null; }); return; }
                CrossJournal.Entry entry = journal.get(operation);
                if (entry == null) throw new IllegalArgumentException("Unknown operation");
                if (entry.operation().startsWith("escrow/")) {
                    if (entry.stage() != CrossJournal.Stage.ESCROW_INTENT && entry.stage() != CrossJournal.Stage.REVIEW) throw new IllegalArgumentException("Escrow is not awaiting review");
                    main(() -> {
                        if (action.equals("escrow-confirmed")) {
                            // Confirming requires the local escrow record and an online seller, so
                            // the save checkpoint can run before OWNED is recorded.
                            if (GtsServices.repository().localById(entry.localId()).isEmpty()) throw new IllegalArgumentException("Local escrow record absent");
                            ServerPlayer seller = online(UUID.fromString(entry.playerId()));
                            if (seller == null) throw new IllegalArgumentException("Seller must be online for persistence checkpoint");
                            savePlayer(seller);
                            journal.put(entry.at(CrossJournal.Stage.OWNED, "Operator verified source asset removed"));
                        } else if (action.equals("escrow-abort")) {
                            GtsServices.repository().discardTransferred(entry.localId());
                            journal.put(entry.at(CrossJournal.Stage.ABORTED, "Operator verified asset still with seller; escrow discarded"));
                        } else throw new IllegalArgumentException("Expected escrow-confirmed or escrow-abort");
                        TradeAuditLog.record("CROSS_ADMIN_RESOLVE", null, null, "operation=" + operation + ",action=" + action);
                        reply.accept("Escrow resolution recorded.");
                        return null;
                    });
                    return;
                }
                CrossLedger.Offer row = ledger.find(entry.listingId(), false);
                // The row must be reserved or sold by this exact operation and by this server.
                if (row == null || !operation.equals(row.operation()) || !identity.equals(row.buyerServer())) throw new IllegalArgumentException("Ledger does not belong to this operation/server");
                if (action.equals("debit-confirmed") && row.state().equals("RESERVED") && (entry.stage() == CrossJournal.Stage.REVIEW || entry.stage() == CrossJournal.Stage.DEBIT_INTENT)) journal.put(entry.at(CrossJournal.Stage.DEBITED, "Operator verified debit"));
                else if (action.equals("not-debited") && row.state().equals("RESERVED") && (entry.stage() == CrossJournal.Stage.REVIEW || entry.stage() == CrossJournal.Stage.DEBIT_INTENT || entry.stage() == CrossJournal.Stage.RESERVED)) { journal.put(entry.at(CrossJournal.Stage.ABORTED, "Operator verified no debit")); ledger.release(entry.listingId(), operation); }
                else if (action.equals("delivery-confirmed") && (row.state().equals("SOLD") || row.state().equals("RETURNED")) && (entry.stage() == CrossJournal.Stage.REVIEW || entry.stage() == CrossJournal.Stage.DELIVERY_INTENT)) journal.put(entry.at(CrossJournal.Stage.DONE, "Operator verified asset delivered"));
                else if (action.equals("retry-delivery") && (row.state().equals("SOLD") || row.state().equals("RETURNED")) && (entry.stage() == CrossJournal.Stage.REVIEW || entry.stage() == CrossJournal.Stage.DELIVERY_INTENT)) journal.put(entry.at(CrossJournal.Stage.COMMITTED, "Operator verified asset absent; retry authorized"));
                else throw new IllegalArgumentException("Action does not match transaction state");
                TradeAuditLog.record("CROSS_ADMIN_RESOLVE", null, null, "operation=" + operation + ",action=" + action);
                main(() -> { reply.accept("Resolution recorded. Check /gts cross status after synchronization."); return null; });
            } catch (Exception exception) {
                try { main(() -> { reply.accept("Resolution rejected: " + exception.getClass().getSimpleName()); return null; }); } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Opens a connection only when none is held. The database name and SSL mode are checked
     * against fixed patterns before the URL is built; multi-statement queries are off, the connect
     * timeout is 5 s and the socket timeout 10 s.
     */
    private void connect() throws Exception {
        if (ledger != null) return;
        if (!config.database().matches("[A-Za-z0-9_]{1,64}") || !config.sslMode().matches("VERIFY_IDENTITY|VERIFY_CA|REQUIRED|DISABLED")) throw new IllegalArgumentException("Invalid database name or SSL mode");
        Class.forName("com.mysql.cj.jdbc.Driver");
        Properties properties = new Properties();
        properties.setProperty("user", config.username());
        properties.setProperty("password", config.password());
        properties.setProperty("sslMode", config.sslMode());
        properties.setProperty("allowMultiQueries", "false");
        properties.setProperty("connectTimeout", "5000");
        properties.setProperty("socketTimeout", "10000");
        ledger = new CrossLedger(DriverManager.getConnection("jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database(), properties), identity, session);
    }

    /**
     * An offer whose realm has no local passkey is rejected. The size cap is applied both when
     * opening the envelope and when parsing it.
     */
    private CrossAsset decrypt(CrossLedger.Offer offer) {
        String passkey = keys.get(offer.realm());
        if (passkey == null) throw new IllegalArgumentException("Passkey removed");
        return CrossAsset.parse(CrossCrypto.open(passkey, offer.id(), offer.envelope(), config.maxPayloadBytes()), config.maxPayloadBytes());
    }

    /**
     * Accepts only a bank account that is the very party storage object, so that savePlayer
     * persists the balance along with the party.
     */
    private static PlayerPartyStorage requireNativeAccount(ServerPlayer player) {
        if (BankAccountProxy.hasImplementation() && BankAccountProxy.getBankAccountNow(player) instanceof PlayerPartyStorage account) {
            if (account != StorageProxy.getPartyNow(player)) throw new IllegalStateException("Pixelmon account is not the storage being persisted");
            return account;
        }
        throw new IllegalStateException("Cross-server GTS requires the native persistent Pixelmon account");
    }

    public void validateBankAccount(ServerPlayer player) {
        if (!GtsConfigManager.config().economyMode.equals("pixelmon")) throw new IllegalStateException("Cross-server bank funds require Pixelmon economy");
        requireNativeAccount(player);
    }

    public void checkpointBankAccount(ServerPlayer player) { savePlayer(player); }

    /**
     * Saves the party and the PC through Pixelmon's save adapter, then the vanilla player data.
     */
    private void savePlayer(ServerPlayer player) {
        StorageProxy.getSaveAdapter().save(StorageProxy.getPartyNow(player), server.registryAccess());
        StorageProxy.getSaveAdapter().save(StorageProxy.getPCForPlayerNow(player), server.registryAccess());
        server.getPlayerList().save(player);
    }

    /**
     * Items need at least one empty inventory slot; Pokémon defer to PixelmonBridge.
     */
    private static boolean canDeliver(ServerPlayer player, TradeListing listing) {
        return listing.pokemon() ? PixelmonBridge.canReceivePokemon(player) : player.getInventory().getFreeSlot() >= 0;
    }

    private ServerPlayer online(UUID id) { return server.getPlayerList().getPlayer(id); }
    private static void message(ServerPlayer player, String key) { if (player != null) player.sendSystemMessage(GtsConfigManager.locale().prefixed(key, Map.of())); }

    // Runs work on the server thread and waits for its result.
    private <T> T main(Callable<T> work) throws Exception {
        if (closed) throw new IllegalStateException("Cross-server service stopped");
        // Passes server::execute as the executor, a check that the service is still open, and a
        // 30,000 ms limit to CrossThreadGate.
        return CrossThreadGate.call(server::execute, work, () -> !closed, 30_000L);
    }

    /**
     * Item ids are sorted so that registration order does not change the hash; the Pixelmon
     * version is appended.
     */
    private String registryFingerprint() {
        StringBuilder ids = new StringBuilder();
        BuiltInRegistries.ITEM.keySet().stream().sorted().forEach(id -> ids.append(id).append('\n'));
        ModList.get().getMods().stream().filter(mod -> mod.getModId().equals("pixelmon")).forEach(mod -> ids.append(mod.getModId()).append(':').append(mod.getVersion()));
        return CrossCrypto.hash(ids.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copy-on-write: returns a new immutable map and leaves the original untouched.
     */
    private static <T> Map<String, T> without(Map<String, T> original, String id) {
        Map<String, T> copy = new HashMap<>(original); copy.remove(id); return Map.copyOf(copy);
    }

    @Override
    public void close() {
        // Set first, so that main() refuses new work and pending passes exit early.
        closed = true;
        lastSuccess = 0L;
        worker.shutdownNow();
        try {
            // If the worker is still running after 15 s, this throws instead of closing the ledger
            // under it.
            if (!worker.awaitTermination(15L, TimeUnit.SECONDS)) throw new IllegalStateException("Cross-server worker has not stopped; refusing unsafe reload");
        } catch (InterruptedException exception) { Thread.currentThread().interrupt(); throw new IllegalStateException(exception); }
        if (ledger != null) ledger.close();
    }
}
