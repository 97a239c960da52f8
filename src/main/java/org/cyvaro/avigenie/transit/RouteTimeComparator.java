/*
 * Orders TransitRouteTime objects by departure time through Time.compare; both arguments are cast,
 * so any other type throws ClassCastException.
 */
package org.cyvaro.avigenie.transit;

import android.text.format.Time;

import java.util.Comparator;

final class RouteTimeComparator implements Comparator {
    public final int compare(final Object object1, final Object object2) {
        final TransitRouteTime time1 = (TransitRouteTime) object1;
        final TransitRouteTime time2 = (TransitRouteTime) object2;
        return Time.compare(time1.departureTime, time2.departureTime);
    }
}
