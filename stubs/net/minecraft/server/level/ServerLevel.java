// Stand-in for the Minecraft server's internals (net.minecraft), reached by reflection: written for Crux's tests.
package net.minecraft.server.level;

import org.bukkit.World;

/** Keeps no light or registries of its own: it answers for both itself. */
public class ServerLevel {
    public final World bukkit;

    public ServerLevel(World bukkit) { this.bukkit = bukkit; }

    public ServerLevel getLightEngine() { return this; }

    public ServerLevel registryAccess() { return this; }
}
