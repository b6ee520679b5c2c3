// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Server;

/** The static facade over the running stand-in server ({@link Server}). */
public final class Bukkit {
    private static final Pattern STATE = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(\\[[a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*])?");

    private Bukkit() {}

    public static String getBukkitVersion() { return Server.version; }
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public static PluginManager getPluginManager() { return Server.pluginManager; }
    public static ServicesManager getServicesManager() { return Server.services; }
    public static Messenger getMessenger() { return Server.messenger; }
    public static BukkitScheduler getScheduler() { return Server.scheduler; }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return Server.global; }
    public static RegionScheduler getRegionScheduler() { return Server.region; }
    /** One thread owns everything here. */
    public static boolean isOwnedByCurrentRegion(Location at) { return true; }

    public static World getWorld(String name) { return Server.worlds.get(name); }
    public static List<World> getWorlds() { return new ArrayList<>(Server.worlds.values()); }
    public static Entity getEntity(UUID id) { return Server.entities.get(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return List.copyOf(Server.players.values()); }
    public static Player getPlayer(UUID id) { return Server.players.get(id); }

    public static Player getPlayerExact(String name) {
        for (Player p : Server.players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The online player of that name, else an offline-mode profile. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        // A server in online mode may look the name up on the web instead; here the UUID always
        // comes from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return name; }
            public boolean isOp() { return Server.ops.contains(id); }
            public boolean isOnline() { return false; }
        };
    }

    /** "minecraft:name[key=value,...]" or "name"; unknown or malformed states are refused. */
    public static BlockData createBlockData(String s) {
        Matcher m = STATE.matcher(s);
        // Property names and values go unchecked, so stone[foo=bar] passes here, while a server
        // rejects properties the block lacks.
        Material mat = m.matches() ? Material.matchMaterial(m.group(1)) : null;
        if (mat == null || !mat.isBlock()) throw new IllegalArgumentException("Could not parse data: " + s);
        return new BlockData(mat, m.group(2) == null ? "" : m.group(2));
    }
}
