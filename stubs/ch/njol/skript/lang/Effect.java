// Stand-in for Skript's effect type: written for Crux's tests from its callers.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;
import org.bukkit.event.Event;

public abstract class Effect {
    public abstract boolean init(Expression<?>[] exprs, int pattern, Kleenean delayed, SkriptParser.ParseResult result);

    protected abstract void execute(Event e);

    public abstract String toString(Event e, boolean debug);

    public boolean run(Event e) {
        execute(e);
        return true;
    }

    @Override public String toString() { return toString(null, false); }
}
