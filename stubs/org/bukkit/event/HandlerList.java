// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.event;

/** Each event type's handler list; the registered handlers themselves are kept by the PluginManager. */
public class HandlerList {}
