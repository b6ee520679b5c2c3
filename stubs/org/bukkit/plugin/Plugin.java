// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    PluginDescriptionFile getDescription();
}
