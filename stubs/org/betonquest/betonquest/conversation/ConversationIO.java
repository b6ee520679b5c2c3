// Stand-in for BetonQuest's conversation IO: written for Crux's tests from its callers.
package org.betonquest.betonquest.conversation;

import net.kyori.adventure.text.Component;
import org.bukkit.configuration.ConfigurationSection;

public interface ConversationIO {
    void begin();
    void setNpcResponse(Component npcName, Component response);
    void addPlayerOption(Component option, ConfigurationSection details);
    void display();
    void clear();
    void end(Runnable callback);
}
