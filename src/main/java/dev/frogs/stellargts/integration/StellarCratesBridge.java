/*
 * Connects the marketplace to an optional StellarCrates API through reflection, covering credit
 * listing, escrow creation, purchase steps, cancellation, lookup and payout claims. resolve finds
 * the API class and its static methods once, under a lock, and caches them in an Api record. Each
 * public call invokes one cached Method and converts the value of the returned future into local
 * Credit or Escrow records by calling accessors reflectively. Every call except credits passes
 * MARKETPLACE as its first argument. Callers should check available() first, because the other
 * public methods throw IllegalStateException when no compatible API was found.
 */
package dev.frogs.stellargts.integration;

import dev.frogs.stellargts.StellarGTS;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class StellarCratesBridge {
    /**
     * Sent as the first argument of every escrow call, so escrows are keyed by this marketplace as
     * well as by listing id.
     */
    public static final String MARKETPLACE = "stellar_gts";
    /**
     * resolve compares apiVersion() against this minimum, and any lower version leaves the bridge
     * disabled.
     */
    private static final int REQUIRED_API = 3;
    private volatile Api api;
    /**
     * resolved is set in a finally block after api is assigned, so a thread that reads resolved as
     * true through the volatile also sees the final api, which stays null on failure.
     */
    private volatile boolean resolved;

    public boolean available() { return resolve() != null; }

    public CompletableFuture<List<Credit>> credits(UUID playerId) {
        // A result that is not a List yields an empty list. A malformed element makes readCredit
        // throw, and that fails the returned future.
        return invokeFuture(requireApi().marketCredits, playerId).thenApply(value -> {
            List<Credit> out = new ArrayList<>();
            if (value instanceof List<?> list) for (Object item : list) out.add(readCredit(item));
            return List.copyOf(out);
        });
    }

    public CompletableFuture<Escrow> create(String listingId, UUID sellerId, String seller, String creditId,
                                             long amount, long expiresAtMillis, String actor) {
        // Argument order must match the createMarketEscrow signature looked up in resolve. The two
        // longs are boxed here and unboxed by Method.invoke.
        return invokeFuture(requireApi().create, MARKETPLACE, listingId, sellerId, seller, creditId, amount,
                expiresAtMillis, actor).thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Escrow> begin(String listingId, UUID buyerId, String purchaseId, String actor) {
        // begin, paymentRecorded and settle share one parameter shape and differ only in which
        // cached Method they invoke.
        return invokeFuture(requireApi().begin, MARKETPLACE, listingId, buyerId, purchaseId, actor).thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Escrow> paymentRecorded(String listingId, UUID buyerId, String purchaseId, String actor) {
        return invokeFuture(requireApi().payment, MARKETPLACE, listingId, buyerId, purchaseId, actor).thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Escrow> settle(String listingId, UUID buyerId, String purchaseId, String actor) {
        return invokeFuture(requireApi().settle, MARKETPLACE, listingId, buyerId, purchaseId, actor).thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Escrow> release(String listingId, UUID buyerId, String purchaseId, String actor,
                                              String reason) {
        return invokeFuture(requireApi().release, MARKETPLACE, listingId, buyerId, purchaseId, actor, reason)
                .thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Escrow> cancel(String listingId, UUID sellerId, String actor, String reason) {
        return invokeFuture(requireApi().cancel, MARKETPLACE, listingId, sellerId, actor, reason)
                .thenApply(StellarCratesBridge::readEscrow);
    }

    public CompletableFuture<Optional<Escrow>> escrow(String listingId) {
        return invokeFuture(requireApi().escrow, MARKETPLACE, listingId).thenApply(value -> {
            // An empty Optional, or any value that is not an Optional, maps to Optional.empty().
            if (value instanceof Optional<?> optional && !optional.isEmpty()) return Optional.of(readEscrow(optional.get()));
            return Optional.<Escrow>empty();
        });
    }

    public CompletableFuture<Escrow> claimPayout(String listingId, String payoutId, String claimant) {
        return invokeFuture(requireApi().claimPayout, MARKETPLACE, listingId, payoutId, claimant)
                .thenApply(StellarCratesBridge::readEscrow);
    }

    private Api requireApi() {
        Api current = resolve();
        // Thrown synchronously, before any future exists, unlike the failures that invokeFuture
        // reports.
        if (current == null) throw new IllegalStateException("Compatible StellarCrates API is unavailable");
        return current;
    }

    private Api resolve() {
        // Fast path with no locking once resolution has happened, whether it succeeded or not.
        if (resolved) return api;
        synchronized (this) {
            // Checked again under the lock so that two threads that both missed the fast path
            // resolve only once.
            if (resolved) return api;
            try {
                Class<?> type = Class.forName("dev.frogs.stellarcrates.api.StellarCratesApi");
                // The null receiver works because apiVersion is static. The cast unboxes the
                // result, and a non-Integer value throws ClassCastException, which the
                // RuntimeException handler catches.
                int version = (int) type.getMethod("apiVersion").invoke(null);
                if (version < REQUIRED_API) {
                    StellarGTS.LOGGER.warn("StellarCrates API {} found; StellarGTS credit trading requires {}+",
                            version, REQUIRED_API);
                } else {
                    api = new Api(
                            type.getMethod("marketCredits", UUID.class),
                            type.getMethod("createMarketEscrow", String.class, String.class, UUID.class,
                                    String.class, String.class, long.class, long.class, String.class),
                            type.getMethod("beginMarketPurchase", String.class, String.class, UUID.class,
                                    String.class, String.class),
                            type.getMethod("recordMarketPayment", String.class, String.class, UUID.class,
                                    String.class, String.class),
                            type.getMethod("settleMarketPurchase", String.class, String.class, UUID.class,
                                    String.class, String.class),
                            type.getMethod("releaseMarketPurchase", String.class, String.class, UUID.class,
                                    String.class, String.class, String.class),
                            type.getMethod("cancelMarketEscrow", String.class, String.class, UUID.class,
                                    String.class, String.class),
                            type.getMethod("marketEscrow", String.class, String.class),
                            type.getMethod("claimMarketPayout", String.class, String.class, String.class, String.class));
                    StellarGTS.LOGGER.info("Enabled secure StellarCrates market-credit bridge (API {})", version);
                }
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | RuntimeException exception) {
                StellarGTS.LOGGER.error("Unable to initialize the StellarCrates market-credit bridge", exception);
            } finally {
                // Runs on success, version mismatch, missing class and errors alike, so this
                // instance never retries resolution.
                resolved = true;
            }
            return api;
        }
    }

    @SuppressWarnings("unchecked")
    private static CompletableFuture<Object> invokeFuture(Method method, Object... arguments) {
        try {
            // The cached API methods are static, so the receiver is null.
            Object result = method.invoke(null, arguments);
            if (result instanceof CompletableFuture<?> future) return (CompletableFuture<Object>) future;
            // Any non-future result, including null, becomes a failed future instead of a cast
            // error.
            return CompletableFuture.failedFuture(new IllegalStateException("StellarCrates API contract mismatch"));
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Method.invoke wraps exceptions thrown by the API in InvocationTargetException.
            // Unwrapping it means an exception thrown by the API method reaches the future
            // unchanged.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            return CompletableFuture.failedFuture(cause);
        }
    }

    private static Credit readCredit(Object value) {
        try {
            Class<?> type = value.getClass();
            // Accessors are looked up on the runtime class of the value. A null value, a missing
            // accessor, or a null or non-Long available() ends in the IllegalStateException below.
            return new Credit((String) type.getMethod("creditId").invoke(value),
                    (String) type.getMethod("displayName").invoke(value),
                    (String) type.getMethod("iconId").invoke(value),
                    (long) type.getMethod("available").invoke(value));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Invalid StellarCrates credit response", exception);
        }
    }

    private static Escrow readEscrow(Object value) {
        try {
            Class<?> type = value.getClass();
            // state is read as an Object and stored through toString, so any state type becomes a
            // string. A null state throws NullPointerException, which is wrapped below.
            Object state = type.getMethod("state").invoke(value);
            // buyerId, purchaseId and payoutId are plain casts, so they may be null. The two long
            // fields must be non-null Longs.
            return new Escrow((String) type.getMethod("listingId").invoke(value),
                    (UUID) type.getMethod("sellerId").invoke(value),
                    (String) type.getMethod("creditId").invoke(value),
                    (long) type.getMethod("amount").invoke(value),
                    state.toString(),
                    (UUID) type.getMethod("buyerId").invoke(value),
                    (String) type.getMethod("purchaseId").invoke(value),
                    (long) type.getMethod("expiresAt").invoke(value),
                    (String) type.getMethod("payoutId").invoke(value));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Invalid StellarCrates escrow response", exception);
        }
    }

    /**
     * id holds the value of the API's creditId accessor.
     */
    public record Credit(String id, String displayName, String iconId, long available) { }
    public record Escrow(String listingId, UUID sellerId, String creditId, long amount, String state, UUID buyerId,
                         String purchaseId, long expiresAtMillis, String payoutId) { }

    /**
     * Holds one cached Method per bridge operation, filled in the order the getMethod calls run in
     * resolve.
     */
    private record Api(Method marketCredits, Method create, Method begin, Method payment, Method settle,
                       Method release, Method cancel, Method escrow, Method claimPayout) { }
}
