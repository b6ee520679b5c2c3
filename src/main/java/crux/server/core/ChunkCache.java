package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Which chunks each cache client holds, so a chunk it already has is sent as a short
 * {@code cc} message instead of in full.
 */
public final class ChunkCache {
    private final Store store;
    private final boolean on, measuring;
    /** Cache clients of this session. */
    private final Set<UUID> clients = ConcurrentHashMap.newKeySet();
    /** Players whose {@code have} arrived this session. */
    private final Set<UUID> had = ConcurrentHashMap.newKeySet();
    /** player → "dim|cx|cz" → hash the client holds. */
    private final Map<UUID, Map<String, Long>> held = new ConcurrentHashMap<>();
    final AtomicLong hits = new AtomicLong(), misses = new AtomicLong(), saved = new AtomicLong();

    ChunkCache(Properties s, Store store) {
        this.store = store;
        on = Boolean.parseBoolean(s.getProperty("chunk-cache", "true"));
        measuring = Boolean.parseBoolean(s.getProperty("chunk-cache.measuring", "false"));
    }

    /** 64-bit FNV-1a over the layout's 4 bytes (big-endian), then the given bytes. */
    public static long chunkHash(byte[] b, int off, int len, int layout) {
        long h = 0xcbf29ce484222325L;
        for (int i = 3; i >= 0; i--) h = (h ^ (layout >>> (8 * i) & 0xff)) * 0x100000001b3L;
        for (int i = off; i < off + len; i++) h = (h ^ (b[i] & 0xff)) * 0x100000001b3L;
        return h;
    }

    public boolean on() {
        return on;
    }

    public boolean measuring() {
        return measuring;
    }

    /** A hello from a client that keeps a chunk cache; remembered for its next join. */
    void hello(UUID id) {
        clients.add(id);
        store.set(id, "cache", true);
        store.save();
    }

    /** The dimension's chunks the client says it holds, each {@code [cx, cz, hash]}. */
    void have(UUID id, JsonObject msg) {
        had.add(id);
        Map<String, Long> m = held.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        String dim = msg.get("d").getAsString();
        for (JsonElement e : msg.getAsJsonArray("chunks")) {
            JsonArray c = e.getAsJsonArray();
            m.put(dim + '|' + c.get(0).getAsInt() + '|' + c.get(1).getAsInt(), c.get(2).getAsLong());
        }
    }

    void quit(UUID id) {
        clients.remove(id);
        had.remove(id);
        held.remove(id);
    }

    /** A remembered cache client whose {@code have} has not arrived yet: its stream is held. */
    public boolean returning(UUID id) {
        return "true".equals(store.get(id, "cache")) && !had.contains(id);
    }

    /** The client did not answer in time: do not hold its stream again. */
    public void notReturning(UUID id) {
        store.set(id, "cache", null);
        store.save();
    }

    public boolean idle(UUID id) {
        return !clients.contains(id);
    }

    /** Cache clients get every chunk hashed, so the cache fills from the first session. */
    public boolean seedPlayer(UUID id) {
        return clients.contains(id);
    }

    /** The hash the client holds for that chunk, or null. */
    public Long known(UUID id, String dim, int cx, int cz) {
        Map<String, Long> m = held.get(id);
        return m == null ? null : m.get(dim + '|' + cx + '|' + cz);
    }

    /** The {@code cc} message where the client holds this very chunk; else records it as held and gives null. */
    public byte[] decide(UUID id, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h,
            Long want) {
        if (want != null && want == h) {
            if (measuring) { hits.incrementAndGet(); saved.addAndGet(len); }
            JsonObject o = new JsonObject();
            o.addProperty("t", "cc");
            o.addProperty("d", dim);
            o.addProperty("x", cx);
            o.addProperty("z", cz);
            o.addProperty("h", h);
            return o.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (measuring) misses.incrementAndGet();
        if (!idle(id)) held.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(dim + '|' + cx + '|' + cz, h);
        return null;
    }
}
