// Stand-in for Paper's region schedulers: written for Crux's tests from its callers, not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import standin.Server;

/** Tasks follow the entity: once it has left the world they are dropped and retired runs instead. */
public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task, Runnable retired) { return runDelayed(p, task, retired, 1); }

    /** Null when the entity is already gone. */
    public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        return entity.isValid() ? Server.schedule(p, task, delay, 0, entity, retired) : null;
    }
}
