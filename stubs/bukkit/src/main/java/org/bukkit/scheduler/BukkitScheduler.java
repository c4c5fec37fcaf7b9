// Stand-in for the Bukkit API: tasks counted in ticks of the server's main thread. Sync tasks run
// on that thread; async tasks, once due, run on a pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, false); }
    /**
     * A period of 0 runs the task once here; CraftBukkit's scheduler turns 0 into 1, so the task
     * repeats every tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, false); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, true); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, true); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }

    /**
     * Accepts tasks from a disabled plug-in; Bukkit throws IllegalPluginAccessException for them.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        // A task scheduled during a tick runs at the earliest on the next one.
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), Math.max(0, period), async);
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** One tick of the server's main thread: runs the sync tasks due now and hands the async ones to the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    task.nextTick = task.period > 0 ? currentTick + task.period : Long.MAX_VALUE;
                }
            }
            tasks.removeIf(task -> task.nextTick == Long.MAX_VALUE);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                pool.execute(task::runLogged);
            } else {
                task.runLogged();
            }
        }
    }

    /** Waits a little for async tasks still running, as a server does on stop. */
    public void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private final boolean async;
        private volatile long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, long nextTick, long period, boolean async) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
            this.async = async;
        }

        private void runLogged() {
            try {
                body.run();
            } catch (RuntimeException | Error exception) {
                Bukkit.getServer().out().println("Task of " + plugin.getName() + " failed: " + exception);
                exception.printStackTrace(Bukkit.getServer().out());
            }
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }
}
