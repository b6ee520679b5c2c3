// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    @Override public String toString() { return namespace + ":" + key; }
}
