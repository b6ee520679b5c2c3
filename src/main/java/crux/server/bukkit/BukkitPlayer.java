/*
 * Adapts a Bukkit Player to the core CPlayer interface. Queries read the Player directly. Most
 * actions that change the player are handed to plugin.onEntity, and those returning boolean report
 * true once the action has been passed on, whatever it later does. Calls that older servers lack
 * are handled in two ways: by catching NoSuchMethodError and falling back, or by a capability
 * check made once at class load that chooses between the server flag and plugin-side state.
 * reducedDebug reaches the server connection through reflection to send an entity event packet
 * directly.
 */
package crux.server.bukkit;

import crux.server.core.CPlayer;
import crux.server.core.L;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class BukkitPlayer implements CPlayer {
    /**
     * Computed once at class load; it decides whether god uses the server's invulnerable flag or
     * plugin.gods.
     */
    private static final boolean INVULNERABLE = Old.has(Player.class, "setInvulnerable", boolean.class);

    private final CruxBukkit plugin;
    final Player p;

    BukkitPlayer(CruxBukkit plugin, Player p) {
        this.plugin = plugin;
        this.p = p;
    }

    @Override
    public UUID id() {
        return p.getUniqueId();
    }

    @Override
    public String name() {
        return p.getName();
    }

    @Override
    public void send(String message) {
        p.sendMessage(message);
    }

    @Override
    public boolean op() {
        return p.isOp();
    }

    @Override
    public void kick(String reason) {
        plugin.onEntity(p, () -> p.kickPlayer(reason));
    }

    @Override
    public String world() {
        return p.getWorld().getName();
    }

    @Override
    public int x() {
        // Block coordinates floor the exact position, so x = -0.5 gives -1.
        return p.getLocation().getBlockX();
    }

    @Override
    public int y() {
        return p.getLocation().getBlockY();
    }

    @Override
    public int z() {
        return p.getLocation().getBlockZ();
    }

    @Override
    public void teleport(String world, double x, double y, double z) {
        World w = Bukkit.getWorld(world);
        // An unknown world name is ignored without a message.
        if (w == null) return;
        // The player's current yaw and pitch are kept so the view does not turn.
        Location l = new Location(w, x, y, z, p.getLocation().getYaw(), p.getLocation().getPitch());
        try {
            // Called directly rather than through onEntity. On APIs without teleportAsync,
            // NoSuchMethodError is raised and the synchronous teleport is used instead.
            p.teleportAsync(l);
        } catch (NoSuchMethodError e) {
            p.teleport(l);
        }
    }

    @Override
    public void gamemode(String mode) {
        GameMode g;
        try {
            // Matching ignores case, so "creative" gives CREATIVE. An unknown name falls back to
            // SURVIVAL, and mode must not be null.
            g = GameMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            g = GameMode.SURVIVAL;
        }
        // An effectively final copy is needed because the lambda cannot capture g, which is
        // assigned twice.
        GameMode target = g;
        plugin.onEntity(p, () -> p.setGameMode(target));
    }

    @Override
    public String ip() {
        InetSocketAddress a = p.getAddress();
        // Returns null when the player's address or its host is unknown.
        return a != null && a.getAddress() != null ? a.getAddress().getHostAddress() : null;
    }

    @Override
    @SuppressWarnings("deprecation") // getPing is missing on older servers
    public int ping() {
        try {
            return p.getPing();
        } catch (NoSuchMethodError e) {
            // -1 signals that ping is unavailable on this server.
            return -1;
        }
    }

    @Override
    public boolean external(String node) {
        // Requires an explicitly set permission; plain hasPermission() would also grant defaults such as OP.
        return p.isPermissionSet(node) && p.hasPermission(node);
    }

    @Override
    public void closePanel() {
        plugin.onEntity(p, p::closeInventory);
    }

    @Override
    public boolean fly(boolean on) {
        plugin.onEntity(p, () -> {
            p.setAllowFlight(on);
            // Turning flight off also stops any flight in progress, so the player falls instead of
            // staying in the air.
            if (!on) p.setFlying(false);
        });
        return true;
    }

    /** Restores full health and puts out fire. */
    @Override
    public boolean heal() {
        plugin.onEntity(p, () -> {
            double max;
            try {
                // Throwable also covers a missing method; 20 is used as the default maximum.
                max = p.getMaxHealth();
            } catch (Throwable e) {
                max = 20;
            }
            try {
                p.setHealth(max);
            } catch (IllegalArgumentException e) {
                // If max is rejected as out of range, health goes up by 20 but never above 20: for
                // example, 7 becomes 20.
                p.setHealth(Math.min(20, p.getHealth() + 20));
            }
            p.setFireTicks(0);
        });
        return true;
    }

    @Override
    public boolean feed() {
        plugin.onEntity(p, () -> {
            p.setFoodLevel(20);
            p.setSaturation(10f);
        });
        return true;
    }

    /** Uses the invulnerable flag where available, otherwise an in-plugin set. */
    @Override
    public boolean god(boolean on) {
        if (!INVULNERABLE) {
            // This fallback only updates plugin.gods; it does not touch the Player and takes
            // effect at once.
            if (on) plugin.gods.add(p.getUniqueId());
            else plugin.gods.remove(p.getUniqueId());
            return true;
        }
        plugin.onEntity(p, () -> p.setInvulnerable(on));
        return true;
    }

    @Override
    public boolean nick(String display) {
        plugin.onEntity(p, () -> {
            p.setDisplayName(display);
            // Older servers limit the tab list name to 16 characters.
            p.setPlayerListName(Old.FLAT || display == null ? display : Old.cut(display, 16));
        });
        return true;
    }

    /** Send the vanilla reduced-debug-info entity event directly (no command, no permission). */
    @Override
    public void reducedDebug(boolean on) {
        try {
            // Walks from the Bukkit player to the server entity and its connection field by
            // reflection.
            Object handle = p.getClass().getMethod("getHandle").invoke(p);
            Object conn = handle.getClass().getField("connection").get(handle);
            Class<?> pk = Class.forName("net.minecraft.network.protocol.game.ClientboundEntityEventPacket");
            Class<?> ent = Class.forName("net.minecraft.world.entity.Entity");
            // The event byte is 22 when on is true and 23 when it is false.
            Object packet = pk.getConstructor(ent, byte.class).newInstance(handle, (byte) (on ? 22 : 23));
            for (Method m : conn.getClass().getMethods())
                if (m.getName().equals("send") && m.getParameterCount() == 1) {
                    m.invoke(conn, packet);
                    break;
                }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure sends the player a localized message instead of throwing.
            p.sendMessage(L.t("p.e5af2a9d"));
        }
    }

    @Override
    public int entityId() {
        return p.getEntityId();
    }

    @Override
    public boolean run(String command) {
        // The command's own result is discarded, so true only means it was passed on.
        plugin.onEntity(p, () -> p.performCommand(command));
        return true;
    }
}
