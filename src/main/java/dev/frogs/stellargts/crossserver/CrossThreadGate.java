/*
 * Hands one task to a dispatcher and blocks for its result with a timeout. A shared counter
 * decides the race between the task and the waiter: 0 means not started, 1 started and 2
 * abandoned.
 */
package dev.frogs.stellargts.crossserver;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Runs work through a dispatcher and waits for it; work that has not started before the timeout is cancelled. */
final class CrossThreadGate {
    private CrossThreadGate() {}

    static <T> T call(Consumer<Runnable> dispatcher, Callable<T> work, BooleanSupplier active, long timeoutMillis)
            throws Exception {
        AtomicInteger state = new AtomicInteger();
        CompletableFuture<T> result = new CompletableFuture<>();
        dispatcher.accept(() -> {
            // A task the waiter has already abandoned does nothing when it finally runs.
            if (!state.compareAndSet(0, 1)) return;
            try {
                if (!active.getAsBoolean()) throw new IllegalStateException("Cross-server service stopped");
                result.complete(work.call());
            } catch (Throwable failure) { result.completeExceptionally(failure); }
        });
        try { return result.get(timeoutMillis, TimeUnit.MILLISECONDS); }
        catch (TimeoutException | InterruptedException e) {
            // Winning 0 to 2 means the task never started, so the timeout or interrupt is
            // rethrown.
            if (state.compareAndSet(0, 2)) throw e;
            // The task is already running, so its result is awaited without a limit and the
            // interrupt flag is set again afterwards.
            try { return result.join(); }
            finally { if (e instanceof InterruptedException) Thread.currentThread().interrupt(); }
        }
    }
}
