/*
 * Contract for reading the fix history, storing a fix, and subscribing or unsubscribing fix
 * listeners.
 */
package org.cyvaro.avigenie.geo2;

import android.location.Location;

public interface LocationSource {
    LocationHistory getHistory();

    void updateLocation(Location location);

    void addListener(FixListener listener);

    void removeListener(FixListener listener);
}
