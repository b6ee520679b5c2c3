// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, marker;

    public ArmorStand() { height = 1.975; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean on) { visible = on; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean on) { marker = on; }
}
