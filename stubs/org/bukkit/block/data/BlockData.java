// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;
    private final String props;

    /** props: "" or "[key=value,...]". */
    public BlockData(Material material, String props) {
        this.material = material;
        this.props = props;
    }

    public Material getMaterial() { return material; }
    public String getAsString() { return material.getKey() + props; }
    @Override public boolean equals(Object o) { return o instanceof BlockData d && d.getAsString().equals(getAsString()); }
    @Override public int hashCode() { return getAsString().hashCode(); }
}
