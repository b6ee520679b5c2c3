// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.world.level.chunk;

import org.bukkit.Chunk;

public class LevelChunk {
    public final Chunk bukkit;

    public LevelChunk(Chunk bukkit) { this.bukkit = bukkit; }
}
