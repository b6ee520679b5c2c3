// Stand-in for Paper's region schedulers: written for Crux's tests from its callers, not the real server.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import standin.Server;

/** One region holds everything here. */
public class RegionScheduler {
    public void execute(Plugin p, Location at, Runnable r) { Server.schedule(p, t -> r.run(), 1, 0, null, null); }
}
