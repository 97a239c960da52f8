/*
 * Dismisses the dialog when it is cancelled and resets explore mode and skip position to zero.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyCancelListener implements DialogInterface.OnCancelListener
{
    final NearbyActivity activity;
    NearbyCancelListener(NearbyActivity a) { activity = a; }

    public final void onCancel(DialogInterface dialog)
    {
        dialog.dismiss();
        activity.exploreMode        = 0;
        activity.exploreSkipCount   = 0;
        // The navigator is moved back to the explore origin only when both exist; otherwise its
        // location is left as it is.
        if(activity.exploreOrigin != null && activity.navigator != null)
        {
            activity.navigator.updateLocation(activity.exploreOrigin, false);
        }
    }

}
