// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

public class Wolf extends Mob implements Tameable {
    private boolean tamed;

    @Override public boolean isTamed() { return tamed; }
    @Override public void setTamed(boolean on) { tamed = on; }
}
