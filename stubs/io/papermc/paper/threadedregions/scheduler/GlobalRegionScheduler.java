// Stand-in for Paper's region schedulers: written for Crux's tests from its callers, not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import standin.Server;

/** Tasks run in Server.tick, as every scheduler here. */
public class GlobalRegionScheduler {
    public void execute(Plugin p, Runnable r) { Server.schedule(p, t -> r.run(), 1, 0, null, null); }
    public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay) { return Server.schedule(p, task, delay, 0, null, null); }

    public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period) {
        return Server.schedule(p, task, delay, period, null, null);
    }
}
