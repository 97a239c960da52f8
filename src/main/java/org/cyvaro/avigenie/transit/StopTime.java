package org.cyvaro.avigenie.transit;

import android.location.Location;
import android.text.format.Time;

/**
 * One stop on a trip with its arrival and departure times. The times are dated on the day the trip
 * was loaded.
 */
public final class StopTime {
    /**
     * The unique ID for this stop
     */
    public long     stopId;
    /**
     * The name of this stop
     */
    public String   stopName;
    /**
     * The location of this stop
     */
    public Location location;
    /**
     * The direction recorded for this stop
     */
    public float    direction;
    /**
     * The time this bus arrives at this stop
     */
    public Time arrivalTime;
    /**
     * The time this bus departs from this stop
     */
    public Time departureTime;
}
