/*
 * Exposes the plugin's money store to other plugins as a Vault economy. register puts one instance
 * into the Bukkit services manager at low priority, and every player-name call turns the name into
 * a UUID through id before reading or changing the balance kept by crux.extras. Amounts are whole
 * numbers, so withdrawals round up and deposits round down before they reach addMoney. Bank calls
 * answer NOT_IMPLEMENTED, account checks and creation report success, and each world-specific
 * overload forwards to its world-less twin, so a player has one balance across all worlds.
 */
package crux.server.bukkit;

import crux.server.core.Crux;
import crux.server.core.L;

import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.AbstractEconomy;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

final class VaultEco extends AbstractEconomy {
    private final CruxBukkit plugin;
    private final Crux crux;

    VaultEco(CruxBukkit plugin, Crux crux) {
        this.plugin = plugin;
        this.crux = crux;
    }

    static void register(CruxBukkit plugin, Crux crux) {
        Bukkit.getServicesManager().register(Economy.class, new VaultEco(plugin, crux), plugin,
                ServicePriority.Low);
    }

    /**
     * Prefers an online player with exactly this name, and otherwise falls back to the server's
     * offline-player lookup by name.
     */
    private UUID id(String name) {
        Player p = Bukkit.getPlayerExact(name);
        return p != null ? p.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /**
     * Reports enabled only while the owning plugin is, so Vault clients see this provider switch
     * off when the plugin is disabled.
     */
    @Override public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override public String getName() {
        return "Crux";
    }

    @Override public boolean hasBankSupport() {
        return false;
    }

    /**
     * Zero fractional digits matches format and the rounding in withdrawPlayer and depositPlayer.
     */
    @Override public int fractionalDigits() {
        return 0;
    }

    /**
     * The cast truncates toward zero, so 12.9 formats as "12" and -3.7 as "-3".
     */
    @Override public String format(double amount) {
        return String.valueOf((long) amount);
    }

    @Override public String currencyNamePlural() {
        return L.t("p.21ba070b");
    }

    @Override public String currencyNameSingular() {
        return L.t("p.21ba070b");
    }

    /**
     * Every name counts as having an account, so callers never need to create one first.
     */
    @SuppressWarnings("deprecation") @Override public boolean hasAccount(String player) {
        return true;
    }

    @SuppressWarnings("deprecation") @Override public boolean hasAccount(String player, String world) {
        return true;
    }

    @SuppressWarnings("deprecation") @Override public double getBalance(String player) {
        return crux.extras.balance(id(player));
    }

    @SuppressWarnings("deprecation") @Override public double getBalance(String player, String world) {
        return getBalance(player);
    }

    /**
     * Compares against the full double amount, so has(player, 4.5) needs a balance of at least
     * 4.5.
     */
    @SuppressWarnings("deprecation") @Override public boolean has(String player, double amount) {
        return getBalance(player) >= amount;
    }

    @SuppressWarnings("deprecation") @Override public boolean has(String player, String world, double amount) {
        return has(player, amount);
    }

    @SuppressWarnings("deprecation") @Override public EconomyResponse withdrawPlayer(String player, double amount) {
        // Negative amounts are refused before any change, and the response reports the current
        // balance.
        if (amount < 0)
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE,
                    L.t("p.ca10893c"));
        // Rounds up and then negates, so withdrawing 2.3 calls addMoney with -3. A false result
        // becomes a FAILURE response with a localized message. The balance is re-read either way,
        // and the response records the requested amount, not the rounded one.
        boolean ok = crux.extras.addMoney(id(player), -(long) Math.ceil(amount));
        return new EconomyResponse(amount, getBalance(player),
                ok ? ResponseType.SUCCESS : ResponseType.FAILURE, ok ? null : L.t("p.eda64220"));
    }

    @SuppressWarnings("deprecation") @Override public EconomyResponse withdrawPlayer(String player, String world, double amount) {
        return withdrawPlayer(player, amount);
    }

    @SuppressWarnings("deprecation") @Override public EconomyResponse depositPlayer(String player, double amount) {
        if (amount < 0)
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE,
                    L.t("p.ca10893c"));
        // Rounds down, so depositing 2.7 adds 2 and depositing 0.4 adds nothing. The result of
        // addMoney is not checked, so a deposit always reports SUCCESS.
        crux.extras.addMoney(id(player), (long) Math.floor(amount));
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @SuppressWarnings("deprecation") @Override public EconomyResponse depositPlayer(String player, String world, double amount) {
        return depositPlayer(player, amount);
    }

    /**
     * Shared response for every bank operation, since hasBankSupport is false.
     */
    private static EconomyResponse noBank() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, L.t("p.639873f6"));
    }

    @SuppressWarnings("deprecation") @Override public EconomyResponse createBank(String name, String player) {
        return noBank();
    }

    @Override public EconomyResponse deleteBank(String name) {
        return noBank();
    }

    @Override public EconomyResponse bankBalance(String name) {
        return noBank();
    }

    @Override public EconomyResponse bankHas(String name, double amount) {
        return noBank();
    }

    @Override public EconomyResponse bankWithdraw(String name, double amount) {
        return noBank();
    }

    @Override public EconomyResponse bankDeposit(String name, double amount) {
        return noBank();
    }

    @Override public EconomyResponse isBankOwner(String name, String player) {
        return noBank();
    }

    @Override public EconomyResponse isBankMember(String name, String player) {
        return noBank();
    }

    /**
     * Returns an empty immutable list, as no banks exist.
     */
    @Override public List<String> getBanks() {
        return List.of();
    }

    @SuppressWarnings("deprecation") @Override public boolean createPlayerAccount(String player) {
        return true;
    }

    @SuppressWarnings("deprecation") @Override public boolean createPlayerAccount(String player, String world) {
        return true;
    }
}
