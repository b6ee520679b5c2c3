/*
 * Backs Vault's permission API with the plugin's own permission store. register publishes one
 * instance at normal priority, and each player-name call first turns the name into a UUID through
 * id, then reads or writes crux.perms. A player holds a single group, so membership, primary group
 * and the player's group list all derive from groupOf, and removing a group falls back to default.
 * Group contents can be read but not changed through this class, while player permissions and
 * group assignments can.
 */
package crux.server.bukkit;

import crux.server.core.Crux;
import crux.server.core.Perms;

import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

final class VaultPerms extends Permission {
    private final Crux crux;

    VaultPerms(CruxBukkit plugin, Crux crux) {
        // Sets the plugin field inherited from Permission.
        this.plugin = plugin;
        this.crux = crux;
    }

    static void register(CruxBukkit plugin, Crux crux) {
        Bukkit.getServicesManager().register(Permission.class, new VaultPerms(plugin, crux), plugin,
                ServicePriority.Normal);
    }

    /**
     * Tries an online player with exactly this name, then crux.mod.find, then the server's
     * offline-player lookup, so known offline names resolve through the plugin's own records
     * first.
     */
    private UUID id(String player) {
        Player p = Bukkit.getPlayerExact(player);
        if (p != null)
            return p.getUniqueId();
        UUID id = crux.mod.find(player);
        return id != null ? id : Bukkit.getOfflinePlayer(player).getUniqueId();
    }

    @Override public String getName() {
        return "Crux";
    }

    @Override public boolean isEnabled() {
        return crux.perms.enabled();
    }

    @Override public boolean hasSuperPermsCompat() {
        return true;
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerHas(String world, String player, String permission) {
        Player p = Bukkit.getPlayerExact(player);
        // Op status counts only for online players, and offline names pass false.
        return crux.perms.has(id(player), p != null && p.isOp(), permission)
                || p != null && p.hasPermission(permission); // also honour the server's own permissions
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerAdd(String world, String player, String permission) {
        // Always reports success, and the name is passed alongside the UUID for the store to
        // record.
        crux.perms.setPerm(id(player), player, permission, true);
        return true;
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerRemove(String world, String player, String permission) {
        crux.perms.setPerm(id(player), player, permission, false);
        return true;
    }

    @Override public boolean groupHas(String world, String group, String permission) {
        Perms.Group g = crux.perms.group(group);
        // The permission is lowercased before lookup, so "Crux.Fly" matches a stored "crux.fly".
        // An unknown group gives false.
        return g != null && g.perms().contains(permission.toLowerCase());
    }

    @Override public boolean groupAdd(String world, String group, String permission) {
        return false; // groups are not editable through Vault
    }

    @Override public boolean groupRemove(String world, String group, String permission) {
        return false;
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerInGroup(String world, String player, String group) {
        // The compare ignores case, so "Admin" matches a stored "admin".
        return crux.perms.groupOf(id(player)).equalsIgnoreCase(group);
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerAddGroup(String world, String player, String group) {
        // Unknown group names are rejected without changing anything.
        if (crux.perms.group(group) == null)
            return false;
        crux.perms.setGroup(id(player), player, group);
        return true;
    }

    @SuppressWarnings("deprecation") @Override
    public boolean playerRemoveGroup(String world, String player, String group) {
        // Only removes the group the player currently has, and the player is then moved to
        // "default" rather than left without a group.
        if (!playerInGroup(world, player, group))
            return false;
        crux.perms.setGroup(id(player), player, "default");
        return true;
    }

    @SuppressWarnings("deprecation") @Override
    public String[] getPlayerGroups(String world, String player) {
        // Returns a single-element array, since a player holds one group.
        return new String[] { crux.perms.groupOf(id(player)) };
    }

    @SuppressWarnings("deprecation") @Override
    public String getPrimaryGroup(String world, String player) {
        return crux.perms.groupOf(id(player));
    }

    @Override public String[] getGroups() {
        return crux.perms.groups().keySet().toArray(new String[0]);
    }

    @Override public boolean hasGroupSupport() {
        return true;
    }

    // offline players are checked by UUID and OP status only
    @Override public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return crux.perms.has(player.getUniqueId(), player.isOp(), permission);
    }
}
