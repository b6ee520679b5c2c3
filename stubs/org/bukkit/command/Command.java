// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage == null ? "" : usage; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
