/*
 * Republishes client callbacks from CruxApi as Bukkit events and links entity deaths back to
 * CruxApi. install registers one CruxListener whose callbacks each look up the UUID through fire
 * and then call the matching event subclass on the plugin manager; a callback for a player who is
 * not online is dropped without building an event. Every event extends Base, whose id slot holds a
 * different value per subclass: the client version for Join, the key for Key, the screen for
 * Choice and Close, the prompt for Text, the window for WindowClick and the provider for Stream.
 * install also registers a Bukkit listener for entity deaths.
 */
package crux.server.bukkit;

import crux.api.CruxApi;
import crux.api.CruxListener;

import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.Plugin;

/**
 * Bridges what CruxApi observes over the Crux channel into the normal Bukkit event bus, so a plugin
 * can use {@code @EventHandler} methods on these events without touching wire ids.
 * Events only fire for players that are currently online.
 */
public final class CruxEvents {
    /**
     * Private constructor, since the class only groups the event types and the static install
     * hook.
     */
    private CruxEvents() {}

    /** Player-scoped base; every event exposes the player it fired for and the raw id. */
    public abstract static class Base extends Event {
        private final Player player;
        /**
         * Its meaning depends on the subclass, as set by each subclass constructor's super call,
         * so handlers should prefer the typed getters and read this as the raw identifier from the
         * matching CruxListener callback.
         */
        private final String id;

        Base(Player player, String id) { this.player = player; this.id = id; }
        public Player getPlayer() { return player; }
        public String getId() { return id; }
    }

    public static final class Join extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        public Join(Player p, String version) { super(p, version); }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static final class Key extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        public Key(Player p, String key) { super(p, key); }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /** Fired for both dialog and menu choices; {@link #isMenu()} tells which. */
    public static final class Choice extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        private final String choice;
        private final boolean menu;
        /**
         * The screen is stored as the Base id; menu is false when built from onDialog and true
         * when built from onMenu.
         */
        public Choice(Player p, String screen, String choice, boolean menu) {
            super(p, screen);
            this.choice = choice;
            this.menu = menu;
        }
        public String getChoice() { return choice; }
        public boolean isMenu() { return menu; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static final class Text extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        private final String text;
        public Text(Player p, String prompt, String text) { super(p, prompt); this.text = text; }
        public String getText() { return text; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static final class WindowClick extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        private final String clicked;
        public WindowClick(Player p, String window, String clicked) { super(p, window); this.clicked = clicked; }
        public String getClicked() { return clicked; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static final class Close extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        public Close(Player p, String screen) { super(p, screen); }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /**
     * A streaming service event scoped to {@code player}, of the given {@code kind}, from {@code user},
     * with an {@code amount} and a {@code message}. The server just routes these to the owning player.
     */
    public static final class Stream extends Base {
        private static final HandlerList HANDLERS = new HandlerList();
        private final String kind;
        private final String user;
        private final String message;
        private final long amount;

        /**
         * The provider becomes the Base id, so getId returns it; the amount stays a long exactly
         * as onStream passes it.
         */
        public Stream(Player p, String provider, String kind, String user, long amount, String message) {
            super(p, provider);
            this.kind = kind;
            this.user = user;
            this.amount = amount;
            this.message = message;
        }

        public String getKind() { return kind; }
        public String getUser() { return user; }
        public long getAmount() { return amount; }
        public String getMessage() { return message; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /** Installs the CruxApi listener and a death hook, registering all on the plugin. */
    static void install(Plugin plugin) {
        // The same api instance is captured by the death listener registered below.
        CruxApi api = CruxApi.get();
        api.listen(new CruxListener() {
            // Each callback hands fire a lambda rather than a finished event, so the event object
            // is only built once fire has found the player online.
            public void onCruxJoin(UUID u, CruxApi.ClientInfo c) { fire(u, p -> new Join(p, c.version())); }
            public void onKey(UUID u, String k) { fire(u, p -> new Key(p, k)); }
            // Dialog and menu picks both become Choice, and only the boolean flag separates them,
            // so a Choice handler receives both kinds.
            public void onDialog(UUID u, String d, String c) { fire(u, p -> new Choice(p, d, c, false)); }
            public void onMenu(UUID u, String m, String c) { fire(u, p -> new Choice(p, m, c, true)); }
            public void onWindow(UUID u, String w, String c) { fire(u, p -> new WindowClick(p, w, c)); }
            public void onText(UUID u, String pr, String t) { fire(u, p -> new Text(p, pr, t)); }
            public void onClose(UUID u, String s) { fire(u, p -> new Close(p, s)); }
            public void onStream(UUID u, String provider, String kind, String user, long amount, String message) {
                fire(u, p -> new Stream(p, provider, kind, user, amount, message));
            }
        });
        // Registered against the given plugin, so Bukkit drops this listener together with the
        // plugin's other listeners when the plugin is disabled.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            /** Entity died; clear its model override for all clients. */
            @EventHandler public void death(EntityDeathEvent e) {
                // Uses the numeric runtime entity id rather than a UUID, and runs for every entity
                // type, players included.
                api.clearEntityModelAll(e.getEntity().getEntityId());
            }
        }, plugin);
    }

    /**
     * Bukkit.getPlayer(UUID) returns null when that player is not online, in which case no event
     * is built or called; callEvent runs the registered handlers before it returns.
     */
    private static void fire(UUID uuid, Function<Player, Event> make) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) Bukkit.getPluginManager().callEvent(make.apply(p));
    }
}
