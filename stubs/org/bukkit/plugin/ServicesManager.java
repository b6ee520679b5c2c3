// Stand-in for the Bukkit API: written for Crux's tests from its callers, not the real server.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Providers by service, highest priority first (the earlier one among equals). */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> all = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        all.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        all.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> r : all) if (r.getService() == service) return (RegisteredServiceProvider<T>) r;
        return null;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public void unregisterAll(Plugin plugin) { all.removeIf(r -> r.getPlugin() == plugin); }
}
