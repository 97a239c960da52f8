/*
 * Holds one result of the schedule's next-departure lookup: a trip ID and when it leaves.
 */
package org.cyvaro.avigenie.transit;

import android.text.format.Time;

public final class Departure {
    public long tripId;
    public Time departureTime;

    final TransitDatabase database;

    public Departure(TransitDatabase database) {
        this.database = database;
    }
}
