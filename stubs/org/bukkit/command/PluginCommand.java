// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A plugin.yml command, handled by its plug-in. */
public class PluginCommand extends Command {
    private final Plugin owner;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    /** Runs the plug-in's onCommand; when it answers false the usage ("<command>" being the label) goes to the sender. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) return false;
        boolean ok = owner.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
}
