// Stand-in for Skript's addon API: written for Crux's tests from its callers.
package ch.njol.skript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

public final class Skript {
    public static final List<JavaPlugin> ADDONS = new ArrayList<>();
    /** Effect class → its patterns. */
    public static final Map<Class<? extends Effect>, String[]> EFFECTS = new LinkedHashMap<>();
    /** Event pattern (e.g. "crux key") → Bukkit event class. */
    public static final Map<String, Class<? extends Event>> EVENTS = new LinkedHashMap<>();

    private Skript() {}

    /** Registrations are open while plug-ins enable, which is all this stand-in models. */
    public static boolean isAcceptRegistrations() { return true; }

    /** Forgets every registration. */
    public static void reset() {
        ADDONS.clear();
        EFFECTS.clear();
        EVENTS.clear();
    }

    public static void registerAddon(JavaPlugin plugin) { ADDONS.add(plugin); }

    public static void registerEffect(Class<? extends Effect> c, String... patterns) { EFFECTS.put(c, patterns); }

    public static void registerEvent(String name, Class<?> c, Class<? extends Event> event, String... patterns) {
        for (String p : patterns) EVENTS.put(p, event);
    }

    /**
     * Runs the effect registered with this pattern: one literal expression per value (an array or
     * collection gives its elements), init, then execute with no event. Returns the effect.
     */
    public static Effect effect(String pattern, Object... values) {
        for (var en : EFFECTS.entrySet()) {
            int i = Arrays.asList(en.getValue()).indexOf(pattern);
            if (i < 0) continue;
            Expression<?>[] exprs = new Expression<?>[values.length];
            for (int k = 0; k < values.length; k++) exprs[k] = literal(values[k]);
            try {
                var ctor = en.getKey().getDeclaredConstructor();
                ctor.setAccessible(true);
                Effect fx = ctor.newInstance();
                if (fx.init(exprs, i, Kleenean.FALSE, new SkriptParser.ParseResult())) fx.run(null);
                return fx;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException("no effect: " + pattern);
    }

    private static Expression<Object> literal(Object v) {
        Object[] all = v instanceof Object[] a ? a : v instanceof Collection<?> c ? c.toArray()
                : v == null ? new Object[0] : new Object[] { v };
        return new Expression<>() {
            @Override public Object getSingle(Event e) { return all.length == 1 ? all[0] : null; }
            @Override public Object[] getArray(Event e) { return all.clone(); }
        };
    }
}
