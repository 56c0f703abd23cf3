// Stand-in for Minecraft's ReentrantBlockableEventLoop: not part of the mod.
package net.minecraft.util.thread;

/** Work handed to execute() while a task runs waits for the next drain instead of nesting. */
public abstract class ReentrantBlockableEventLoop<R extends Runnable> extends BlockableEventLoop<R> {
    private int reentrantCount;

    protected ReentrantBlockableEventLoop(String name) { super(name); }

    @Override protected boolean scheduleExecutables() { return runningTask() || super.scheduleExecutables(); }
    protected boolean runningTask() { return reentrantCount != 0; }

    @Override protected void doRunTask(R task) {
        ++reentrantCount;
        try { super.doRunTask(task); } finally { --reentrantCount; }
    }
}
