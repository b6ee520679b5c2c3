// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOp();
    boolean isOnline();
}
