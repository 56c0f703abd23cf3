/*
 * Checks CrossThreadGate.call, which hands work to a dispatcher, waits up to a timeout in
 * milliseconds and takes a check as its third argument. The test drives three dispatchers: one
 * that only queues, one that starts a thread, and one whose check is false.
 */
package dev.frogs.stellargts.crossserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CrossThreadGateTest {
    @Test void unstartedWorkIsAbandonedAtTheTimeoutButStartedWorkIsAwaited() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        AtomicInteger runs = new AtomicInteger();
        // The queueing dispatcher never runs the work, so the 20 ms wait ends in TimeoutException.
        assertThrows(TimeoutException.class, () -> CrossThreadGate.call(queued::add, runs::incrementAndGet, () -> true, 20));
        // Running the queued task after the timeout must not reach the work: runs stays 0, so work
        // abandoned at the timeout is skipped even when it runs late.
        queued.get(0).run();
        assertEquals(0, runs.get());
        // The dispatcher returns once the work has begun, so the 20 ms timeout always finds it started.
        CountDownLatch started = new CountDownLatch(1);
        assertEquals("done", CrossThreadGate.call(r -> { new Thread(r).start(); while (started.getCount() > 0) Thread.onSpinWait(); },
                () -> { started.countDown(); Thread.sleep(200); return "done"; }, () -> true, 20));
        // A thread does run this task, but with the check returning false the call fails with
        // ExecutionException and the work is never invoked, as runs stays 0.
        assertThrows(ExecutionException.class, () -> CrossThreadGate.call(r -> new Thread(r).start(), runs::incrementAndGet, () -> false, 1000));
        assertEquals(0, runs.get());
    }
}
