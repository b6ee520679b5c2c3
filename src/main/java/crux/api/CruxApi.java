/*
 * Holds the single API instance that the core starts, tracks which players' clients have said
 * hello, and turns each outbound call into one JSON object with a "t" type field. That object is
 * encoded as UTF-8 and handed to the sender function given at start. Inbound messages arrive
 * already parsed through receive, which records hello senders and passes the other known types to
 * every registered listener. A player gets nothing until its hello is recorded and nothing after
 * quit removes it. get throws before start and after stop.
 */
package crux.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Crux's client API: one JSON message on crux:api per call, sent only to players whose client said hello. */
public final class CruxApi {
    /**
     * Filled from the hello message; a hello without a version field gives "".
     */
    public record ClientInfo(String version) {}

    private static final Gson GSON = new Gson();
    /**
     * Replaced by each start; get reads it once into a local, so a stop racing between the null
     * check and the return cannot make get return null.
     */
    private static volatile CruxApi instance;

    private final BiConsumer<UUID, byte[]> out;
    /**
     * Only players whose hello arrived; a second hello replaces the stored info. send iterates
     * these keys while receive and quit may change them, hence the concurrent map.
     */
    private final Map<UUID, ClientInfo> players = new ConcurrentHashMap<>();
    /**
     * fire iterates a snapshot, so a listener added during a dispatch is not called for that
     * message.
     */
    private final List<CruxListener> listeners = new CopyOnWriteArrayList<>();

    private CruxApi(BiConsumer<UUID, byte[]> out) { this.out = out; }

    public static CruxApi get() {
        CruxApi a = instance;
        if (a == null) throw new IllegalStateException("Crux API not started");
        return a;
    }

    /**
     * Lets callers skip the API when no instance is running, where get would throw.
     */
    public static boolean available() { return instance != null; }

    /** Called by the core at enable; {@code out} sends bytes to a player on crux:api. */
    public static CruxApi start(BiConsumer<UUID, byte[]> out) { return instance = new CruxApi(out); }

    /**
     * The old instance's players and listeners are not cleared, but the next start builds a fresh
     * instance that begins empty.
     */
    public static void stop() { instance = null; }

    public void listen(CruxListener l) { listeners.add(l); }

    /**
     * A live read-only view: later hellos and quits show through it.
     */
    public Map<UUID, ClientInfo> cruxPlayers() { return Collections.unmodifiableMap(players); }

    public boolean isCruxPlayer(UUID player) { return players.containsKey(player); }

    public void quit(UUID player) { players.remove(player); }

    /** A message from a player's client, already parsed; unknown types are ignored. */
    public void receive(UUID p, JsonObject m) {
        // A missing or JSON-null "t" reads as "", which matches no case and is ignored.
        switch (s(m, "t")) {
            case "hello" -> {
                ClientInfo c = new ClientInfo(s(m, "version"));
                players.put(p, c);
                // Fired after the put, so listeners already see isCruxPlayer as true.
                fire(l -> l.onCruxJoin(p, c));
            }
            case "key" -> fire(l -> l.onKey(p, s(m, "key")));
            case "dialog" -> fire(l -> l.onDialog(p, s(m, "dialog"), s(m, "choice")));
            case "menu" -> fire(l -> l.onMenu(p, s(m, "menu"), s(m, "choice")));
            case "window" -> fire(l -> l.onWindow(p, s(m, "window"), s(m, "clicked")));
            case "text" -> fire(l -> l.onText(p, s(m, "prompt"), s(m, "text")));
            case "close" -> fire(l -> l.onClose(p, s(m, "screen")));
            case "stream" -> {
                JsonElement a = m.get("amount");
                // A missing or null amount becomes 0; a value that is not a number makes getAsLong
                // throw out of receive.
                long amount = a == null || a.isJsonNull() ? 0 : a.getAsLong();
                fire(l -> l.onStream(p, s(m, "provider"), s(m, "kind"), s(m, "user"), amount, s(m, "message")));
            }
            default -> {}
        }
    }

    private static String s(JsonObject m, String k) {
        JsonElement e = m.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Listeners run in registration order; one that throws stops the rest, and the exception
     * reaches the caller.
     */
    private void fire(Consumer<CruxListener> call) { listeners.forEach(call); }

    /** Builds {"t": t, k1: v1, ...} (null values left out) and sends it to {@code to}, or to every Crux player when null. */
    private void send(UUID to, String t, Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        // Encoded once and the same array goes to every recipient.
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        // A broadcast reaches whoever has said hello at this moment; a target that is not a Crux
        // player is dropped without error.
        if (to == null) players.keySet().forEach(id -> out.accept(id, b));
        else if (players.containsKey(to)) out.accept(to, b);
    }

    public void toast(UUID p, String text, String sub) { send(p, "toast", "text", text, "sub", sub); }

    /**
     * Boxed primitives are never null, so ms is always present.
     */
    public void subtitle(UUID p, String text, long ms) { send(p, "subtitle", "text", text, "ms", ms); }

    public void track(UUID p, String id) { send(p, "track", "id", id); }

    public void sound(UUID p, String sound, float volume, float pitch) {
        send(p, "sound", "sound", sound, "volume", volume, "pitch", pitch);
    }

    public void shake(UUID p, float strength, int ticks) { send(p, "shake", "strength", strength, "ticks", ticks); }

    /**
     * A null style leaves only "t" in the message.
     */
    public void style(UUID p, CruxStyle style) { send(p, "style", "style", style); }

    public void hud(UUID p, String id, String text) { send(p, "hud", "id", id, "text", text); }

    public void hud(UUID p, CruxHud hud) { send(p, "hud", "hud", hud); }

    public void hudVanilla(UUID p, List<String> hide, Map<String, int[]> move) {
        send(p, "hudVanilla", "hide", hide, "move", move);
    }

    /**
     * style may be null, and is then omitted while the dialog is still sent.
     */
    public void dialog(UUID p, CruxDialog dialog, CruxStyle style) {
        send(p, "dialog", "dialog", dialog, "style", style);
    }

    public void window(UUID p, CruxWindow window) { send(p, "window", "window", window); }

    /**
     * Carries no fields besides "t".
     */
    public void closeScreen(UUID p) { send(p, "closeScreen"); }

    public void floatingText(UUID p, double x, double y, double z, String text, int color, long ms) {
        send(p, "floatingText", "x", x, "y", y, "z", z, "text", text, "color", color, "ms", ms);
    }

    public void overlay(UUID p, int entity, String text, int color, float hp, int barColor) {
        send(p, "overlay", "entity", entity, "text", text, "color", color, "hp", hp, "barColor", barColor);
    }

    public void clearOverlay(UUID p, int entity) { send(p, "clearOverlay", "entity", entity); }

    public void waypoint(UUID p, String id, double x, double y, double z, String label, int color) {
        send(p, "waypoint", "id", id, "x", x, "y", y, "z", z, "label", label, "color", color);
    }

    public void clearMarker(UUID p, String id) { send(p, "clearMarker", "id", id); }

    public void highlight(UUID p, int entity, int color, int range) {
        send(p, "highlight", "entity", entity, "color", color, "range", range);
    }

    public void clearHighlight(UUID p, int entity) { send(p, "clearHighlight", "entity", entity); }

    public void effect(UUID p, String type, double x, double y, double z,
                       double fromX, double fromY, double fromZ, float r, int color, int n) {
        send(p, "effect", "type", type, "x", x, "y", y, "z", z,
                "fromX", fromX, "fromY", fromY, "fromZ", fromZ, "r", r, "color", color, "n", n);
    }

    public void telegraph(UUID p, CruxRpg.Telegraph telegraph) { send(p, "telegraph", "telegraph", telegraph); }

    public void skillBar(UUID p, List<CruxRpg.Skill> skills) { send(p, "skillBar", "skills", skills); }

    // To every Crux player; "t" is the per-action name without "All".
    public void entityModelAll(int entity, String model, String state, boolean replace, float scale) {
        // A null model or state is left out of the JSON, while the entity, replace and scale
        // values are always sent.
        send(null, "entityModel", "entity", entity, "model", model, "state", state, "replace", replace, "scale", scale);
    }

    public void entityModelStateAll(int entity, String state) {
        send(null, "entityModelState", "entity", entity, "state", state);
    }

    public void clearEntityModelAll(int entity) { send(null, "clearEntityModel", "entity", entity); }
}
