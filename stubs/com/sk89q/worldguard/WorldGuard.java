// Stand-in for WorldGuard's API (com.sk89q.worldguard): written for Crux's tests from its callers, not the real plug-in.
package com.sk89q.worldguard;

import com.sk89q.worldedit.util.Location;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.World;

/**
 * Region queries scan one static test list, not WorldGuard's per-world region managers.
 */
public class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    /** Stand-in: the regions, set by tests. */
    public static final List<Region> regions = new ArrayList<>();

    public record Region(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean has(Location l) {
            return l.world() == world && minX <= l.x() && l.x() < maxX + 1 && minY <= l.y() && l.y() < maxY + 1
                    && minZ <= l.z() && l.z() < maxZ + 1;
        }
    }

    /**
     * Here the set keeps only a count, not the regions.
     */
    public record ApplicableRegionSet(int size) {}

    public static WorldGuard getInstance() { return INSTANCE; }
    public Platform getPlatform() { return new Platform(); }

    public static class Platform {
        public RegionContainer getRegionContainer() { return new RegionContainer(); }
    }

    public static class RegionContainer {
        public RegionQuery createQuery() { return new RegionQuery(); }
    }

    public static class RegionQuery {
        public ApplicableRegionSet getApplicableRegions(Location at) {
            return new ApplicableRegionSet((int) regions.stream().filter(r -> r.has(at)).count());
        }
    }
}
