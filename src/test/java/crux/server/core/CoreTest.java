/*
 * Unit tests for the core Crux object, built directly on a temp directory with a platform Host
 * that has no players and answers null to everything except getLogger. Each test gets a fresh core
 * from start. Persistence is checked by building a second core on the same directory. Time-based
 * rules are driven by swapping the core's clock for a fixed one.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's rules: permission order, money refusal, daily streak, AFK and the chunk cache's decisions. */
class CoreTest {
    /**
     * JUnit supplies a new empty directory per test, so saved data never leaks between tests.
     */
    @TempDir Path dir;
    Crux crux;
    final UUID a = UUID.randomUUID();

    /** No players online; the core's calls into the platform answer nothing. */
    static final Host HOST = (Host) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {Host.class},
            (p, m, args) -> m.getName().equals("getLogger") ? Logger.getLogger("test") : null);

    @BeforeEach
    void start() {
        crux = new Crux(HOST, dir.toFile());
    }

    /**
     * Sets the clock to noon UTC on the given day plus the offset in seconds, so join, playtime
     * and AFK all see the same instant.
     */
    void at(String day, long seconds) {
        crux.clock = Clock.fixed(Instant.parse(day + "T12:00:00Z").plusSeconds(seconds), ZoneOffset.UTC);
    }

    @Test
    void permsOwnNodeThenGroupThenOp() {
        // With no group set the player is in default, and its exact node decides before the op
        // flag is looked at.
        assertTrue(crux.perms.has(a, false, "crux.stats"), "default group's exact node");
        assertFalse(crux.perms.has(a, false, "crux.fly"));
        assertTrue(crux.perms.has(a, true, "crux.fly"), "op when no node decides");
        crux.perms.setGroup(a, "ann", "VIP");
        assertEquals("vip", crux.perms.groupOf(a));
        // A prefix.* node matches deeper nodes on a dot boundary only, so crux.kit.* grants
        // crux.kit.daily but not crux.kitchen.
        assertTrue(crux.perms.has(a, false, "crux.kit.daily"), "prefix.* node");
        assertFalse(crux.perms.has(a, false, "crux.kitchen"));
        crux.perms.setPerm(a, "ann", "Crux.Fly", false);
        // The player's own node outranks both the group and op.
        assertFalse(crux.perms.has(a, true, "crux.fly"), "own false beats group and op");
        crux.perms.setPerm(a, "ann", "other.node", true);
        assertTrue(crux.perms.has(a, false, "OTHER.NODE"));
        assertNull(crux.perms.group("nope"));
    }

    @Test
    void moneyNeverGoesBelowZero() {
        assertEquals(0, crux.extras.balance(a));
        assertTrue(crux.extras.addMoney(a, 50));
        // A change that would take 50 below zero is refused and leaves the balance alone.
        assertFalse(crux.extras.addMoney(a, -51));
        assertEquals(50, crux.extras.balance(a));
        assertTrue(crux.extras.addMoney(a, -50));
        // A new core on the same directory reads the saved balance back.
        assertEquals(0, new Crux(HOST, dir.toFile()).extras.balance(a), "saved");
    }

    @Test
    void dailyStreakPlaytimeAndAfk() {
        at("2026-03-01", 0);
        crux.join(a, "ann");
        assertEquals(1, crux.dailyStreak(a));
        at("2026-03-01", 400);
        // 400 seconds with no activity since the join makes the player AFK; playtime counts the
        // same 400 seconds.
        assertTrue(crux.isAfk(a));
        assertEquals(400, crux.playtime(a));
        crux.activity(a);
        assertFalse(crux.isAfk(a));
        crux.quit(a);
        crux.join(a, "ann");
        assertEquals(1, crux.dailyStreak(a), "same day kept");
        at("2026-03-02", 0);
        crux.join(a, "ann");
        assertEquals(2, crux.dailyStreak(a), "next day");
        at("2026-03-04", 0);
        crux.join(a, "ann");
        // Skipping a day resets the streak to 1 instead of adding to it.
        assertEquals(1, crux.dailyStreak(a), "a gap resets");
        assertEquals(a, crux.mod.find("ANN"));
    }

    @Test
    void chunkCacheDecisions() {
        ChunkCache cc = crux.chunks;
        byte[] body = {1, 2, 3, 4};
        // The last argument is hashed along with the body bytes, so the same body under 15 and 1
        // gives different hashes.
        long h = ChunkCache.chunkHash(body, 0, 4, 15);
        assertNotEquals(h, ChunkCache.chunkHash(body, 0, 4, 1), "layout is hashed");
        assertTrue(cc.idle(a));
        // Before a hello that asks for caching, the player is idle: decide returns null, meaning
        // send the chunk as usual, and records nothing.
        assertNull(cc.decide(a, "minecraft:overworld", 0, 0, body, 0, 4, 15, h, null));
        assertNull(cc.known(a, "minecraft:overworld", 0, 0), "idle players hold nothing");
        crux.message(a, "{\"t\":\"hello\",\"version\":\"1\",\"cache\":true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(cc.seedPlayer(a));
        assertNull(cc.decide(a, "minecraft:overworld", 1, 2, body, 0, 4, 15, h, null));
        assertEquals(h, cc.known(a, "minecraft:overworld", 1, 2), "sent chunk now held");
        // When the client's known hash equals the new one, decide returns a short "cc" message
        // naming the chunk and hash instead of the body.
        byte[] msg = cc.decide(a, "minecraft:overworld", 1, 2, body, 0, 4, 15, h, h);
        assertEquals(JsonParser.parseString("{\"t\":\"cc\",\"d\":\"minecraft:overworld\",\"x\":1,\"z\":2,\"h\":" + h + "}"),
                JsonParser.parseString(new String(msg, StandardCharsets.UTF_8)));
        Crux next = new Crux(HOST, dir.toFile());
        // Which players use the cache is saved, so a fresh core treats this one as returning.
        assertTrue(next.chunks.returning(a), "remembered at next start");
        // A "have" message loads the client's held hashes and ends the returning state.
        next.message(a, "{\"t\":\"have\",\"d\":\"minecraft:the_nether\",\"chunks\":[[3,4,99]]}".getBytes(StandardCharsets.UTF_8));
        assertFalse(next.chunks.returning(a));
        assertEquals(99L, next.chunks.known(a, "minecraft:the_nether", 3, 4));
        next.chunks.notReturning(a);
        next.quit(a);
        // notReturning followed by quit is saved, so the next start no longer expects the player
        // back.
        assertFalse(new Crux(HOST, dir.toFile()).chunks.returning(a));
    }

    @Test
    void settingsHelpers() {
        // & codes become section signs, and null becomes the empty string.
        assertEquals("\u00a76[VIP] x\u00a7r", Store.color("&6[VIP] x&r"));
        assertEquals("", Store.color(null));
        // Air is recognised with or without a namespace, and with a block-state suffix.
        assertTrue(Host.isAir("minecraft:cave_air") && Host.isAir("air") && Host.isAir("minecraft:void_air[x=1]"));
        assertFalse(Host.isAir("minecraft:stone"));
        // The style is chosen by the name's color code, so a name without one gets null.
        assertEquals("accent=#FFCC00 bg=#05080F", Ui.npcStyle("\u00a76Guide"));
        assertNull(Ui.npcStyle("Nobody"));
    }
}
