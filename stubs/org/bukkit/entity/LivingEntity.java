// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20, maxHealth = 20;

    public LivingEntity() { height = 1.8; }

    public double getHealth() { return health; }

    public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", not " + h);
        health = h;
    }

    @Deprecated public double getMaxHealth() { return maxHealth; }

    @Deprecated public void setMaxHealth(double max) {
        maxHealth = max;
        health = Math.min(health, max);
    }

    public double getEyeHeight() { return height * 0.9; }
}
