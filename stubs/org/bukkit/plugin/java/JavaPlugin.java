// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.Server;

/** Made only while the server loads a plug-in (Server.load / Server.present), which hands it its description. */
public abstract class JavaPlugin implements Plugin {
    /**
     * Bukkit's JavaPlugin must be made by its plug-in class loader; here the description comes
     * from Server.loading, and a null one fails on the next line.
     */
    private final PluginDescriptionFile description = Server.loading;
    private final File dataFolder = Server.dir.resolve("plugins").resolve(description.getName()).toFile();
    private final Logger logger = Logger.getLogger(description.getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    protected JavaPlugin() {
        description.getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, this);
            c.setUsage((String) props.get("usage"));
            commands.put(name.toLowerCase(Locale.ROOT), c);
        });
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }

    /** Calls onEnable / onDisable on a change. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    public void onEnable() {}
    public void onDisable() {}
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
