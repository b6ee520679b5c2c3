// Stand-in for Towny's API (com.palmergames.bukkit.towny): written for Crux's tests from its callers, not the real plug-in.
package com.palmergames.bukkit.towny;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.Chunk;
import org.bukkit.Location;

public class TownyAPI {
    private static final TownyAPI INSTANCE = new TownyAPI();
    /** Stand-in: the chunks that are town blocks, set by tests. */
    public final Set<Chunk> townBlocks = new HashSet<>();

    public static TownyAPI getInstance() { return INSTANCE; }

    public boolean isWilderness(Location at) {
        return !townBlocks.contains(at.getWorld().getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4));
    }
}
