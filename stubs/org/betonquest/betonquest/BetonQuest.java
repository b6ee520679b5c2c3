// Stand-in for BetonQuest's plug-in entry point: written for Crux's tests from its callers.
package org.betonquest.betonquest;

import java.util.Map;

import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;

public final class BetonQuest {
    private static final BetonQuest INSTANCE = new BetonQuest();
    private final Loader loader = new Loader();

    public static BetonQuest getInstance() { return INSTANCE; }

    public Loader getComponentLoader() { return loader; }

    /** The registries other plug-ins reach by class. */
    public static final class Loader {
        private final Map<Class<?>, Object> parts = Map.of(ConversationIORegistry.class, new ConversationIORegistry());

        public <T> T get(Class<T> type) { return type.cast(parts.get(type)); }
    }
}
