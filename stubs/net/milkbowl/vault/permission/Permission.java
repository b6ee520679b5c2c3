// Stand-in for Vault's permission API: written for Crux's tests from its callers.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Beyond the abstract methods, only two of Vault's concrete helpers exist here; Vault's others,
 * such as has and the Player and CommandSender forms, are absent.
 */
public abstract class Permission {
    protected Plugin plugin;

    public abstract String getName();
    public abstract boolean isEnabled();
    public abstract boolean hasSuperPermsCompat();
    public abstract boolean playerHas(String world, String player, String permission);
    public abstract boolean playerAdd(String world, String player, String permission);
    public abstract boolean playerRemove(String world, String player, String permission);
    public abstract boolean groupHas(String world, String group, String permission);
    public abstract boolean groupAdd(String world, String group, String permission);
    public abstract boolean groupRemove(String world, String group, String permission);
    public abstract boolean playerInGroup(String world, String player, String group);
    public abstract boolean playerAddGroup(String world, String player, String group);
    public abstract boolean playerRemoveGroup(String world, String player, String group);
    public abstract String[] getPlayerGroups(String world, String player);
    public abstract String getPrimaryGroup(String world, String player);
    public abstract String[] getGroups();
    public abstract boolean hasGroupSupport();

    public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return playerHas(world, player.getName(), permission);
    }

    public boolean playerAddGroup(Player player, String group) {
        return playerAddGroup(player.getWorld().getName(), player.getName(), group);
    }
}
