// Stand-in for WorldEdit's location (com.sk89q.worldedit.util): written for Crux's tests from its callers, not the real library.
package com.sk89q.worldedit.util;

import org.bukkit.World;

public record Location(World world, double x, double y, double z) {}
