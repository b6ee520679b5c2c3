// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.world.entity;

public abstract class Entity {
    public abstract int getId();
}
