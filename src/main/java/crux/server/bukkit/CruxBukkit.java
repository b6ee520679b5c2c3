/*
 * Bukkit plug-in that hosts the platform-neutral core. onEnable builds Crux, which starts the API
 * with a sender that ends in apiPayload, then opens the crux:api channel in both directions and
 * wires in optional integrations. Incoming plug-in messages go to Crux.message, and a message
 * typed have also triggers ChunkCacheNet.release for that player. Join, quit and move events feed
 * the core's session and AFK tracking. The Host methods the core calls delegate to platform
 * helpers, choosing Folia region scheduling or the Bukkit scheduler by the folia flag.
 */
package crux.server.bukkit;

import crux.api.CruxApi;
import crux.api.CruxWindow;
import crux.server.core.CPlayer;
import crux.server.core.Crux;
import crux.server.core.Host;
import crux.server.core.Rpg;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in's start: the core, the {@code crux:api} channel, and every integration whose plug-in is there. */
public final class CruxBukkit extends JavaPlugin implements Host, Listener {
    /**
     * One name serves both directions, outgoing sends and the incoming listener.
     */
    static final String CHANNEL = "crux:api";

    /** Folia: the regionised server's class is present. */
    boolean folia = Old.cls("io.papermc.paper.threadedregions.RegionizedServer");
    /**
     * Null until onEnable; the channel listener and event handlers are registered only after it is
     * set.
     */
    Crux crux;
    /** Players in god mode where the server has no invulnerable flag. */
    final Set<UUID> gods = ConcurrentHashMap.newKeySet();
    final Holos holos = new Holos();

    @Override
    public void onEnable() {
        // Must come first: the channel listener and event handlers dereference crux, and this
        // constructor also starts CruxApi, which onCommand reaches through CruxApi.get.
        crux = new Crux(this, getDataFolder());
        // Bukkit refuses sendPluginMessage on a channel not registered as outgoing.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(this, CHANNEL, (channel, p, bytes) -> {
            // message returns null for unreadable bytes; comparing with "have".equals keeps that
            // case from throwing.
            if ("have".equals(crux.message(p.getUniqueId(), bytes))) ChunkCacheNet.release(p.getUniqueId());
        });
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(this, this);
        BukkitClaims.owner = this;
        CruxEvents.install(this);
        CruxRpgBridge.install(this, crux, folia);
        // Both the economy and the permission bridges depend on Vault, so both are registered
        // together.
        if (pm.isPluginEnabled("Vault")) {
            VaultEco.register(this, crux);
            VaultPerms.register(this, crux);
        }
        if (pm.isPluginEnabled("PlaceholderAPI")) CruxPlaceholders.register(crux);
        if (pm.isPluginEnabled("Skript")) CruxSkript.install(this);
        if (pm.isPluginEnabled("BetonQuest")) CruxBetonQuest.install(this);
        if (pm.isPluginEnabled("MythicMobs")) CruxMythic.install(this);
    }

    @Override
    public void onDisable() {
        // Saves every online player and stops the API before the holograms go.
        crux.close();
        holos.clear();
        // The field is static, so it would otherwise outlive this plug-in instance.
        Rpg.statsWindow = null;
    }

    @EventHandler
    public void join(PlayerJoinEvent e) {
        crux.join(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        // Runs after the core has recorded the join.
        ChunkCacheNet.inject(this, e.getPlayer());
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        crux.quit(e.getPlayer().getUniqueId());
        ChunkCacheNet.quit(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void move(PlayerMoveEvent e) {
        // Every move resets the AFK timer; the core ignores players it did not see join.
        crux.activity(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void damage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p && gods.contains(p.getUniqueId())) e.setCancelled(true);
    }

    /** /stats: the RPG bridge's window for the player; without one, the command's usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Function<UUID, CruxWindow> f = Rpg.statsWindow;
        // The static function is read once into f, so the null check and the apply use the same
        // value.
        CruxWindow w = sender instanceof Player p && f != null ? f.apply(p.getUniqueId()) : null;
        // Returning false makes Bukkit print the command's usage.
        if (w == null) return false;
        CruxApi.get().window(((Player) sender).getUniqueId(), w);
        return true;
    }

    /** Runs on the player's region thread on Folia, else on the next tick. */
    void onEntity(Player p, Runnable r) {
        if (folia) Folia.entity(this, p, r);
        else Bukkit.getScheduler().runTask(this, r);
    }

    CPlayer wrap(Player p) {
        return new BukkitPlayer(this, p);
    }

    @Override
    public CPlayer player(UUID id) {
        Player p = Bukkit.getPlayer(id);
        // Null for an offline player, which the core's API sender then skips.
        return p == null ? null : wrap(p);
    }

    @Override
    public void apiPayload(CPlayer player, byte[] payload) {
        ((BukkitPlayer) player).p.sendPluginMessage(this, CHANNEL, payload);
    }

    @Override
    public String placeholders(UUID id, String text) {
        Player p = Bukkit.getPlayer(id);
        // Falls back to the unchanged text when the player is offline or PlaceholderAPI is not
        // enabled.
        return p != null && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                ? CruxPlaceholders.apply(p, text) : text;
    }

    @Override
    public boolean fillSupported() {
        return BukkitFill.supported(this);
    }

    @Override
    public CompletableFuture<Boolean> fill(String dim, int cx, int cz) {
        return BukkitFill.load(dim, cx, cz);
    }

    @Override
    public byte[] filled(String dim, int cx, int cz) {
        return BukkitFill.take(dim, cx, cz);
    }

    @Override
    public boolean hologram(String key, String world, double x, double y, double z, List<String> lines) {
        return holos.show(key, world, x, y, z, lines);
    }

    @Override
    public int cull(int perChunk) {
        return Holos.cull(perChunk);
    }

    @Override
    public boolean claimed(String world, int x, int z) {
        World w = Bukkit.getWorld(world);
        return w != null && BukkitClaims.claimed(w, x, z);
    }

    /** On Folia the checks run on each candidate's region, else on the main thread's next tick. */
    @Override
    public void rtp(String world, List<int[]> candidates, Predicate<String> ground, Consumer<int[]> done) {
        // Starts at candidate index 0. Off Folia, the extra argument ignores the location and
        // schedules each step on the main thread's next tick.
        if (folia) Folia.rtp(this, Bukkit.getWorld(world), candidates, 0, ground, done);
        else Folia.rtp(this, Bukkit.getWorld(world), candidates, 0, ground, done,
                (at, r) -> Bukkit.getScheduler().runTask(this, r));
    }

    @Override
    public Runnable ghosts(UUID viewer, String world, List<int[]> positions, List<String> states) {
        // The returned Runnable removes exactly the entities this call spawned.
        List<Entity> shown = Ghosts.spawn(this, Bukkit.getPlayer(viewer), Bukkit.getWorld(world), positions, states);
        return () -> shown.forEach(Entity::remove);
    }
}
