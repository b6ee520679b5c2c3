// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.event;

public interface Listener {}
