// Stand-in for Skript's expression type: written for Crux's tests from its callers.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> {
    T getSingle(Event e);
    T[] getArray(Event e);
}
