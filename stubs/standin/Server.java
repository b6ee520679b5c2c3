// Stand-in for a running Minecraft server: the in-memory server behind the org.bukkit and io.papermc stand-ins,
// driven by the test thread. Written for Crux's tests, not the real server.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** One server at a time, all static; {@link #start} replaces the previous one. */
public final class Server {
    // The state the org.bukkit / io.papermc stand-ins read.
    /** The Bukkit version string, settable; read once by Crux when its classes load. */
    public static String version = "1.21.4-R0.1-SNAPSHOT";
    public static Path dir;
    public static final Map<String, World> worlds = new LinkedHashMap<>();
    public static final Map<UUID, Player> players = new LinkedHashMap<>();
    /** Every entity in a world, players included. */
    public static final Map<UUID, Entity> entities = new LinkedHashMap<>();
    public static final Set<UUID> ops = new HashSet<>();
    /** In load order. */
    public static final List<Plugin> plugins = new ArrayList<>();
    public static final List<Task> tasks = new ArrayList<>();
    public static final BukkitScheduler scheduler = new BukkitScheduler();
    public static final GlobalRegionScheduler global = new GlobalRegionScheduler();
    public static final RegionScheduler region = new RegionScheduler();
    /** A Folia server: the Bukkit scheduler refuses tasks, only Paper's region schedulers run them. */
    public static boolean folia;
    public static PluginManager pluginManager;
    public static ServicesManager services;
    public static Messenger messenger;
    /** The description of the plug-in being constructed. */
    public static PluginDescriptionFile loading;
    private static final Map<Player, Set<Chunk>> sent = new HashMap<>();
    private static long now;

    private Server() {}

    /** A task of any scheduler (Bukkit's, or Paper's global, region and entity ones). */
    public static final class Task implements BukkitTask, ScheduledTask {
        public final Plugin plugin;
        private final Consumer<? super Task> body;
        private final Entity entity;
        private final Runnable retired;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Consumer<? super Task> body, Entity entity, Runnable retired, long period) {
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    /** Runs after delay ticks (at least 1), then every period ticks when period > 0; with an entity, only while it is valid. */
    public static Task schedule(Plugin p, Consumer<? super Task> body, long delay, long period, Entity entity, Runnable retired) {
        Task t = new Task(p, body, entity, retired, period);
        t.due = now + Math.max(1, delay);
        tasks.add(t);
        return t;
    }

    /** A fresh server: worlds "world" and "world_nether", no players, no plug-ins. */
    public static Server start(Path d) {
        dir = d;
        for (var c : List.of(worlds, players, entities, sent)) c.clear();
        ops.clear();
        plugins.clear();
        tasks.clear();
        now = 0;
        folia = false;
        pluginManager = new PluginManager();
        services = new ServicesManager();
        messenger = new Messenger();
        me.clip.placeholderapi.PlaceholderAPI.EXPANSIONS.clear();
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        return new Server();
    }

    /** Another plug-in, present and enabled, doing nothing itself. */
    public static Plugin present(String name) {
        loading = new PluginDescriptionFile(name, "1.0", JavaPlugin.class.getName());
        JavaPlugin p = new JavaPlugin() {};
        loading = null;
        plugins.add(p);
        pluginManager.enablePlugin(p);
        return p;
    }

    /** Loads and enables the plug-in described by the plugin.yml on the classpath. */
    public static JavaPlugin load() {
        try {
            URL yml = Server.class.getClassLoader().getResources("plugin.yml").nextElement();
            try (InputStream in = yml.openStream()) {
                loading = new PluginDescriptionFile(in);
            }
            JavaPlugin p = (JavaPlugin) Class.forName(loading.getMain()).getDeclaredConstructor().newInstance();
            plugins.add(p);
            pluginManager.enablePlugin(p);
            return p;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plugin.yml", e);
        } finally {
            loading = null;
        }
    }

    public static void disable(Plugin p) { pluginManager.disablePlugin(p); }
    public static void enable(Plugin p) { pluginManager.enablePlugin(p); }

    /** Disables every plug-in, the last loaded first. */
    public static void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
    }

    /** Joins at (0.5, 4, 0.5) in "world"; its chunks go out on the next tick. */
    public static Player join(String name) {
        Player p = new Player(name);
        p.teleport(new Location(worlds.get("world"), 0.5, 4, 0.5));
        players.put(p.getUniqueId(), p);
        entities.put(p.getUniqueId(), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public static void quit(Player p) {
        if (!p.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        entities.remove(p.getUniqueId());
        sent.remove(p);
    }

    /** Runs a plug-in command ("label arg ..."); false when no enabled plug-in has it. */
    public static boolean command(Player p, String line) {
        String[] w = line.trim().split(" +");
        for (Plugin pl : plugins) {
            PluginCommand c = pl.isEnabled() && pl instanceof JavaPlugin j ? j.getCommand(w[0]) : null;
            if (c == null) continue;
            c.execute(p, w[0], Arrays.copyOfRange(w, 1, w.length));
            return true;
        }
        return false;
    }

    /** What the player's client sends on a channel. */
    public static void message(Player p, String channel, byte[] bytes) { messenger.dispatchIncomingMessage(p, channel, bytes); }

    /** The player walks to a place: PlayerMoveEvent, then the move unless cancelled. */
    public static boolean move(Player p, Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(p);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return false;
        p.teleport(to);
        return true;
    }

    /**
     * An attack: nothing on an invulnerable victim; else EntityDamageByEntityEvent and, unless cancelled, the damage.
     * At 0 health EntityDeathEvent, then the victim is removed (a player respawns with full health). True when applied.
     */
    public static boolean hit(Entity damager, LivingEntity victim, double damage, boolean critical) {
        if (victim.isInvulnerable()) return false;
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(damager, victim, damage, critical);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return false;
        victim.setHealth(Math.max(0, victim.getHealth() - e.getFinalDamage()));
        if (victim.getHealth() > 0) return true;
        pluginManager.callEvent(new EntityDeathEvent(victim));
        if (victim instanceof Player) victim.setHealth(victim.getMaxHealth());
        else victim.remove();
        return true;
    }

    /**
     * One tick: the due tasks of every scheduler; then each player's chunks within 1 that it was not sent yet;
     * then each player's channel runs its pending tasks (so queued packets reach the wire).
     */
    public static void tick() {
        now++;
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || t.due > now) continue;
            if (t.entity != null && !t.entity.isValid()) {
                t.cancel();
                if (t.retired != null) t.retired.run();
                continue;
            }
            if (t.period > 0) t.due += t.period;
            else t.cancel();
            t.body.accept(t);
        }
        tasks.removeIf(Task::isCancelled);
        for (Player p : List.copyOf(players.values())) {
            Location l = p.getLocation();
            Set<Chunk> view = new LinkedHashSet<>();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) view.add(l.getWorld().getChunkAt((l.getBlockX() >> 4) + dx, (l.getBlockZ() >> 4) + dz));
            Set<Chunk> old = sent.put(p, view);
            for (Chunk c : view) if (old == null || !old.contains(c)) p.getHandle().sendChunk(c);
        }
        for (Player p : List.copyOf(players.values())) p.getHandle().connection.connection.channel.runPendingTasks();
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }
}
