// Stand-in for the Paper server API: a task run on the server's ticks.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void tick(long now) {
        if (!cancelled && now >= next) {
            next = now + period;
            task.run();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
