/*
 * Closes the explore dialog, clears explore mode and row position, and moves the activity to the
 * explored place.
 */
package org.cyvaro.avigenie.activity;

import android.location.Location;
import android.view.View;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.dialog.ExploreDialog;

final class ResetLocationClickListener implements View.OnClickListener
{
    final NearbyActivity             activity;
    private final ExploreDialog dialog;


    ResetLocationClickListener(NearbyActivity a, ExploreDialog d)
    {
        activity = a;
        dialog   = d;
    }


    public final void onClick(View v)
    {
        dialog.dismiss();
        activity.exploreSkipCount   = 0;
        activity.exploreMode        = 0;
        final Location l = activity.explorePlace.toLocation();

        // The provider name is replaced with the fake_provider_virtual string before the location
        // is passed to moveToLocation.
        l.setProvider(
            activity.getString(R.string.fake_provider_virtual)
        );

        activity.moveToLocation(l);
    }

}
