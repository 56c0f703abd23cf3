// Stand-in for Minecraft's BlockableEventLoop: not part of the mod.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

/** Runs tasks on its own thread: from another thread they queue until the owner drains them. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;

    protected BlockableEventLoop(String name) { this.name = name; }

    protected abstract R wrapRunnable(Runnable runnable);
    protected abstract boolean shouldRun(R task);
    protected abstract Thread getRunningThread();

    public boolean isSameThread() { return Thread.currentThread() == getRunningThread(); }
    protected boolean scheduleExecutables() { return !isSameThread(); }

    /**
     * The game's loop also wraps this in submit and executeBlocking; this stub offers only execute
     * and tell.
     */
    @Override public void execute(Runnable task) {
        if (scheduleExecutables()) tell(wrapRunnable(task)); else task.run();
    }

    public void tell(R task) { pendingRunnables.add(task); LockSupport.unpark(getRunningThread()); }

    public void runAllTasks() { while (pollTask()) { } }

    public boolean pollTask() {
        R task = pendingRunnables.peek();
        if (task == null || blockingCount == 0 && !shouldRun(task)) return false;
        doRunTask(pendingRunnables.remove());
        return true;
    }

    /** Runs queued tasks until the condition holds, parking briefly when the queue is empty. */
    public void managedBlock(BooleanSupplier done) {
        ++blockingCount;
        try { while (!done.getAsBoolean()) if (!pollTask()) waitForTasks(); } finally { --blockingCount; }
    }

    protected void waitForTasks() { Thread.yield(); LockSupport.parkNanos("waiting for tasks", 100_000L); }

    protected void doRunTask(R task) {
        try { task.run(); } catch (Exception e) { LoggerFactory.getLogger(BlockableEventLoop.class).error("Error executing task on {}", name, e); }
    }
}
