// Stand-in for BetonQuest's conversation: written for Crux's tests from its callers.
package org.betonquest.betonquest.conversation;

import java.util.Map;

import net.kyori.adventure.text.Component;
import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;

/** A conversation over steps: the NPC's text and the player's options, each leading to a step (null ends). */
public class Conversation {
    public record Option(String text, String next) {}
    public record Step(String text, Option... options) {}

    private final String npc;
    private final Map<String, Step> steps;
    private final ConversationIO io;
    private Step step;
    private boolean ended;

    /** Creates the IO registered under {@code io}, begins and shows step {@code start}. */
    public Conversation(OnlineProfile profile, String io, String npc, Map<String, Step> steps, String start) {
        this.npc = npc;
        this.steps = steps;
        this.io = BetonQuest.getInstance().getComponentLoader().get(ConversationIORegistry.class).get(io).create(this, profile);
        this.io.begin();
        show(start);
    }

    private void show(String id) {
        step = id == null ? null : steps.get(id);
        if (step == null) { endConversation(); return; }
        io.setNpcResponse(Component.text(npc), Component.text(step.text()));
        for (Option o : step.options()) io.addPlayerOption(Component.text(o.text()), null);
        io.display();
    }

    /** The player chose option {@code n} (from 1) of the current step. */
    public void passPlayerAnswer(int n) {
        if (ended || n < 1 || n > step.options().length) return;
        io.clear();
        show(step.options()[n - 1].next());
    }

    public void endConversation() {
        if (!ended) io.end(() -> ended = true);
    }

    public boolean isEnded() { return ended; }
}
