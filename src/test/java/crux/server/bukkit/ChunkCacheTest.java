/*
 * Checks chunk sending on a running server with Crux loaded. chunkFrames picks out the full chunk
 * packets a client received, and hash recomputes each one's hash with the layout the network side
 * uses, so the test can compare it with what Crux records. One test replays a join with a have
 * list and expects unchanged chunks as cache references. Another lets a held stream time out, a
 * third pre-encodes a chunk with fill and takes it with filled, and the last checks the two entity
 * events for reduced debug.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import crux.api.CruxApi;
import crux.server.core.ChunkCache;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Client.Frame;
import standin.Server;

/** J11 the chunk cache on the wire, J12 chunk pre-encoding through Host, J13 the reduced debug packet. */
class ChunkCacheTest extends Boot {
    static final String OVERWORLD = "minecraft:overworld";

    static List<Frame> chunkFrames(Client client) {
        return client.frames().stream().filter(f -> f.packet().equals("ClientboundLevelChunkWithLightPacket")).toList();
    }

    static long hash(Frame frame) {
        // Hashes the whole body from offset 0 with ChunkCacheNet.LAYOUT, the same layout the
        // network side uses.
        return ChunkCache.chunkHash(frame.body(), 0, frame.body().length, ChunkCacheNet.LAYOUT);
    }

    @Test
    void secondJoinIsHeldThenServedFromTheClientsCache() {
        CruxBukkit crux = start();
        World world = Server.worlds.get("world");
        Player ann = Server.join("Ann");
        UUID id = ann.getUniqueId();
        Server.tick();
        Client first = Client.of(ann);
        first.hello(true);
        CruxApi.get().toast(id, "Hi", "there");
        // Moving to x 16.5 brings more chunks into view: 12 arrive in all, against the 9 that Bob
        // gets on a plain join.
        Server.move(ann, new Location(world, 16.5, 4, 0.5));
        Server.tick();
        List<Frame> kept = chunkFrames(first);
        assertEquals(12, kept.size(), "first join: every chunk in full");
        // The last chunk, sent after the toast, is recorded as known for chunk 2, 1 with exactly
        // this hash.
        assertEquals(hash(kept.get(11)), crux.crux.chunks.known(id, OVERWORLD, 2, 1), "sent after our payload: held");
        JsonArray have = new JsonArray();
        for (Frame f : kept) {
            // Each body starts with chunk x then z as big-endian ints, and the have entry pairs
            // them with the hash.
            ByteBuffer body = ByteBuffer.wrap(f.body());
            JsonArray chunk = new JsonArray();
            chunk.add(body.getInt());
            chunk.add(body.getInt());
            chunk.add(hash(f));
            have.add(chunk);
        }
        Server.quit(ann);
        // Setting a block at 5, 10, 5 changes chunk 0, 0, so its hash no longer matches the have
        // list.
        world.getBlockAt(5, 10, 5).setType(Material.STONE);
        Player again = Server.join("Ann"), bob = Server.join("Bob");
        Server.tick();
        Client second = Client.of(again);
        // A returning Crux player is sent no chunks until the client answers with hello and have.
        assertTrue(second.frames().isEmpty(), "held until have");
        second.hello(true);
        second.send("{\"t\":\"have\",\"d\":\"" + OVERWORLD + "\",\"chunks\":" + have + "}");
        List<JsonObject> api = second.api();
        // 9 messages: one ccid, then 8 cc references for the unchanged chunks, the first for x -1
        // with the hash kept from the first join.
        assertEquals(9, api.size());
        assertEquals("ccid", api.get(0).get("t").getAsString());
        assertEquals("cc", api.get(1).get("t").getAsString());
        assertEquals(-1, api.get(1).get("x").getAsInt());
        assertEquals(hash(kept.get(0)), api.get(1).get("h").getAsLong());
        List<Frame> full = chunkFrames(second);
        assertEquals(1, full.size(), "only the changed chunk in full");
        // getLong reads x and z together as one value, so 0 means both are 0.
        assertEquals(0L, ByteBuffer.wrap(full.get(0).body()).getLong(), "chunk 0, 0");
        // Bob's client never says hello, so he gets all 9 chunks as normal packets.
        assertEquals(9, chunkFrames(Client.of(bob)).size(), "no client: untouched");
    }

    @Test
    void heldStreamGoesOutAfterEightSecondsAndIsNotHeldAgain() {
        CruxBukkit crux = start();
        Player ann = Server.join("Ann");
        Server.tick();
        Client.of(ann).hello(true);
        Server.quit(ann);
        Player again = Server.join("Ann");
        Server.tick();
        Client client = Client.of(again);
        assertTrue(client.frames().isEmpty());
        // Advancing the channel clock by 8 seconds releases the held chunks without any have
        // message.
        again.getHandle().connection.connection.channel.advanceTimeBy(8, TimeUnit.SECONDS);
        Server.tick();
        assertEquals(9, chunkFrames(client).size());
        // After the timeout the player no longer counts as returning, so a later join is not held
        // again.
        assertFalse(crux.crux.chunks.returning(again.getUniqueId()));
    }

    @Test
    void fillEncodesTheLiveChunkOnce() {
        CruxBukkit crux = start();
        Server.worlds.get("world").getBlockAt(20, 10, 5).setType(Material.STONE);
        Player ann = Server.join("Ann");
        Server.tick();
        assertTrue(crux.fillSupported());
        assertTrue(crux.fill(OVERWORLD, 1, 0).join());
        // Chunk 1, 0 is the eighth packet Ann got, and fill's encoding must equal it byte for
        // byte.
        assertArrayEquals(chunkFrames(Client.of(ann)).get(7).body(), crux.filled(OVERWORLD, 1, 0));
        // filled hands the bytes over once; a second take gives null.
        assertNull(crux.filled(OVERWORLD, 1, 0), "taken once");
        assertFalse(crux.fill("minecraft:the_end", 0, 0).join(), "unknown dimension");
        assertFalse(crux.fill(OVERWORLD, 50, 50).join(), "not generated");
    }

    @Test
    void reducedDebugSendsEntityEvents22Then23() {
        CruxBukkit crux = start();
        Player ann = Server.join("Ann");
        crux.player(ann.getUniqueId()).reducedDebug(true);
        crux.player(ann.getUniqueId()).reducedDebug(false);
        List<Frame> frames = Client.of(ann).frames();
        assertEquals(2, frames.size());
        for (int i = 0; i < 2; i++) {
            ByteBuffer body = ByteBuffer.wrap(frames.get(i).body());
            assertEquals("ClientboundEntityEventPacket", frames.get(i).packet());
            assertEquals(ann.getEntityId(), body.getInt());
            // true sends event 22 and false sends 23, in call order.
            assertEquals(22 + i, body.get());
        }
    }
}
