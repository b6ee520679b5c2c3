// Stand-in for GriefPrevention's API (me.ryanhamshire.GriefPrevention): written for Crux's tests from its callers, not the real plug-in.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;

public class GriefPrevention {
    /** The running plug-in; null when it failed to start. */
    public static GriefPrevention instance = new GriefPrevention();
    public DataStore dataStore = new DataStore();

    /** Whole columns, x from minX to maxX and z from minZ to maxZ. */
    public record Claim(World world, int minX, int minZ, int maxX, int maxZ) {}

    public static class DataStore {
        /** Stand-in: the claims, set by tests. */
        public final List<Claim> claims = new ArrayList<>();

        /** Claims are whole columns here, so ignoreHeight changes nothing. */
        public Claim getClaimAt(Location at, boolean ignoreHeight, Claim cached) {
            for (Claim c : claims)
                if (c.world == at.getWorld() && c.minX <= at.getBlockX() && at.getBlockX() <= c.maxX
                        && c.minZ <= at.getBlockZ() && at.getBlockZ() <= c.maxZ) return c;
            return null;
        }
    }
}
