/*
 * Creates the settings file, the player data store and the feature modules, then starts CruxApi
 * with a sender that looks the player up through the host. The platform calls join, activity and
 * quit for each player. Those calls maintain the since and active maps that drive playtime and
 * AFK, and write the daily streak and playtime to the store. message parses crux:api input,
 * routing have to the chunk cache and everything else to CruxApi.receive. close ends every open
 * session, then stops the API.
 */
package crux.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.api.CruxApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The platform-neutral core: settings, player data and the {@code crux:api} session. */
public final class Crux {
    public final ChunkCache chunks;
    public final Terrain terrain;
    public final Extras extras;
    public final Perms perms;
    public final Mod mod;

    private final Host host;
    private final Store store;
    private final Rpg rpg;
    private final long afkMillis;
    /** Online players: session start and last activity, in epoch millis. */
    private final Map<UUID, Long> since = new ConcurrentHashMap<>(), active = new ConcurrentHashMap<>();
    Clock clock = Clock.systemDefaultZone();

    /** Settings are copied from the jar on first start; player data lives beside them. */
    public Crux(Host host, File dir) {
        this.host = host;
        File cfg = new File(dir, "config.properties");
        // The bundled file is copied only when none exists, so edits to an existing file are kept.
        try (InputStream in = Crux.class.getResourceAsStream("/config.properties")) {
            Files.createDirectories(dir.toPath());
            if (!cfg.exists()) Files.copy(in, cfg.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Properties s = Store.load(cfg);
        // A static field, so the most recently constructed core's settings win.
        Ui.settings = s;
        store = new Store(new File(dir, "data.properties"));
        chunks = new ChunkCache(s, store);
        terrain = new Terrain(s);
        extras = new Extras(store);
        perms = new Perms(s, store);
        mod = new Mod(store);
        rpg = Rpg.of(s);
        // Seconds to milliseconds: the default 300 gives 300000.
        afkMillis = Long.parseLong(s.getProperty("afk-seconds", "300")) * 1000;
        // Replaces any earlier API instance; a player the host reports offline gets nothing.
        CruxApi.start((id, bytes) -> {
            CPlayer p = host.player(id);
            if (p != null) host.apiPayload(p, bytes);
        });
    }

    public void join(UUID id, String name) {
        long now = clock.millis();
        since.put(id, now);
        // Both maps start at the join time, so a player who has just joined is not AFK.
        active.put(id, now);
        LocalDate today = LocalDate.now(clock);
        String last = store.get(id, "day");
        LocalDate next = last == null ? null : LocalDate.parse(last).plusDays(1);
        long streak = store.num(id, "streak");
        // next is the day after the stored last join. Last join yesterday: next is today and the
        // streak goes up by one. Two or more days ago, or no record: the streak resets to 1.
        // Already today: the streak is unchanged.
        if (next == null || next.isBefore(today)) streak = 1;
        else if (next.equals(today)) streak++;
        store.set(id, "day", today);
        store.set(id, "streak", streak);
        store.set(id, "name", name);
        store.set(id, "seen", now);
        store.save();
    }

    public void quit(UUID id) {
        // Computed before since.remove, so the running session is added to the stored total.
        store.set(id, "playtime", playtime(id));
        since.remove(id);
        active.remove(id);
        chunks.quit(id);
        // Skipped when the API has stopped, where get would throw.
        if (CruxApi.available()) CruxApi.get().quit(id);
        store.save();
    }

    /** The player moved: not AFK. */
    public void activity(UUID id) {
        // computeIfPresent only touches players that join has recorded and quit has not yet
        // removed.
        active.computeIfPresent(id, (k, v) -> clock.millis());
    }

    /** A message the player's client sent on {@code crux:api}; gives its type, or null if unreadable. */
    public String message(UUID id, byte[] bytes) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String t = msg.has("t") ? msg.get("t").getAsString() : "";
        // A hello with cache true also registers the chunk-cache client, then still reaches the
        // API below.
        if (t.equals("hello") && msg.has("cache") && msg.get("cache").getAsBoolean()) chunks.hello(id);
        // Only have stays in the core; every other type, including unknown ones, goes to the API.
        if (t.equals("have")) chunks.have(id, msg);
        else CruxApi.get().receive(id, msg);
        return t;
    }

    /** The player's stored title, "" when none. */
    public String titleOf(UUID id) {
        String t = store.get(id, "title");
        return t == null ? "" : t;
    }

    /** Seconds: the stored total plus the running session. */
    public long playtime(UUID id) {
        Long from = since.get(id);
        // Example: stored 3600 with a session that began 90500 ms ago gives 3600 + 90 = 3690; the
        // division drops the partial second.
        return store.num(id, "playtime") + (from == null ? 0 : (clock.millis() - from) / 1000);
    }

    /** Consecutive calendar days with a join. */
    public int dailyStreak(UUID id) {
        return (int) store.num(id, "streak");
    }

    public boolean isAfk(UUID id) {
        Long at = active.get(id);
        // With the default 300 seconds, a player idle for 300000 ms or more counts as AFK.
        return at != null && clock.millis() - at >= afkMillis;
    }

    public <T> T module(Class<T> type) {
        // Gives the RPG module only when it is an instance of the requested type, else null.
        return type.isInstance(rpg) ? type.cast(rpg) : null;
    }

    /** Saves the data of everyone online and ends the API session. */
    public void close() {
        // quit removes entries from since during this loop; the concurrent map's weakly consistent
        // iterator allows that.
        for (UUID id : since.keySet()) quit(id);
        if (chunks.measuring()) host.getLogger().info("[Crux] chunk cache: " + chunks.hits + " hits, "
                + chunks.misses + " misses, " + chunks.saved + " bytes saved");
        // Stopped last, so the quit calls above could still reach the API.
        CruxApi.stop();
    }
}
