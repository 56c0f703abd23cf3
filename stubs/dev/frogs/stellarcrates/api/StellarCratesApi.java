// Stand-in for the StellarCrates API reached by reflection: not part of the mod.
package dev.frogs.stellarcrates.api;

import dev.frogs.stellarcrates.storage.JdbcCrateRepository.InsufficientCreditsException;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Credits per player and credit id, kept in memory; a market escrow holds a seller's credits until settled or returned. */
public final class StellarCratesApi {
    public enum State { ACTIVE, PURCHASING, PAYMENT_RECORDED, SOLD, PAYOUT_CLAIMED, CANCELLED }
    public record Credit(String creditId, String displayName, String iconId, long available) {}
    public record Escrow(String listingId, UUID sellerId, String creditId, long amount, State state, UUID buyerId,
                         String purchaseId, long expiresAt, String payoutId) {
        Escrow to(State s, UUID buyer, String purchase, String payout) {
            return new Escrow(listingId, sellerId, creditId, amount, s, buyer, purchase, expiresAt, payout);
        }
    }
    /** The console host defines no crates, so the catalogue is always empty. */
    public record Catalog(Map<String, Object> crates) {}

    private static final Map<UUID, Map<String, Long>> CREDITS = new HashMap<>();
    private static final Map<String, Escrow> ESCROWS = new HashMap<>();
    private static final Map<String, Long> APPLIED = new HashMap<>();

    private StellarCratesApi() {}

    public static int apiVersion() { return 3; }

    /** Stub-only: what the console host's {@code credits <player> <credit id> <amount>} adds. */
    public static synchronized long give(UUID player, String creditId, long amount) { return add(player, creditId, amount); }

    /** Stub-only: a player's balance of one credit. */
    public static synchronized long balance(UUID player, String creditId) {
        return CREDITS.getOrDefault(player, Map.of()).getOrDefault(creditId, 0L);
    }

    public static CompletableFuture<List<Credit>> marketCredits(UUID player) {
        return run(() -> CREDITS.getOrDefault(player, Map.of()).entrySet().stream().filter(e -> e.getValue() > 0)
                .map(e -> new Credit(e.getKey(), name(e.getKey()), "minecraft:paper", e.getValue())).toList());
    }

    public static CompletableFuture<Escrow> createMarketEscrow(String marketplace, String listingId, UUID sellerId, String sellerName,
                                                               String creditId, long amount, long expiresAtMillis, String actor) {
        return run(() -> {
            Escrow old = ESCROWS.get(marketplace + "/" + listingId);
            if (old != null) {
                if (old.sellerId().equals(sellerId) && old.creditId().equals(creditId) && old.amount() == amount) return old;
                throw new IllegalStateException("Escrow " + listingId + " already exists");
            }
            if (amount <= 0) throw new IllegalArgumentException("Amount must be positive");
            take(sellerId, creditId, amount);
            Escrow e = new Escrow(listingId, sellerId, creditId, amount, State.ACTIVE, null, null, expiresAtMillis, null);
            ESCROWS.put(marketplace + "/" + listingId, e);
            return e;
        });
    }

    public static CompletableFuture<Escrow> beginMarketPurchase(String marketplace, String listingId, UUID buyerId, String purchaseId, String actor) {
        return step(marketplace, listingId, buyerId, purchaseId, State.ACTIVE, State.PURCHASING, false);
    }

    public static CompletableFuture<Escrow> recordMarketPayment(String marketplace, String listingId, UUID buyerId, String purchaseId, String actor) {
        return step(marketplace, listingId, buyerId, purchaseId, State.PURCHASING, State.PAYMENT_RECORDED, true);
    }

    public static CompletableFuture<Escrow> settleMarketPurchase(String marketplace, String listingId, UUID buyerId, String purchaseId, String actor) {
        return step(marketplace, listingId, buyerId, purchaseId, State.PAYMENT_RECORDED, State.SOLD, true);
    }

    public static CompletableFuture<Escrow> releaseMarketPurchase(String marketplace, String listingId, UUID buyerId, String purchaseId,
                                                                  String actor, String reason) {
        return run(() -> {
            Escrow e = escrow(marketplace, listingId);
            if (e.state() == State.ACTIVE) return e;
            if (e.state() != State.PURCHASING || !buyerId.equals(e.buyerId()) || !purchaseId.equals(e.purchaseId()))
                throw new IllegalStateException("Purchase " + purchaseId + " cannot be released in state " + e.state());
            return put(marketplace, e.to(State.ACTIVE, null, null, null));
        });
    }

    public static CompletableFuture<Escrow> cancelMarketEscrow(String marketplace, String listingId, UUID sellerId, String actor, String reason) {
        return run(() -> {
            Escrow e = escrow(marketplace, listingId);
            if (!e.sellerId().equals(sellerId)) throw new IllegalStateException("Escrow belongs to another seller");
            if (e.state() == State.CANCELLED) return e;
            if (e.state() != State.ACTIVE) throw new IllegalStateException("Escrow is " + e.state());
            add(sellerId, e.creditId(), e.amount());
            return put(marketplace, e.to(State.CANCELLED, null, null, null));
        });
    }

    public static CompletableFuture<Optional<Escrow>> marketEscrow(String marketplace, String listingId) {
        return run(() -> Optional.ofNullable(ESCROWS.get(marketplace + "/" + listingId)));
    }

    public static CompletableFuture<Escrow> claimMarketPayout(String marketplace, String listingId, String payoutId, String claimant) {
        return run(() -> {
            Escrow e = escrow(marketplace, listingId);
            if (e.state() == State.PAYOUT_CLAIMED) return e;
            if (e.state() != State.SOLD) throw new IllegalStateException("Escrow is " + e.state());
            return put(marketplace, e.to(State.PAYOUT_CLAIMED, e.buyerId(), e.purchaseId(), payoutId));
        });
    }

    public static Catalog catalog() { return new Catalog(Map.of()); }

    /** Applied once per id: a repeated id answers the current balance without a second grant. */
    public static CompletableFuture<Long> grant(UUID player, String creditId, long amount, String source, String reason, String id) {
        return run(() -> APPLIED.containsKey(id) ? balance(player, creditId) : apply(id, add(player, creditId, amount)));
    }

    public static CompletableFuture<Long> revoke(UUID player, String creditId, long amount, String source, String reason, String id) {
        return run(() -> APPLIED.containsKey(id) ? balance(player, creditId) : apply(id, take(player, creditId, amount)));
    }

    private static long apply(String id, long balance) { APPLIED.put(id, balance); return balance; }

    private static CompletableFuture<Escrow> step(String marketplace, String listingId, UUID buyer, String purchase, State from, State to, boolean sameBuyer) {
        return run(() -> {
            Escrow e = escrow(marketplace, listingId);
            boolean mine = buyer.equals(e.buyerId()) && purchase.equals(e.purchaseId());
            if (e.state() == to && mine) return e;
            if (e.state() != from || sameBuyer && !mine) throw new IllegalStateException("Escrow is " + e.state());
            if (to == State.PURCHASING && e.expiresAt() < System.currentTimeMillis()) throw new IllegalStateException("Escrow expired");
            if (to == State.SOLD) add(buyer, e.creditId(), e.amount());
            return put(marketplace, e.to(to, buyer, purchase, null));
        });
    }

    private static Escrow escrow(String marketplace, String listingId) {
        Escrow e = ESCROWS.get(marketplace + "/" + listingId);
        if (e == null) throw new NoSuchElementException("No escrow " + listingId);
        return e;
    }

    private static Escrow put(String marketplace, Escrow e) { ESCROWS.put(marketplace + "/" + e.listingId(), e); return e; }

    private static long add(UUID player, String creditId, long amount) {
        if (amount <= 0) throw new IllegalArgumentException("Amount must be positive");
        return CREDITS.computeIfAbsent(player, k -> new HashMap<>()).merge(creditId, amount, Math::addExact);
    }

    private static long take(UUID player, String creditId, long amount) {
        long held = balance(player, creditId);
        if (amount <= 0 || held < amount) throw new InsufficientCreditsException("Not enough " + creditId + ": " + held + " < " + amount);
        CREDITS.get(player).put(creditId, held - amount);
        return held - amount;
    }

    private static String name(String creditId) { return creditId.substring(creditId.indexOf(':') + 1).replace('_', ' '); }

    private static <T> CompletableFuture<T> run(Supplier<T> work) {
        synchronized (StellarCratesApi.class) {
            try { return CompletableFuture.completedFuture(work.get()); }
            catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
        }
    }
}
