/*
 * Records the terrain format the server reports (a version string and a layout number, both
 * written by version) and, per chunk, the last hash passed to observe. observing is read once from
 * terrain.observing and defaults to false.
 */
package crux.server.core;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** What terrain the server sends: its version and layout, and, while observing, each chunk's newest hash. */
public final class Terrain {
    private final boolean observing;
    volatile String mc;
    volatile int layout;
    final Map<String, Long> latest = new ConcurrentHashMap<>();

    Terrain(Properties s) {
        observing = Boolean.parseBoolean(s.getProperty("terrain.observing", "false"));
    }

    public void version(String mc, int layout) {
        this.mc = mc;
        this.layout = layout;
    }

    public boolean observing() {
        return observing;
    }

    public void observe(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, long hash) {
        // The key is dimension, x and z joined by '|', e.g. "minecraft:overworld|2|-1"; a later
        // call for the same chunk replaces the earlier hash.
        latest.put(dim + '|' + cx + '|' + cz, hash);
    }
}
