// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    BlockData getBlockData();
    Material getType();
    @Deprecated byte getRawData();
}
