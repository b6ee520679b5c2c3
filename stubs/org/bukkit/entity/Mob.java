// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private boolean leashed, removeWhenFarAway = true;

    public boolean isLeashed() { return leashed; }
    /** Stand-in: in place of a leash holder. */
    public void setLeashed(boolean on) { leashed = on; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean on) { removeWhenFarAway = on; }
}
