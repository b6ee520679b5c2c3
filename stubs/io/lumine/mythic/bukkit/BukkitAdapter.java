// Stand-in for MythicMobs' Bukkit adapter: written for Crux's tests from its callers.
package io.lumine.mythic.bukkit;

import java.util.UUID;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    private record Wrapped(Entity entity) implements AbstractEntity {
        public int getEntityId() { return entity.getEntityId(); }
        public UUID getUniqueId() { return entity.getUniqueId(); }
        public AbstractLocation getLocation() { return adapt(entity.getLocation()); }
    }

    public static Location adapt(AbstractLocation l) {
        return new Location(l.world() == null ? null : Bukkit.getWorld(l.world()), l.x(), l.y(), l.z(), l.yaw(), l.pitch());
    }

    public static AbstractLocation adapt(Location l) {
        return new AbstractLocation(l.getWorld() == null ? null : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    /**
     * Only entities wrapped here convert back; any other AbstractEntity throws ClassCastException,
     * unlike MythicMobs, where each entity yields its Bukkit entity.
     */
    public static Entity adapt(AbstractEntity e) { return e == null ? null : ((Wrapped) e).entity(); }

    public static AbstractEntity adapt(Entity e) { return e == null ? null : new Wrapped(e); }
}
