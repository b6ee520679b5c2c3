// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(BlockData d) { world.setBlockData(x, y, z, d); }
    public Material getType() { return getBlockData().getMaterial(); }
    public void setType(Material m) { setBlockData(new BlockData(m, "")); }
    /** Legacy data value: states live in the block data here. */
    @Deprecated public byte getData() { return 0; }
}
