// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import standin.Server;

/** Tasks run in Server.tick; a delay below 1 means the next tick. */
public class BukkitScheduler {
    public BukkitTask runTask(Plugin p, Runnable r) { return runTaskLater(p, r, 1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return runTaskTimer(p, r, delay, 0); }

    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        if (Server.folia) throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        return Server.schedule(p, t -> r.run(), delay, period, null, null);
    }
    public void cancelTasks(Plugin p) { Server.tasks.forEach(t -> { if (t.plugin == p) t.cancel(); }); }
}
