// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);
    @Deprecated Objective registerNewObjective(String name, String criteria);
}
