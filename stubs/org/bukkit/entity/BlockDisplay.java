// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = new BlockData(Material.AIR, "");

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData d) { block = d; }
}
