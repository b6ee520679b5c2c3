// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import standin.Server;

/** Made by World.spawn (or Server.join for players); in the world while the server's entity table holds it. */
public class Entity {
    private static int next;
    private final int id = ++next;
    protected UUID uuid = UUID.randomUUID();
    protected double height = 0.5;
    private Location loc;
    private String customName;
    private boolean nameVisible, glowing, invulnerable, persistent = true, gravity = true, visibleByDefault = true;
    private int fireTicks;
    private final Set<String> tags = new HashSet<>();

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return loc.clone(); }
    public World getWorld() { return loc.getWorld(); }
    public double getHeight() { return height; }
    public EntityScheduler getScheduler() { return new EntityScheduler(this); }

    public boolean teleport(Location to) {
        // Always succeeds and fires no event; a server returns false when the entity carries
        // passengers or is removed, or when a listener cancels the teleport.
        loc = to.clone();
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    public void remove() { Server.entities.remove(uuid, this); }
    public boolean isValid() { return Server.entities.get(uuid) == this; }

    /** The first class up the hierarchy named like an entity type, e.g. a class Zombie gives ZOMBIE. */
    public EntityType getType() {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass())
            try {
                return EntityType.valueOf(c.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) { }
        return EntityType.UNKNOWN;
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return nameVisible; }
    public void setCustomNameVisible(boolean on) { nameVisible = on; }
    public Set<String> getScoreboardTags() { return tags; }
    /**
     * No limit here; on a server an entity holds at most 1024 tags and adding past that returns
     * false.
     */
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean on) { persistent = on; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean on) { glowing = on; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean on) { invulnerable = on; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean on) { gravity = on; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean on) { visibleByDefault = on; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
}
