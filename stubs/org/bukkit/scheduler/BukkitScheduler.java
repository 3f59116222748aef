// Stand-in for the server API's BukkitScheduler: runs tasks on the server's ticks, which the
// stand-in server (or a test) advances with tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            // A task never runs on the tick it was scheduled in.
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, delay, period);
        tasks.add(task);
        return task;
    }

    /**
     * The plugin argument is ignored in this stub, whereas Bukkit's scheduler rejects a null or
     * disabled plug-in.
     */
    public BukkitTask runTask(Plugin plugin, Runnable body) {
        return schedule(body, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) {
        return schedule(body, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) {
        return schedule(body, delay, Math.max(1, period));
    }

    /** Advances one tick and runs the tasks due on it, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            // A task cancelled by one run earlier in this tick is skipped.
            if (task.due > currentTick || !tasks.contains(task)) continue;
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            // An exception from a task ends this tick here, whereas Bukkit's scheduler logs it and
            // goes on.
            task.body.run();
        }
    }
}
