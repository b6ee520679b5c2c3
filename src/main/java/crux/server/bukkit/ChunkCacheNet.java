package crux.server.bukkit;

import crux.server.core.ChunkCache;
import crux.server.core.Crux;
import crux.server.core.Terrain;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The chunk cache's network edge: encoded chunk frames sent to a player are
 * hashed and, where the cache decides so, replaced by a message on the
 * {@code crux:api} custom payload channel; every other frame passes untouched.
 *
 * <p>Netty only. The player's channel is found by reflection over the
 * connection's fields, see {@link #channel}. Any failure disables the whole
 * feature rather than damaging a send.
 */
final class ChunkCacheNet {

    private ChunkCacheNet() {}

    /**
     * Bukkit version up to the first "-", with any ".build..." tail dropped, e.g.
     * "1.21.5-R0.1-SNAPSHOT" gives "1.21.5".
     */
    static final String MC = Bukkit.getBukkitVersion().split("-")[0].replaceFirst("\\.build\\..*$", "");

    /** Players whose outgoing stream is being held back until released. */
    static final Map<UUID, Bytes> HOLDING = new ConcurrentHashMap<>();

    /** Off for the whole session on any failure; never reset. */
    static volatile boolean broken;

    /**
     * Static fields initialise in text order, and at() reads VER, so VER must stay above every
     * field that calls at() or layout().
     */
    private static final int[] VER = version();
    private static final boolean HEIGHTMAP_MAP = at(1, 21, 5);
    private static final boolean FULL_FLAG = !at(1, 17, 0);
    private static final byte[] CHANNEL = CruxBukkit.CHANNEL.getBytes(StandardCharsets.UTF_8);
    /**
     * LAYOUT goes into every chunk hash and into terrain.version, so changing an id changes every
     * hash this server produces.
     */
    static final int LAYOUT = layout();

    private static int[] version() {
        int[] v = new int[3];
        try {
            String[] t = MC.split("\\.");
            // Missing or unparsable parts stay 0, so "1.21" reads as {1, 21, 0}; parts parsed
            // before a failure are kept.
            for (int i = 0; i < Math.min(3, t.length); i++) v[i] = Integer.parseInt(t[i]);
        } catch (RuntimeException e) { /* unparsed parts stay 0 */ }
        return v;
    }

    /** The chunk body layout id for this server version, by the newest floor
     *  the build is at or past. */
    private static int layout() {
        // Floors only, newest first.
        if (at(26, 0, 0)) return 79;
        if (at(1, 21, 5)) return 15;
        if (at(1, 20, 2)) return 1;
        if (at(1, 20, 0)) return 17;
        if (at(1, 18, 0)) return 49;
        if (at(1, 17, 0)) return 0;
        if (at(1, 16, 0)) return 129;
        if (at(1, 13, 0)) return 0;
        if (at(1, 12, 0)) return 257;
        return 0;
    }

    private static boolean at(int major, int minor, int patch) {
        // Lexicographic compare on major, minor, patch. For 1.20.4, at(1, 20, 2) is true and at(1,
        // 21, 5) is false. An unparsed version reads as 0.0.0, so every at() is false.
        return VER[0] != major ? VER[0] > major : VER[1] != minor ? VER[1] > minor : VER[2] >= patch;
    }

    /** The world's dimension key: the namespaced key where this release has
     *  one, otherwise "dim" followed by the environment id. */
    static String dim(World w) {
        if (at(1, 13, 0)) {
            try {
                Object k = w.getClass().getMethod("getKey").invoke(w);
                if (k != null) return k.toString();
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            return switch (w.getEnvironment()) {
                case NETHER -> "minecraft:the_nether";
                case THE_END -> "minecraft:the_end";
                default -> "minecraft:overworld";
            };
        }
        // Pre-1.13 form, e.g. the nether (id -1) gives "dim-1".
        return "dim" + w.getEnvironment().getId();
    }

    /** Hooks the player's outgoing pipeline around the encoder. The payload id
     *  is learned later, from our own payload passing through. */
    static void inject(CruxBukkit p, Player pl) {
        if (broken || !at(1, 9, 0)) return;
        Crux s = p.crux;
        // With the cache off there is nothing to hook.
        if (!s.chunks.on()) return;
        try {
            Channel ch = channel(pl);
            // A pipeline without an "encoder" handler is left alone.
            if (ch == null || ch.pipeline().get("encoder") == null) return;
            UUID id = pl.getUniqueId();
            // Bytes sits on the head side of the encoder and sees encoded frames;
            // Mark sits on the other side and sees the packet objects.
            Bytes bytes = new Bytes(p, id);
            Mark mark = new Mark(bytes);
            // Pipeline edits run on the channel's event loop, so they do not interleave with
            // writes in flight. Old handlers are removed first because adding a handler under a
            // name that already exists throws.
            ch.eventLoop().execute(() -> {
                try {
                    if (ch.pipeline().get("crux_cc_bytes") != null) ch.pipeline().remove("crux_cc_bytes");
                    if (ch.pipeline().get("crux_cc_mark") != null) ch.pipeline().remove("crux_cc_mark");
                    ch.pipeline().addBefore("encoder", "crux_cc_bytes", bytes);
                    ch.pipeline().addAfter("encoder", "crux_cc_mark", mark);
                    if (s.chunks.returning(id)) bytes.hold(ch);
                } catch (RuntimeException e) { p.getLogger().info("[Crux] chunk cache: " + e); }
            });
            // Our own payload on the crux:api channel is what lets Bytes learn the payload id.
            // Until then no chunk frame is replaced.
            if (s.chunks.returning(id)) p.apiPayload(p.wrap(pl), "{\"t\":\"ccid\"}".getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            // Any failure here turns the feature off for every player, not just this one.
            broken = true;
            p.getLogger().info("[Crux] chunk cache off: " + t);
        }
    }

    /** Releases a held stream; safe to call more than once. */
    static void release(UUID id) {
        Bytes b = HOLDING.get(id);
        // Not a timeout, so the player is not marked as not returning.
        if (b != null) b.release(false);
    }

    /** Forgets a held stream when the player leaves. */
    static void quit(UUID id) {
        // Only the map entry goes; the handler and its scheduled timeout stay on the channel.
        HOLDING.remove(id);
    }

    // ---- the connection's fields, found by shape -----------------------------

    private static Channel channel(Player p) throws ReflectiveOperationException {
        Object handle = p.getClass().getMethod("getHandle").invoke(p);
        // The field path is searched once, on the first player's handle, and reused for every
        // later player. All handles are assumed to share that shape.
        if (path == null) path = find(handle, 0, new ArrayList<>());
        if (path == null) return null;
        Object o = handle;
        for (Field f : path) {
            o = f.get(o);
            // A null link anywhere yields null, and inject then skips the player.
            if (o == null) return null;
        }
        return (Channel) o;
    }

    private static List<Field> path;

    /**
     * Depth-first search, at most three hops from the handle, through instance object fields. The
     * first Channel-typed field wins. The trail list is shared and restored after each descent.
     */
    private static List<Field> find(Object o, int depth, List<Field> trail) throws IllegalAccessException {
        if (o == null || depth > 3) return null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType().isArray())
                    continue;
                String n = f.getType().getName();
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    List<Field> out = new ArrayList<>(trail);
                    out.add(f);
                    return out;
                }
                // At depth 3 only a direct Channel field can still match.
                if (!n.startsWith("net.minecraft") || depth == 3) continue;
                if (!(n.contains("Connection") || n.contains("PacketListener") || n.contains("NetworkManager")))
                    continue;
                f.setAccessible(true);
                trail.add(f);
                List<Field> r = find(f.get(o), depth + 1, trail);
                trail.remove(trail.size()-1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Flags the encoded frame that follows a chunk packet, recognised by the
     *  packet class's simple name rather than by any packet id. */
    static final class Mark extends ChannelOutboundHandlerAdapter {
        private final Bytes bytes;

        Mark(Bytes b) { bytes = b; }

        @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            String n = msg.getClass().getSimpleName();
            // Simple names match both the Mojang-mapped and the Bukkit-named chunk packet classes.
            boolean chunk = n.equals("ClientboundLevelChunkWithLightPacket")
                    || n.equals("PacketPlayOutMapChunk");
            if (chunk) bytes.nextChunk = true;
            // The encoder writes the frame on to Bytes within this same call, so the flag is seen
            // there. Clearing it afterwards keeps it from marking a later frame.
            try { super.write(ctx, msg, promise); } finally { bytes.nextChunk = false; }
        }
    }

    /** Sees encoded frames: replaces a flagged chunk frame with a custom payload
     *  frame when the cache decides so, and queues frames while the stream is
     *  held. */
    static final class Bytes extends ChannelDuplexHandler {
        private final CruxBukkit p;
        private final UUID id;
        boolean nextChunk;
        private int payloadId = -1, chunkId = -1;
        private boolean holding, done;
        private ChannelHandlerContext ctx;
        /**
         * Each entry is {ByteBuf frame, ChannelPromise, Boolean chunk flag}.
         */
        private final List<Object[]> queue = new ArrayList<>();

        Bytes(CruxBukkit p, UUID id) { this.p = p; this.id = id; }

        /** Starts holding frames; released after 8 seconds at the latest. */
        void hold(Channel ch) {
            holding = true;
            HOLDING.put(id, this);
            // The timeout calls release(true), which marks the player as not returning.
            ch.eventLoop().schedule(() -> release(true), 8, TimeUnit.SECONDS);
        }

        /** Runs on the channel's executor so the flush below cannot race the
         *  writes still coming through. */
        void release(boolean timeout) {
            ChannelHandlerContext c = ctx;
            // Runs on the caller's thread; with no context yet there is no executor to hop to.
            if (c == null) {
                // No write seen yet: nothing queued, just stop holding.
                holding = false;
                done = true;
                HOLDING.remove(id, this);
                return;
            }
            c.executor().execute(() -> {
                // A second release, e.g. an explicit release and then the timer, does nothing.
                if (done) return;
                done = true;
                holding = false;
                HOLDING.remove(id, this);
                // On timeout the player is treated as not returning.
                if (timeout) p.crux.chunks.notReturning(id);
                for (Object[] q : queue) {
                    // Queued frames go through out() so chunk frames can still be replaced; on
                    // failure the frame is written as is.
                    try { out(c, (ByteBuf) q[0], (ChannelPromise) q[1], (Boolean) q[2]); }
                    catch (RuntimeException e) { c.write(q[0], (ChannelPromise) q[1]); }
                }
                queue.clear();
                // One flush after the whole queue is drained.
                c.flush();
            });
        }

        @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            this.ctx = ctx;
            // The flag is read and cleared before any early return, so a pass-through write never
            // leaves it set.
            boolean chunk = nextChunk;
            nextChunk = false;
            if (broken || !(msg instanceof ByteBuf)) { super.write(ctx, msg, promise); return; }
            // Once 50 000 frames are queued, later frames are written straight through.
            if (holding && !done && queue.size() < 50_000) {
                queue.add(new Object[]{msg, promise, chunk});
                return;
            }
            try { out(ctx, (ByteBuf) msg, promise, chunk); }
            catch (Throwable t) {
                broken = true;
                p.getLogger().info("[Crux] chunk cache off: " + t);
                // The original frame still goes out unless it has already been released.
                if (((ByteBuf) msg).refCnt() > 0) ctx.write(msg, promise);
            }
        }

        private void out(ChannelHandlerContext ctx, ByteBuf b, ChannelPromise promise, boolean chunk) {
            int start = b.readerIndex();
            // Learn our payload id from our own payload passing by.
            int[] len = new int[1];
            // The frame begins with the packet id as a VarInt; len[0] receives its byte count.
            int pid = varint(b, start, len);
            if (payloadId < 0 && pid >= 0) learn(b, start + len[0], pid);
            // Only a flagged chunk frame is touched, and only once the payload id is known.
            if (!chunk || pid < 0 || payloadId < 0) { ctx.write(b, promise); return; }
            chunkId = pid;
            ChunkCache cc = p.crux.chunks;
            int body = start + len[0];
            int end = b.writerIndex();
            // Tell terrain which version and layout this server sends.
            Terrain terrain = p.crux.terrain;
            terrain.version(MC, LAYOUT);
            boolean obs = terrain.observing();
            // Parsed as (idle and not measuring and not observing) or body under 9 bytes. The 9
            // bytes are two int coordinates plus the legacy full-chunk flag.
            if (cc.idle(id) && !cc.measuring() && !obs || end - body < 9) { ctx.write(b, promise); return; }
            Player pl = Bukkit.getPlayer(id);
            if (pl == null) { ctx.write(b, promise); return; }
            // Chunk x and z, big-endian ints at the start of the body.
            int cx = b.getInt(body), cz = b.getInt(body + 4);
            // A legacy body that is not a full chunk passes through.
            if (FULL_FLAG && !b.getBoolean(body + 8)) { ctx.write(b, promise); return; }
            String dim = dim(pl.getWorld());
            // Unknown chunks pass through unless measuring, observing or seeding.
            Long want = cc.known(id, dim, cx, cz);
            if (want == null && !cc.measuring() && !obs && !cc.seedPlayer(id)) {
                ctx.write(b, promise);
                return;
            }
            byte[] raw = new byte[end - body];
            // Copies the body without moving the frame's reader index.
            b.getBytes(body, raw);
            // The same canonical body is hashed and handed to the cache.
            byte[] canon = canonical(raw);
            long h = ChunkCache.chunkHash(canon, 0, canon.length, LAYOUT);
            if (obs) terrain.observe(id, dim, cx, cz, canon, 0, canon.length, h);
            // The same hash goes to observe and to decide; null keeps the original frame.
            byte[] msg = cc.decide(id, dim, cx, cz, canon, 0, canon.length, LAYOUT, h, want);
            if (msg == null) { ctx.write(b, promise); return; }
            // Replace the chunk frame with a custom payload frame on our channel.
            ByteBuf o = ctx.alloc().buffer(8 + CHANNEL.length + msg.length);
            writeVarint(o, payloadId);
            writeVarint(o, CHANNEL.length);
            o.writeBytes(CHANNEL);
            o.writeBytes(msg);
            // The original is released and its promise carries over to the replacement frame.
            b.release();
            ctx.write(o, promise);
        }

        /** Takes {@code pid} as the custom payload id if the frame body starts
         *  with our channel name. */
        private void learn(ByteBuf b, int at, int pid) {
            // The channel name must follow as a one-byte length and then the exact name bytes;
            // "crux:api" is 8 bytes, so the length fits one VarInt byte.
            if (b.writerIndex() - at < 1 + CHANNEL.length || b.getByte(at) != CHANNEL.length) return;
            for (int i = 0; i < CHANNEL.length; i++)
                if (b.getByte(at + 1 + i) != CHANNEL[i]) return;
            payloadId = pid;
        }
    }

    /**
     * Reads without moving the reader index: 7-bit groups, low first, at most 5 bytes. For
     * example, AC 02 gives 44 + (2 << 7) = 300 with len[0] = 2. Returns -1 if truncated or longer
     * than 5 bytes.
     */
    private static int varint(ByteBuf b, int at, int[] len) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            if (at + i >= b.writerIndex()) return -1;
            byte k = b.getByte(at + i);
            v |= (k & 0x7f) << 7 * i;
            if ((k & 0x80) == 0) {
                len[0] = i + 1;
                return v;
            }
        }
        return -1;
    }

    private static void writeVarint(ByteBuf o, int v) {
        while ((v & ~0x7f) != 0) {
            o.writeByte(v & 0x7f | 0x80);
            // The unsigned shift makes a negative value end after 5 bytes rather than loop.
            v >>>= 7;
        }
        o.writeByte(v);
    }

    /** The body that gets hashed: heightmaps sorted by type where the
     *  heightmap map applies, otherwise the raw body. */
    static byte[] canonical(byte[] raw) {
        // Sorting makes the hash the same whatever order the heightmaps were written in.
        return HEIGHTMAP_MAP ? sortHeightmaps(raw) : raw;
    }

    /** Reorders the heightmap entries after the 8-byte chunk position by their
     *  type id. The raw body is returned unchanged if anything fails to parse,
     *  if the entries are already in order, or if the rewrite would not end
     *  exactly where the map did. */
    static byte[] sortHeightmaps(byte[] raw) {
        ByteBuffer in = ByteBuffer.wrap(raw);
        // Skips the chunk x and z ints.
        in.position(8);
        int n = readVarint(in);
        // The entry count must be 0 to 32.
        if (n < 0 || n > 32) return raw;
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int s = in.position();
            int type = readVarint(in);
            int longs = readVarint(in);
            // Each entry is a type VarInt, a long-count VarInt and then count × 8 bytes. Counts over
            // 4096 or running past the end leave the body unchanged.
            if (type < 0 || longs < 0 || longs > 4096 || in.remaining() < longs * 8) return raw;
            in.position(in.position() + longs * 8);
            // Each span is {type, start offset, end offset} of one whole entry.
            spans.add(new int[]{type, s, in.position()});
        }
        int mapEnd = in.position();
        List<int[]> sorted = new ArrayList<>(spans);
        // List.sort is stable, so entries of equal type keep their order.
        sorted.sort((a, c) -> Integer.compare(a[0], c[0]));
        // Already sorted: the same array instance is returned.
        if (sorted.equals(spans)) return raw;
        byte[] out = raw.clone();
        // Rewriting starts where the first entry started; bytes outside the map are untouched
        // copies.
        int w = spans.get(0)[1];
        for (int[] s : sorted) {
            System.arraycopy(raw, s[1], out, w, s[2] - s[1]);
            w += s[2] - s[1];
        }
        return w == mapEnd ? out : raw;
    }

    /**
     * Advances the buffer's position. Returns -1 on underrun or after 5 bytes without an end
     * bit.
     */
    private static int readVarint(ByteBuffer b) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            if (!b.hasRemaining()) return -1;
            byte k = b.get();
            v |= (k & 0x7f) << 7 * i;
            if ((k & 0x80) == 0) return v;
        }
        return -1;
    }
}
