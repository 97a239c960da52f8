/*
 * Background thread that loads the stop times for the activity's trip, finds the position of the
 * activity's stop, and hands that position to StopIndexUpdater on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.transit.StopTime;
import org.cyvaro.avigenie.transit.TransitDatabase;

/** Find specified stop in list of stops for special display **/
final class TransitStopFinder extends Thread {
    final TransitTripActivity activity;

    TransitStopFinder(TransitTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int selectedIndex = 0;
        activity.stopTimes = TransitDatabase.getStopTimesForTrip(activity.route.tripId);

        for (StopTime stopTime : activity.stopTimes) {
            // If the stop is absent, selectedIndex ends equal to the list size; e.g. five stops
            // with no match give 5.
            if (stopTime.stopId == activity.stop.stopId)
                break;
            selectedIndex++;

            // Monitor for thread termination
            if (isInterrupted())
                return;
        }

        activity.runOnUiThread(new StopIndexUpdater(this, selectedIndex));
    }
}
