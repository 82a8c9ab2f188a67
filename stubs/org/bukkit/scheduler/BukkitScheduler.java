// Stand-in for Bukkit's scheduler: time moves only in whole ticks, when tick is called, and the
// tasks due in a tick run in the order they fall due, then the order they were made.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private long made;

    private final class Task implements BukkitTask {
        JavaPlugin plugin;
        Runnable job;
        long due;
        long period;
        long order = made++;
        boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Bukkit refuses tasks from a disabled plug-in; this stub accepts them from any plug-in.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable job, long delay, long period) {
        Task task = new Task();
        task.plugin = plugin;
        task.job = job;
        task.due = now + Math.max(1, delay);
        // Bukkit turns a period of 0 into one tick and repeats the task; here a period of 0 or
        // less runs it only once.
        task.period = period;
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable job, long delay) {
        return runTaskTimer(plugin, job, delay, 0);
    }

    /** Runs on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable job) {
        return runTaskLater(plugin, job, 1);
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (Task task : tasks) if (task.plugin == plugin) task.cancel();
    }

    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            now++;
            List<Task> due = new ArrayList<>();
            for (Task task : tasks) if (!task.cancelled && task.due <= now) due.add(task);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.period > 0) task.due += task.period; else task.cancelled = true;
                try {
                    task.job.run();
                } catch (RuntimeException e) {
                    task.plugin.getLogger().warning("a task threw " + e);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
