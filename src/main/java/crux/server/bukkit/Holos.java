/*
 * Keeps named holograms, one entry per key, and either reuses or respawns their entities on each
 * show call. When TextDisplay exists, a key owns one display with its lines joined by newlines;
 * otherwise it owns one invisible marker ArmorStand per line. The instance map records the UUIDs
 * for each key, and every spawned entity also gets a scoreboard tag. Because of that tag, clear
 * can sweep every world for untracked holograms, and the static cull method always leaves them
 * alone.
 */
package crux.server.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;

/**
 * Entity-holograms via {@link TextDisplay}. Falls back to invisible marker
 * {@link ArmorStand} name lines where TextDisplay doesn't exist. Server-wide.
 */
final class Holos {
    /**
     * This tag lets clear find holograms missing from the map, and it makes cull skip them.
     */
    private static final String TAG = "crux_holo";
    /**
     * Null until the first hasDisplay call, after which it caches whether the TextDisplay class
     * loads.
     */
    private static Boolean display;
    /**
     * Maps each key to its entity UUIDs; for armor stands, the order matches the order of the
     * lines.
     */
    private final Map<String, List<UUID>> shown = new HashMap<>();

    static boolean hasDisplay() {
        if (display == null) {
            try {
                Class.forName("org.bukkit.entity.TextDisplay");
                display = true;
            } catch (ClassNotFoundException e) {
                display = false;
            }
        }
        return display;
    }

    @SuppressWarnings("deprecation")
    boolean show(String key, String world, double x, double y, double z,
            List<String> lines) {
        World w = Bukkit.getWorld(world);
        // A world name that is not found falls back to the first loaded world.
        if (w == null)
            w = Bukkit.getWorlds().get(0);
        // Chunk coordinates come from the floored block coordinate: x = -0.5 floors to -1, and -1
        // >> 4 gives chunk -1. In an unloaded chunk, any existing entry is left as it is.
        if (!w.isChunkLoaded((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4))
            return true; // chunk not loaded: nothing spawned
        List<UUID> ids = shown.get(key);
        List<Entity> ents = new ArrayList<>();
        // Reuse needs an existing entry in which every entity is still found and valid; a single
        // missing one forces a full respawn.
        boolean ok = ids != null;
        if (ids != null)
            for (UUID id : ids) {
                Entity e = Bukkit.getEntity(id);
                if (e != null && e.isValid())
                    ents.add(e);
                else
                    ok = false;
            }
        if (ok && hasDisplay() && ents.size() == 1) {
            ((TextDisplay) ents.get(0)).setText(String.join("\n", lines));
            return true;
        }
        // Armor stands are reused only when their count equals the line count; for example, 3
        // stands and 4 lines leads to a respawn.
        if (ok && !hasDisplay() && ents.size() == lines.size()) {
            for (int i = 0; i < lines.size(); i++) ents.get(i).setCustomName(lines.get(i));
            return true;
        }
        // The old entities are removed first so that a key never ends up owning two sets.
        remove(key);
        List<UUID> made = new ArrayList<>();
        Location at = new Location(w, x, y, z);
        if (hasDisplay()) {
            TextDisplay d = w.spawn(at, TextDisplay.class);
            d.setText(String.join("\n", lines));
            d.setBillboard(Display.Billboard.CENTER);
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            made.add(d.getUniqueId());
        } else {
            // one invisible marker stand per line, stacked downward
            for (int i = 0; i < lines.size(); i++) {
                // Each line sits 0.27 below the one before it, so line index 2 is placed at y -
                // 0.54.
                ArmorStand s = w.spawn(at.clone().add(0, -0.27 * i, 0),
                        ArmorStand.class);
                s.setVisible(false);
                s.setGravity(false);
                s.setMarker(true);
                s.setCustomName(lines.get(i));
                s.setCustomNameVisible(true);
                // On servers whose ArmorStand lacks setPersistent, the NoSuchMethodError is
                // swallowed and the stand keeps its default persistence.
                try {
                    s.setPersistent(false);
                } catch (NoSuchMethodError ignored) {
                }
                s.addScoreboardTag(TAG);
                made.add(s.getUniqueId());
            }
        }
        shown.put(key, made);
        return true;
    }

    private void remove(String key) {
        List<UUID> ids = shown.remove(key);
        if (ids == null)
            return;
        for (UUID id : ids) {
            Entity e = Bukkit.getEntity(id);
            // Entities that Bukkit cannot find are skipped, though the key is already gone from
            // the map.
            if (e != null)
                e.remove();
        }
    }

    void clear() {
        // The keys are copied because remove changes the map during the loop.
        for (String k : new ArrayList<>(shown.keySet()))
            remove(k);
        for (World w : Bukkit.getWorlds())
            for (Entity e : w.getEntities())
                if (e.getScoreboardTags().contains(TAG))
                    e.remove();
    }

    /**
     * Caps mobs per loaded chunk: keeps the first {@code perChunk} eligible mobs
     * (iteration order) and removes the rest, returning how many were removed.
     * Never touches players, tamed pets, leashed or custom-named mobs, persistent mobs
     * that aren't removed when far away, or anything tagged {@code crux_holo}.
     */
    static int cull(int perChunk) {
        int n = 0;
        for (World w : Bukkit.getWorlds())
            for (Chunk ch : w.getLoadedChunks()) {
                List<Entity> mobs = new ArrayList<>();
                for (Entity e : ch.getEntities()) {
                    if (!(e instanceof Mob m) || e instanceof Player)
                        continue;
                    // Since && binds tighter than ||, only mobs that are persistent and also not
                    // removed when far away are excluded by the last test.
                    if (e.getCustomName() != null || e.getScoreboardTags().contains(TAG)
                            || m.isLeashed() || e.isPersistent() && !m.getRemoveWhenFarAway())
                        continue;
                    if (e instanceof Tameable t && t.isTamed())
                        continue;
                    mobs.add(e);
                }
                // Eligible mobs from index perChunk onward are removed: with 8 eligible mobs and
                // perChunk 5, three are removed, and perChunk 0 removes them all.
                for (int i = perChunk; i < mobs.size(); i++) {
                    mobs.get(i).remove();
                    n++;
                }
            }
        return n;
    }

}
