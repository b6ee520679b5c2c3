// Stand-in for Skript's event values registry: written for Crux's tests from its callers.
package ch.njol.skript.registrations;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.event.Event;

public final class EventValues {
    private static final Map<Class<?>, Map<Class<?>, Function<Event, ?>>> GETTERS = new HashMap<>();

    private EventValues() {}

    @SuppressWarnings("unchecked")
    public static <E extends Event, T> void registerEventValue(Class<E> event, Class<T> value, Function<E, ? extends T> getter) {
        GETTERS.computeIfAbsent(event, k -> new HashMap<>()).put(value, (Function<Event, ?>) getter);
    }

    /** The registered value of that class for the event (or its nearest superclass), or null. */
    public static <T> T getEventValue(Event e, Class<T> value) {
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            Function<Event, ?> g = GETTERS.getOrDefault(c, Map.of()).get(value);
            if (g != null) return value.cast(g.apply(e));
        }
        return null;
    }
}
