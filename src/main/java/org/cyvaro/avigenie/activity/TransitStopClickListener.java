/*
 * Handles a choice in the menu opened for one stop of a transit trip. The stop time at the stored
 * position is wrapped in a TransitStop, which is passed to the schedules screen together with the
 * activity's route, or turned into a location for the nearby screen. Any other choice does
 * nothing.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.content.Intent;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.transit.StopTime;
import org.cyvaro.avigenie.transit.TransitStop;

/** Handle click on the transit stop **/
final class TransitStopClickListener implements DialogInterface.OnClickListener {
    final TransitTripActivity activity;
    /**
     * Position in activity.stopTimes, fixed when the menu was opened; which is the menu entry
     * instead.
     */
    private final int index;

    TransitStopClickListener(TransitTripActivity transitTripActivity, int position) {
        activity = transitTripActivity;
        index = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The TransitStop is built before the switch, even for a choice that ignores it.
        StopTime stopTime = activity.stopTimes.get(index);
        TransitStop transitStop = new TransitStop(stopTime);

        switch (which) {
        case 0:
            // Both extras are read back under the same string-resource keys.
            Intent schedulesAct = new Intent(activity.context,
                    TransitSchedulesActivity.class);
            schedulesAct.putExtra(activity
                    .getString(R.string.nba_key_transit_stop), transitStop);
            schedulesAct.putExtra(activity
                    .getString(R.string.nba_key_transit_route), activity.route);
            activity.startActivity(schedulesAct);
            break;

        case 1:
            Intent gotoAct = new Intent(activity.context, NearbyActivity.class);
            gotoAct.putExtra(activity
                    .getString(R.string.key_iac_goto_location), new SuperLoc(
                    transitStop.location));
            activity.startActivity(gotoAct);
            break;
        default:
            break;
        }
    }
}
