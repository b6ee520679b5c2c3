package crux.server.core;

import java.util.UUID;

/** Moderation lookups over player data. */
public final class Mod {
    private final Store store;

    Mod(Store store) {
        this.store = store;
    }

    /** The player last seen under that name (case-insensitive), else null. */
    public UUID find(String name) {
        UUID best = null;
        long seen = -1;
        for (String k : store.keys()) {
            if (!k.endsWith(".name")) continue;
            UUID id = UUID.fromString(k.substring(0, k.length() - 5));
            long at = store.num(id, "seen");
            if (name.equalsIgnoreCase(store.get(id, "name")) && at > seen) {
                best = id;
                seen = at;
            }
        }
        return best;
    }
}
