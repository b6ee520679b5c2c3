// Stand-in for MythicMobs' entity adapter: written for Crux's tests from its callers.
package io.lumine.mythic.api.adapters;

import java.util.UUID;

public interface AbstractEntity {
    int getEntityId();
    UUID getUniqueId();
    AbstractLocation getLocation();
}
