// Stand-in for Vault's economy API: written for Crux's tests from its callers.
package net.milkbowl.vault.economy;

import java.util.List;

/**
 * Only the player-name overloads appear; Vault also declares OfflinePlayer forms of these account,
 * balance and bank methods.
 */
public interface Economy {
    boolean isEnabled();
    String getName();
    boolean hasBankSupport();
    int fractionalDigits();
    String format(double amount);
    String currencyNamePlural();
    String currencyNameSingular();
    boolean hasAccount(String player);
    boolean hasAccount(String player, String world);
    double getBalance(String player);
    double getBalance(String player, String world);
    boolean has(String player, double amount);
    boolean has(String player, String world, double amount);
    EconomyResponse withdrawPlayer(String player, double amount);
    EconomyResponse withdrawPlayer(String player, String world, double amount);
    EconomyResponse depositPlayer(String player, double amount);
    EconomyResponse depositPlayer(String player, String world, double amount);
    EconomyResponse createBank(String name, String player);
    EconomyResponse deleteBank(String name);
    EconomyResponse bankBalance(String name);
    EconomyResponse bankHas(String name, double amount);
    EconomyResponse bankWithdraw(String name, double amount);
    EconomyResponse bankDeposit(String name, double amount);
    EconomyResponse isBankOwner(String name, String player);
    EconomyResponse isBankMember(String name, String player);
    List<String> getBanks();
    boolean createPlayerAccount(String player);
    boolean createPlayerAccount(String player, String world);
}
