/*
 * Prepares encoded chunk-with-light packet bytes ahead of time, keyed by dimension and chunk
 * coordinates, so they can be collected later with take. supported probes once, by reflection, for
 * async chunk loading and the server-internal classes, constructors and codec method that encoding
 * needs, and caches the answer in ok. load and bytes rely on the handles stored by that probe, so
 * supported must have returned true before they are used. load fetches an already generated chunk
 * asynchronously, encodes it, passes the bytes through ChunkCacheNet.canonical and stores them in
 * a bounded map.
 */
package crux.server.bukkit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
final class BukkitFill {

    private BukkitFill() {}

    // Holds about 1024 entries at most. When full, one arbitrary entry (the first in iteration
    // order) is evicted before insertion, and concurrent loads can briefly exceed the limit.
    private static final Map<String, byte[]> ready = new ConcurrentHashMap<>();
    // Boxed so that null can mean not yet probed. Two first calls at the same time may both probe,
    // but they store the same result.
    private static volatile Boolean ok;

    private static Method worldHandle, chunkHandle, lightEngine, registryAccess, encode;
    private static Object fullStatus, codec;
    private static Constructor<?> packetCtor, bufCtor;

    static boolean supported(CruxBukkit plugin) {
        Boolean cached = ok;
        if (cached != null) return cached;
        boolean result = false;
        try {
            // If async chunk loading is missing, NoSuchMethodException is thrown and caught, and
            // the answer is false.
            World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
            // Thrown only to reach the catch, so the Folia case reports unsupported.
            if (plugin.folia) throw new IllegalStateException("folia");
            // The first loaded world is used only to discover the handle methods. With no worlds
            // this throws IndexOutOfBoundsException, which becomes false.
            World w = Bukkit.getWorlds().get(0);
            worldHandle = w.getClass().getMethod("getHandle");
            Object level = worldHandle.invoke(w);
            lightEngine = level.getClass().getMethod("getLightEngine");
            registryAccess = level.getClass().getMethod("registryAccess");
            Class<?> status = Class.forName("net.minecraft.world.level.chunk.status.ChunkStatus");
            fullStatus = status.getField("FULL").get(null);
            Class<?> pk = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket");
            Class<?> levelChunk = Class.forName(
                    "net.minecraft.world.level.chunk.LevelChunk");
            for (Constructor<?> c : pk.getConstructors()) {
                Class<?>[] ps = c.getParameterTypes();
                // Accepts constructors whose first parameter is LevelChunk and that take either
                // four parameters or five ending in boolean; the last match wins.
                if (ps.length >= 4 && ps[0] == levelChunk
                        && (ps.length == 4 || (ps.length == 5 && ps[4] == boolean.class)))
                    packetCtor = c;
            }
            codec = pk.getField("STREAM_CODEC").get(null);
            for (Method m : codec.getClass().getMethods())
                if (m.getName().equals("encode") && m.getParameterCount() == 2) encode = m;
            // If no two-argument encode was found, this throws NullPointerException, which the
            // catch turns into false.
            encode.setAccessible(true);
            Class<?> rfb = Class.forName(
                    "net.minecraft.network.RegistryFriendlyByteBuf");
            // Needs a constructor taking a Netty ByteBuf followed by the registry access that
            // bytes passes in.
            for (Constructor<?> c : rfb.getConstructors())
                if (c.getParameterCount() == 2 && c.getParameterTypes()[0] == ByteBuf.class)
                    bufCtor = c;
            result = packetCtor != null && encode != null && bufCtor != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            result = false;
        }
        // The cached answer, false included, is never recomputed.
        ok = result;
        return result;
    }

    private static World world(String dim) {
        for (World w : Bukkit.getWorlds())
            if (ChunkCacheNet.dim(w).equals(dim)) return w;
        return null;
    }

    static CompletableFuture<Boolean> load(String dim, int cx, int cz) {
        World w = world(dim);
        if (w == null) return CompletableFuture.completedFuture(false);
        // Passing false means chunks are not generated. A missing chunk, a null result or an
        // exception all complete the future with false instead of failing it.
        return w.getChunkAtAsync(cx, cz, false).handle((c, e) -> {
            if (c == null || e != null) return false;
            byte[] b = bytes(w, c);
            if (b == null) return false;
            if (ready.size() >= 1024) ready.keySet().stream().findFirst().ifPresent(ready::remove);
            // A later load of the same chunk replaces the earlier bytes.
            ready.put(key(dim, cx, cz), b);
            return true;
        });
    }

    /** Removes and returns the prepared bytes for the chunk, or null if none are ready. */
    static byte[] take(String dim, int cx, int cz) {
        return ready.remove(key(dim, cx, cz));
    }

    /** Encodes the chunk as a chunk-with-light packet; null on failure. */
    private static byte[] bytes(World w, Chunk c) {
        // 64 KiB is only the starting capacity; the unpooled buffer grows while the packet is
        // encoded.
        ByteBuf b = Unpooled.buffer(64 * 1024);
        try {
            Object level = worldHandle.invoke(w);
            // Resolved on the first call and then cached. A one-parameter getHandle always wins
            // and is passed fullStatus, while a zero-parameter one is kept only if nothing was
            // found before it.
            if (chunkHandle == null) for (Method m : c.getClass().getMethods())
                if (m.getName().equals("getHandle")
                        && (m.getParameterCount() == 1
                        || (m.getParameterCount() == 0 && chunkHandle == null)))
                    chunkHandle = m;
            Object handle = chunkHandle.getParameterCount() == 1
                    ? chunkHandle.invoke(c, fullStatus)
                    : chunkHandle.invoke(c);
            Object light = lightEngine.invoke(level);
            // The two middle arguments are null, and the five-parameter form also gets false.
            Object pk = packetCtor.getParameterCount() == 5
                    ? packetCtor.newInstance(handle, light, null, null, false)
                    : packetCtor.newInstance(handle, light, null, null);
            Object buf = bufCtor.newInstance(b, registryAccess.invoke(level));
            encode.invoke(codec, buf, pk);
            byte[] raw = new byte[b.readableBytes()];
            // Copies the readable bytes without moving the reader index.
            b.getBytes(b.readerIndex(), raw);
            return ChunkCacheNet.canonical(raw);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        } finally {
            // Released on every path; the returned array is a separate copy, so it stays valid.
            b.release();
        }
    }

    private static String key(String dim, int cx, int cz) {
        // For example, key(dim, 3, -2) gives dim + "|3|-2". The separator keeps coordinates 1,23
        // and 12,3 distinct.
        return dim + '|' + cx + '|' + cz;
    }
}
