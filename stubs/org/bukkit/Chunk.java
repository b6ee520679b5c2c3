// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x, z;
    /** Blocks set away from the flat default, by {@link #index}. */
    final Map<Integer, BlockData> blocks = new TreeMap<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Orders by y, then z, then x. */
    static int index(int x, int y, int z) { return (y + 64) << 8 | (z & 15) << 4 | (x & 15); }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    public LevelChunk getHandle(ChunkStatus status) { return new LevelChunk(this); }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }

    /** Canonical text of the blocks set away from the default: "x,y,z=state" lines in local x and z, by y, z, x. */
    public String contents() {
        StringBuilder b = new StringBuilder();
        blocks.forEach((k, d) -> b.append(k & 15).append(',').append((k >> 8) - 64).append(',').append(k >> 4 & 15)
                .append('=').append(d.getAsString()).append('\n'));
        return b.toString();
    }
}
