// Stand-in for the Lands API (me.angeschossen.lands.api): written for Crux's tests from its callers, not the real plug-in.
package me.angeschossen.lands.api;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class LandsIntegration {
    /** Stand-in: the claimed chunks, set by tests. */
    public static final Set<Chunk> claimed = new HashSet<>();

    public static LandsIntegration of(Plugin plugin) { return new LandsIntegration(); }

    /** The claimed chunk holding the location, else null. */
    public Chunk getArea(Location at) {
        Chunk c = at.getWorld().getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        return claimed.contains(c) ? c : null;
    }
}
