/*
 * Holds the latest fix and the one before it; push shifts current into previous before storing the
 * new fix. The copy constructor copies both references, so a copy ignores later pushes but shares
 * the Location objects.
 */
package org.cyvaro.avigenie.geo2;

import android.location.Location;

public final class LocationHistory {
    private Location current;
    private Location previous;

    public LocationHistory(Location loc) {
        current = loc;
        previous = null;
    }

    public LocationHistory() {
        current = null;
        previous = null;
    }

    public LocationHistory(LocationHistory other) {
        current = other.current;
        previous = other.previous;
    }

    public final Location getCurrent() {
        return current;
    }

    protected final void push(Location loc) {
        previous = current;
        current = loc;
    }
}
