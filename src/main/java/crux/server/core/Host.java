package crux.server.core;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

/** The platform the core runs on. */
public interface Host {

    /** Air, cave air or void air, with or without the namespace and block properties. */
    static boolean isAir(String blockState) {
        String s = blockState.toLowerCase(Locale.ROOT);
        int br = s.indexOf('[');
        if (br >= 0) s = s.substring(0, br);
        if (s.startsWith("minecraft:")) s = s.substring(10);
        return s.equals("air") || s.equals("cave_air") || s.equals("void_air");
    }

    /** The online player, or null. */
    CPlayer player(UUID id);

    /** Sends the bytes to that player on the {@code crux:api} channel. */
    void apiPayload(CPlayer player, byte[] payload);

    Logger getLogger();

    /** PlaceholderAPI tokens resolved for an online player where it is there; else the text unchanged. */
    String placeholders(UUID player, String text);

    /** Whether chunks can be pre-encoded on this server. */
    boolean fillSupported();

    /** Loads and encodes a chunk in the background; false if it can't be. */
    CompletableFuture<Boolean> fill(String dim, int cx, int cz);

    /** The encoded chunk once, or null if none is ready. */
    byte[] filled(String dim, int cx, int cz);

    /** Shows or updates the hologram under that key. */
    boolean hologram(String key, String world, double x, double y, double z, List<String> lines);

    /** Caps mobs per loaded chunk; gives how many were removed. */
    int cull(int perChunk);

    /** Whether a claim plug-in protects that column. */
    boolean claimed(String world, int x, int z);

    /** Lands on the first safe candidate {x, z}; {@code done} gets {x, y, z}, or null when none fits. */
    void rtp(String world, List<int[]> candidates, Predicate<String> ground, Consumer<int[]> done);

    /** Block displays only the viewer sees; the result removes them. */
    Runnable ghosts(UUID viewer, String world, List<int[]> positions, List<String> states);
}
