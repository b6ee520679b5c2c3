// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplayName(String name);
}
