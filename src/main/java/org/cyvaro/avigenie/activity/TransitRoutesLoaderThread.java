/*
 * Builds, on a background thread, the list of routes serving the current stop, each with its next
 * departure from that stop in its headsign direction. The list is sorted and then posted to
 * TransitRoutesUiUpdate on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;
import java.util.Collections;

import org.cyvaro.avigenie.transit.Departure;
import org.cyvaro.avigenie.transit.RouteAtStop;
import org.cyvaro.avigenie.transit.RouteTimeComparators;
import org.cyvaro.avigenie.transit.TransitRouteTime;

final class TransitRoutesLoaderThread extends Thread
{
    final TransitRoutesActivity activity;

    TransitRoutesLoaderThread(TransitRoutesActivity a)
    {
        super();
        activity = a;
    }


    @Override
    public final void run()
    {
        // The database is read on this thread so that the UI thread is never blocked by the
        // queries.
        final ArrayList<RouteAtStop> routes =
            activity.database.getRoutesAtStop(activity.currentStop.stopId);

        // A new list, which the UI thread puts in place of the one its adapter shows.
        final ArrayList<TransitRouteTime> routeTimes = new ArrayList<TransitRouteTime>();

        for(RouteAtStop agencyRoute : routes)
        {
            final TransitRouteTime route = new TransitRouteTime(agencyRoute);
            final Departure d = activity.database.findNextDeparture(
                    agencyRoute.routeId, activity.currentStop.stopId, agencyRoute.headsign
                );

            // Only the departure's time and trip id are kept on the route entry.
            route.departureTime = d.departureTime;
            route.tripId = d.tripId;
            routeTimes.add(route);
        }

        // Collections.sort is stable, so routes that compare equal under byTime keep their
        // database order.
        Collections.sort(routeTimes , RouteTimeComparators.byTime);

        // An interrupted load doesn't update the UI.
        if(!isInterrupted
            ()
            )
        {
            activity.runOnUiThread(new TransitRoutesUiUpdate(this, routeTimes));
        }
    }

}
