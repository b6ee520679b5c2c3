package crux.server.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

// Skript integration. All player targets come as a Skript {@code %players%}
// expression, so selectors, lists and variables all work.
//
//   crux toast "<text>" with text "<sub>" to %players%
//   crux hud "<text>" with id "<id>" to %players%
//   crux subtitle "<text>" to %players%
//   crux floating text "<text>" at %location% to %players%
//   crux telegraph circle at %location% with radius %number% for %number% to %players%
//   crux model "<body>" on %entity%
//   crux shake %players% with strength %number%
//   crux track "<id>" for %players%
//   crux waypoint "<label>" at %location% with id "<id>" to %players%   (empty label clears)
//   crux highlight %entity% with color "<hex>" to %players%   (empty color clears)
//
// And three events:
//   crux key    -> event-values (player / id)
//   crux choice -> event-values (player / choice)
//   crux text   -> event-values (player / text)
public final class CruxSkript {
    private CruxSkript() {}

    /**
     * Registers every effect, event and event value. It does nothing once Skript no longer accepts
     * registrations, so it must run while Skript is still loading addons.
     */
    public static void install(JavaPlugin plugin) {
        if (!ch.njol.skript.Skript.isAcceptRegistrations()) return;

        ch.njol.skript.Skript.registerAddon(plugin);

        // Each %...% slot becomes an entry of Base.e in pattern order, so the indexes used in
        // execute follow these patterns. For toast, 0 is the text, 1 the sub text and 2 the
        // players.
        ch.njol.skript.Skript.registerEffect(Toast.class,
                "crux toast %string% with text %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Hud.class,
                "crux hud %string% with id %string% to %players%");
        ch.njol.skript.Skript.registerEffect(HudElement.class,
                "crux hud element %string% with id %string% and options %string% to %players%");
        ch.njol.skript.Skript.registerEffect(VanillaHud.class,
                "crux vanilla hud %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Subtitle.class,
                "crux subtitle %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Floating.class,
                "crux floating text %string% at %location% to %players%");
        ch.njol.skript.Skript.registerEffect(Telegraph.class,
                "crux telegraph circle at %location% with radius %number% for %number% to %players%");
        ch.njol.skript.Skript.registerEffect(Model.class,
                "crux model %string% on %entity%");
        ch.njol.skript.Skript.registerEffect(Shake.class,
                "crux shake %players% with strength %number%");
        ch.njol.skript.Skript.registerEffect(Track.class,
                "crux track %string% for %players%");
        ch.njol.skript.Skript.registerEffect(Style.class,
                "crux style %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Sound.class,
                "crux sound %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Waypoint.class,
                "crux waypoint %string% at %location% with id %string% to %players%");
        ch.njol.skript.Skript.registerEffect(Highlight.class,
                "crux highlight %entity% with color %string% to %players%");

        // Events
        ch.njol.skript.Skript.registerEvent("Crux Key", ch.njol.skript.lang.util.SimpleEvent.class,
                CruxEvents.Key.class, "crux key");
        ch.njol.skript.Skript.registerEvent("Crux Choice", ch.njol.skript.lang.util.SimpleEvent.class,
                CruxEvents.Choice.class, "crux choice");
        ch.njol.skript.Skript.registerEvent("Crux Text", ch.njol.skript.lang.util.SimpleEvent.class,
                CruxEvents.Text.class, "crux text");

        // Every event takes its Player value from Base. The String value differs: Key gives its
        // id, Choice its choice and Text its text.
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Key.class, Player.class,
                e -> e.getPlayer());
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Key.class, String.class,
                e -> e.getId());
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Choice.class, Player.class,
                e -> e.getPlayer());
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Choice.class, String.class,
                e -> e.getChoice());
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Text.class, Player.class,
                e -> e.getPlayer());
        ch.njol.skript.registrations.EventValues.registerEventValue(CruxEvents.Text.class, String.class,
                e -> e.getText());
    }

    /**
     * Null when the Crux API is not available; every effect then returns without doing anything.
     */
    private static crux.api.CruxApi api() {
        return crux.api.CruxApi.available() ? crux.api.CruxApi.get() : null;
    }

    /** Base effect: parses expressions, evaluates them, and applies to players. */
    private abstract static class Base extends ch.njol.skript.lang.Effect {
        /**
         * Parsed expressions, in the order of the %...% slots in the matched pattern.
         */
        ch.njol.skript.lang.Expression<?>[] e;
        @Override public boolean init(ch.njol.skript.lang.Expression<?>[] exprs, int pattern,
                ch.njol.util.Kleenean delayed, ch.njol.skript.lang.SkriptParser.ParseResult result) {
            e = exprs;
            return true;
        }
        /** String value of expression {@code i}, or "" when unset. */
        String s(org.bukkit.event.Event ev, int i) {
            Object v = e[i].getSingle(ev);
            // Callers never get null from s; an unset value reads as the empty string.
            return v == null ? "" : v.toString();
        }
        /** Numeric value of expression {@code i}, or {@code def} when unset or not a number. */
        double n(org.bukkit.event.Event ev, int i, double def) {
            Object v = e[i].getSingle(ev);
            return v instanceof Number num ? num.doubleValue() : def;
        }
        /** All resolved players of expression {@code i} (a %players% list). */
        Player[] players(org.bukkit.event.Event ev, int i) {
            // Non-player values are dropped. An empty or mistyped list gives an empty array, and
            // the effect's loop then does nothing.
            Object[] all = e[i].getArray(ev);
            return Arrays.stream(all).filter(Player.class::isInstance)
                    .map(Player.class::cast).toArray(Player[]::new);
        }
        @Override public String toString(@Nullable org.bukkit.event.Event ev, boolean debug) {
            // Shown in Skript debug output, e.g. Toast prints "toast (crux)".
            return getClass().getSimpleName().toLowerCase() + " (crux)";
        }
    }

    public static final class Toast extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            for (Player p : players(ev, 2)) api.toast(p.getUniqueId(), s(ev, 0), s(ev, 1));
        }
    }

    public static final class Hud extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            // The pattern gives the text first and the id second, but api.hud takes the id first,
            // hence s(ev, 1) before s(ev, 0).
            for (Player p : players(ev, 2)) api.hud(p.getUniqueId(), s(ev, 1), s(ev, 0));
        }
    }

    /** Full HUD element panel: {@code crux hud element "<text>" with id "<id>" and options "<options>" to %players%}. */
    public static final class HudElement extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            String anchor = "top_right", icon = "";
            int color = 0xFFFFFF, barColor = 0xE0314B, width = 0;
            float bar = -1, x = -1, y = -1;
            // Options are whitespace-separated key=value tokens, e.g. "color=#ff8800 bar=0.5
            // width=120" gives color 0xFF8800, bar 0.5 and width 120. Unknown keys are ignored,
            // and an empty string keeps every default. A token without '=' sets its key to the
            // empty string.
            for (String part : s(ev, 2).trim().split("\\s+")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
                try {
                    switch (k) {
                        case "anchor" -> anchor = v;
                        case "icon" -> icon = v;
                        case "color" -> color = Integer.parseInt(v.replace("#", ""), 16);
                        case "barColor" -> barColor = Integer.parseInt(v.replace("#", ""), 16);
                        case "bar" -> bar = Float.parseFloat(v);
                        case "x" -> x = Float.parseFloat(v);
                        case "y" -> y = Float.parseFloat(v);
                        case "width" -> width = Integer.parseInt(v);
                    }
                } catch (NumberFormatException ignored) {}
            }
            crux.api.CruxHud h = new crux.api.CruxHud(s(ev, 1), s(ev, 0), anchor, color, bar, barColor, x, y, icon, width);
            for (Player p : players(ev, 3)) api.hud(p.getUniqueId(), h);
        }
    }

    /** Show/hide/move vanilla HUD bars: {@code crux vanilla hud "hide=health,food move=hotbar:0:-46" to %players%}. */
    public static final class VanillaHud extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            List<String> hide = new ArrayList<>();
            Map<String, int[]> move = new HashMap<>();
            // Tokens are hide=<name,...> and move=<name>:<int>:<int>,...; e.g. "move=hotbar:0:-46"
            // maps hotbar to [0, -46].
            for (String part : s(ev, 0).trim().split("\\s+")) {
                if (part.startsWith("hide=")) hide.addAll(Arrays.asList(part.substring(5).split(",")));
                else if (part.startsWith("move=")) for (String m : part.substring(5).split(",")) {
                    String[] a = m.split(":");
                    // A move entry without exactly two integers after the name is dropped; a
                    // repeated name keeps its last entry.
                    try { if (a.length == 3) move.put(a[0], new int[]{ Integer.parseInt(a[1]), Integer.parseInt(a[2]) }); }
                    catch (NumberFormatException ignored) {}
                }
            }
            for (Player p : players(ev, 1)) api.hudVanilla(p.getUniqueId(), hide, move);
        }
    }

    public static final class Track extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            for (Player p : players(ev, 1)) api.track(p.getUniqueId(), s(ev, 0));
        }
    }

    /** Play a sound: {@code crux sound "quest.up" to %players%}. */
    public static final class Sound extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            // The two 1f arguments are fixed; scripts only choose the sound id.
            for (Player p : players(ev, 1)) api.sound(p.getUniqueId(), s(ev, 0), 1f, 1f);
        }
    }

    /**
     * Set (or clear) a per-player world waypoint: {@code crux waypoint "Buy" at %location% with id "camp1" to %players%}.
     * An empty label or a missing location clears that waypoint; an empty id does nothing; otherwise it sets/moves it.
     */
    public static final class Waypoint extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            // Read before the api check. A value that is not a Location turns this effect into a
            // clear.
            Object l = e[1].getSingle(ev);
            String label = s(ev, 0), id = s(ev, 2);
            if (api == null || id == null || id.isEmpty()) return;
            for (Player p : players(ev, 3)) {
                // Set waypoints always use the color 0xFFD24A; only the label and position come
                // from the script.
                if (label == null || label.isEmpty() || !(l instanceof org.bukkit.Location at))
                    api.clearMarker(p.getUniqueId(), id);
                else api.waypoint(p.getUniqueId(), id, at.getX(), at.getY(), at.getZ(), label, 0xFFD24A);
            }
        }
    }

    /** Outline an entity for players, or clear it if the color is empty: {@code crux highlight %entity% with color "#ff8a00" to %players%}. */
    public static final class Highlight extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            Object en = e[0].getSingle(ev);
            if (api == null || !(en instanceof org.bukkit.entity.Entity target)) return;
            String c = s(ev, 1);
            for (Player p : players(ev, 2)) {
                // isBlank also treats a whitespace-only color as a clear.
                if (c == null || c.isBlank())
                    api.clearHighlight(p.getUniqueId(), target.getEntityId());
                else {
                    int rgb;
                    // The leading '#' is optional: "#ff8a00" and "ff8a00" both give 0xFF8A00.
                    // Unparseable text falls back to 0xFFD24A instead of skipping the player.
                    try { rgb = Integer.parseInt(c.trim().replace("#", ""), 16); }
                    catch (NumberFormatException ex) { rgb = 0xFFD24A; }
                    api.highlight(p.getUniqueId(), target.getEntityId(), rgb, 64);
                }
            }
        }
    }

    /** Per-player UI theming: {@code crux style "accent=#ffcc00 bg=#05080f" to %players%}. */
    public static final class Style extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            // Parsed once and shared by every target player.
            var st = crux.api.CruxStyle.parse(s(ev, 0));
            for (Player p : players(ev, 1)) api.style(p.getUniqueId(), st);
        }
    }

    public static final class Subtitle extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            // The duration argument is fixed at 3000; scripts cannot change it.
            for (Player p : players(ev, 1)) api.subtitle(p.getUniqueId(), s(ev, 0), 3000L);
        }
    }

    public static final class Floating extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            Object l = e[1].getSingle(ev);
            if (api == null || !(l instanceof org.bukkit.Location at)) return;
            // The text is raised 1.5 blocks above the given location. The color 0xFFDD55 and the
            // duration 900 are fixed.
            for (Player p : players(ev, 2))
                api.floatingText(p.getUniqueId(), at.getX(), at.getY() + 1.5, at.getZ(), s(ev, 0),
                        0xFFDD55, 900L);
        }
    }

    public static final class Telegraph extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            Object l = e[0].getSingle(ev);
            if (api == null || !(l instanceof org.bukkit.Location at)) return;
            // The id is "sk" plus the low 24 bits of System.nanoTime in base 36, at most five
            // digits, e.g. 0xFFFFFF gives "sk9zldr". Two calls whose times share those low bits
            // get the same id.
            String id = "sk" + Long.toString(System.nanoTime() & 0xFFFFFFL, 36);
            // When unset, the radius is 3.0 and the duration 1500. The duration is truncated by
            // the long cast, so 2.9 becomes 2. One telegraph object is shared by all targets.
            var t = crux.api.CruxRpg.Telegraph.circle(id, at.getX(), at.getY(), at.getZ(),
                    (float) n(ev, 1, 3.0), 0xE0314B, (long) n(ev, 2, 1500.0));
            for (Player p : players(ev, 3))
                api.telegraph(p.getUniqueId(), t);
        }
    }

    /** Set an entity's model for everyone. */
    public static final class Model extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            Object en = e[1].getSingle(ev);
            if (api == null || !(en instanceof org.bukkit.entity.Entity ent)) return;
            // Applies to all viewers rather than a %players% list. The animation is always "idle"
            // and the remaining arguments are fixed.
            api.entityModelAll(ent.getEntityId(), s(ev, 0), "idle", false, 1f);
        }
    }

    public static final class Shake extends Base {
        @Override protected void execute(org.bukkit.event.Event ev) {
            var api = api();
            if (api == null) return;
            // The strength defaults to 0.5 when unset; the 15 is fixed.
            for (Player p : players(ev, 0)) api.shake(p.getUniqueId(), (float) n(ev, 1, 0.5), 15);
        }
    }

}
