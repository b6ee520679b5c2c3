// Stand-in for BetonQuest's player profile: written for Crux's tests from its callers.
package org.betonquest.betonquest.api.profile;

import org.bukkit.entity.Player;

public interface OnlineProfile {
    Player getPlayer();
}
