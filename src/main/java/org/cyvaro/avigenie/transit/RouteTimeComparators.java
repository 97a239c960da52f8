package org.cyvaro.avigenie.transit;

import java.util.Comparator;

/**
 * Provides a container for Comparators you can use to sort TransitRouteTimes.
 *
 */
public final class RouteTimeComparators {
    /**
     * Compares TransitRouteTimes by departure time
     */
    public static final Comparator byTime = new RouteTimeComparator();
}
