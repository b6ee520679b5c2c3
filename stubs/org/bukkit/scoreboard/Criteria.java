// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");
    private final String name;

    private Criteria(String name) { this.name = name; }

    public String getName() { return name; }
}
