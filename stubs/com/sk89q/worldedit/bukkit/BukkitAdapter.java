// Stand-in for WorldEdit's Bukkit adapter (com.sk89q.worldedit.bukkit): written for Crux's tests from its callers, not the real library.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import org.bukkit.World;

public final class BukkitAdapter {
    /** WorldEdit's view of a world: the world itself here. */
    public static World adapt(World w) { return w; }
    public static Location adapt(org.bukkit.Location at) { return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ()); }
}
