// Stand-in for the Bukkit API (org.bukkit.configuration): written for Crux's tests, not the real server.
package org.bukkit.configuration;

public interface ConfigurationSection {}
