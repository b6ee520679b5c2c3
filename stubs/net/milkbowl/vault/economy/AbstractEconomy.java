// Stand-in for Vault's economy API: written for Crux's tests from its callers.
package net.milkbowl.vault.economy;

public abstract class AbstractEconomy implements Economy {}
