/*
 * Forwards every dismissal of the dialog, whether by button, cancel or code, to the activity's
 * onDialogDismissed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyDismissListener implements
        DialogInterface.OnDismissListener
{
    final NearbyActivity activity;

    NearbyDismissListener(NearbyActivity a)
    {
        activity = a;
    }


    public final void onDismiss(DialogInterface dialog)
    {
        activity.onDialogDismissed();
    }

}
