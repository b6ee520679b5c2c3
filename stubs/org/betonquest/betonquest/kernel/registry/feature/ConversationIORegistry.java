// Stand-in for BetonQuest's conversation IO registry: written for Crux's tests from its callers.
package org.betonquest.betonquest.kernel.registry.feature;

import java.util.HashMap;
import java.util.Map;

import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.conversation.Conversation;
import org.betonquest.betonquest.conversation.ConversationIO;

public final class ConversationIORegistry {
    public interface Factory { ConversationIO create(Conversation conversation, OnlineProfile profile); }

    private final Map<String, Factory> factories = new HashMap<>();

    public void register(String name, Factory factory) { factories.put(name, factory); }

    public Factory get(String name) { return factories.get(name); }
}
