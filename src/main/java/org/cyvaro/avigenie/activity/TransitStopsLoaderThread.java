/*
 * Finds transit stops near the activity's location on a background thread and turns each one into
 * a display line with its name, direction, distance, bearing and, when known, next departure. When
 * needsLoad is false, it first prepares the stops and steps the radius until a stop is found or
 * the maximum is reached. Otherwise it searches once at the current radius. Two fixed radius
 * entries end the list, which is posted to TransitStopsUiUpdate.
 */
package org.cyvaro.avigenie.activity;

import android.text.format.Time;

import java.util.ArrayList;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.ValueHolder;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.transit.TransitStop;

/**
 * worker thread class
 */
final class TransitStopsLoaderThread extends Thread
{
    final TransitStopsActivity activity;

    TransitStopsLoaderThread(TransitStopsActivity a)
    {
        super();
        activity = a;
    }


    @Override
    public final void run()
    {
        if(!activity.needsLoad)
        {
            TransitStopsActivity.prepareStops(activity);
            final ValueHolder maxRadius = activity.radiusControl.newMaxDistanceSetting();

            // this loop will search until it gets an non-empty result or it
            // processes the max radius
            while(true)
            {
                activity.stops    = activity.database.findNearbyStops(
                    activity.location,
                    activity.radiusControl.distanceAt(activity.radius)
                );

                // The check comes after the search, so at least one search runs even when the
                // radius already starts at or past the maximum.
                if(!activity.stops.isEmpty() || activity.radius.getValue() >= maxRadius.getValue())
                {
                    break;
                }

                activity.radiusControl.stepDistance(true, activity.radius);
            }
        }
        else
        {
            activity.stops = activity.database.findNearbyStops(
                    activity.location,
                    activity.radiusControl.distanceAt(activity.radius)
                );
        }

        final ArrayList<String > items = new ArrayList<String >();

        for(TransitStop stop : activity.stops)
        {
            // The line reads name, direction of travel, distance, and the compass point from the
            // user to the stop.
            String item = FileUtils.formatText(FileUtils.getDefault(), stop.stopName) + " ";

            item += GeoUtils.compassPoint(stop.direction) +
                    " bound " +
                    GeoUtils.formatDistance(activity.location.distanceTo(stop.location)) +
                    " " +
                    GeoUtils.compassPoint(activity.location.bearingTo(stop.location));

            final Time nextBus = activity.database.getNextDepartureTime(
                    stop.stopId
                );

            // A stop with no known next departure gets no second line.
            if(nextBus != null)
            {
                item += "\nnext bus " + nextBus.format("%I:%M %p");
            }

            items.add(item);
        }

        // These two rows always come after every stop, so with 4 stops they sit at positions 4 and
        // 5.
        items.add("Increase Radius");
        items.add("Decrease Radius");

        // An interrupted load posts nothing, so dialog 0 stays open.
        if(!isInterrupted
            ()
            )
        {
            activity.runOnUiThread(new TransitStopsUiUpdate(this, items));
        }
    }

}
