/*
 * Handles a dialog button by opening the system location source settings screen from the nearby
 * activity, whichever button was pressed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements DialogInterface.OnClickListener
{
    final NearbyActivity activity;

    LocationSettingsListener(NearbyActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        activity.startActivity(
            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        );
    }

}
