package crux.server.core;

import java.util.UUID;

/** Player money, in whole units. */
public final class Extras {
    private final Store store;

    Extras(Store store) {
        this.store = store;
    }

    public long balance(UUID id) {
        return store.num(id, "money");
    }

    /** False, with no change, where the balance would go below 0. */
    public synchronized boolean addMoney(UUID id, long delta) {
        long next = balance(id) + delta;
        if (next < 0) return false;
        store.set(id, "money", next);
        store.save();
        return true;
    }
}
