// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Server;

/** The plug-ins are Server.plugins; handlers run by priority, then in registration order. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler at) {}

    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        for (Plugin p : Server.plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /**
     * Unlike Bukkit, enabling here fires no PluginEnableEvent, and disablePlugin fires no
     * PluginDisableEvent.
     */
    public void enablePlugin(Plugin p) { ((JavaPlugin) p).setEnabled(true); }

    /** onDisable, then the plug-in's handlers, tasks, services and channels go. */
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        ((JavaPlugin) p).setEnabled(false);
        handlers.removeIf(h -> h.plugin == p);
        Bukkit.getScheduler().cancelTasks(p);
        Bukkit.getServicesManager().unregisterAll(p);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(p);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(p);
    }

    /**
     * Bukkit throws IllegalPluginAccessException when the plug-in is not enabled; this stub
     * registers the handlers anyway.
     */
    public void registerEvents(Listener l, Plugin p) {
        Set<Method> ms = new LinkedHashSet<>(List.of(l.getClass().getMethods()));
        ms.addAll(List.of(l.getClass().getDeclaredMethods()));
        for (Method m : ms) {
            EventHandler at = m.getAnnotation(EventHandler.class);
            if (at == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(p, l, m, at));
        }
        handlers.sort(Comparator.comparing(h -> h.at.priority()));
    }

    /** A handler's exception is logged and the others still run. */
    public void callEvent(Event e) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(e)
                    || h.at.ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, e);
            } catch (InvocationTargetException x) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + e.getClass().getSimpleName() + " to " + h.plugin.getName(), x.getCause());
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
        }
    }
}
