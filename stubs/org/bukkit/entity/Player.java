// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import standin.Server;

/** An online player (Server.join); the UUID is the offline-mode one for the name. */
public class Player extends LivingEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final ServerPlayer handle;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> perms = new HashMap<>();
    private final Map<UUID, Boolean> seen = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying;
    private int food = 20, closes;
    private float saturation = 5;
    private String displayName, listName, header, footer;

    public Player(String name) {
        this.name = displayName = listName = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        handle = new ServerPlayer(this);
    }

    public ServerPlayer getHandle() { return handle; }
    @Override public String getName() { return name; }
    @Override public boolean isOp() { return Server.ops.contains(uuid); }

    public void setOp(boolean op) {
        if (op) Server.ops.add(uuid);
        else Server.ops.remove(uuid);
    }

    @Override public boolean isOnline() { return Server.players.get(uuid) == this; }
    @Override public void sendMessage(String message) { messages.add(message); }
    /** Stand-in: the chat messages this player received, in order. */
    public List<String> messages() { return messages; }
    /**
     * The reason is dropped; a server shows it to the kicked client.
     */
    public void kickPlayer(String reason) { Server.quit(this); }
    public boolean performCommand(String line) { return Server.command(this, line); }

    /** The channel must be registered as outgoing for the plug-in. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // A server throws ChannelNotRegisteredException here, not IllegalArgumentException, and
        // also refuses oversized messages.
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Channel " + channel + " not registered for " + source.getName());
        // Always sent, while a server drops it unless the client registered the channel.
        handle.connection.send(new ClientboundCustomPayloadPacket(channel, message));
    }

    public boolean isPermissionSet(String node) { return perms.containsKey(node); }
    /**
     * Unset nodes follow op status; unlike a server, defaults a plug-in declares for a node, such
     * as not-op, are ignored.
     */
    public boolean hasPermission(String node) { return perms.getOrDefault(node, isOp()); }
    /** Stand-in: sets a permission for this player, in place of an attachment. */
    public void setPermission(String node, boolean value) { perms.put(node, value); }

    public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 25565); }
    /** No network between server and client here. */
    public int getPing() { return 0; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean on) { allowFlight = on; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean on) { flying = on; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int level) { food = level; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float s) { saturation = s; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String s) { displayName = s == null ? name : s; }
    public String getPlayerListName() { return listName; }
    public void setPlayerListName(String s) { listName = s == null ? name : s; }

    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header;
        this.footer = footer;
    }

    public void closeInventory() { closes++; }
    /** Stand-in: how many times closeInventory ran. */
    public int closes() { return closes; }
    public PlayerInventory getInventory() { return inventory; }
    @Deprecated public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    @Deprecated public void setItemInHand(ItemStack item) { inventory.setItemInMainHand(item); }

    /** Per viewer: an entity shown or hidden by a plug-in, else its default visibility. */
    public boolean canSee(Entity e) { return seen.getOrDefault(e.getUniqueId(), e.isVisibleByDefault()); }
    /**
     * The plugin is ignored, so one plug-in's show undoes another's hide, unlike a server, where
     * each hiding plug-in must show it again.
     */
    public void hideEntity(Plugin plugin, Entity e) { seen.put(e.getUniqueId(), false); }
    public void showEntity(Plugin plugin, Entity e) { seen.put(e.getUniqueId(), true); }
    public void hidePlayer(Plugin plugin, Player p) { hideEntity(plugin, p); }
    public void showPlayer(Plugin plugin, Player p) { showEntity(plugin, p); }
    @Deprecated public void hidePlayer(Player p) { hideEntity(null, p); }
    @Deprecated public void showPlayer(Player p) { showEntity(null, p); }
}
