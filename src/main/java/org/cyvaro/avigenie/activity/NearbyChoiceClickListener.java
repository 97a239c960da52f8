/*
 * Closes the dialog and passes the chosen row index straight to setDmfPrecision, so the row
 * position itself is the value handed on.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyChoiceClickListener implements DialogInterface.OnClickListener
{
    final NearbyActivity activity;

    NearbyChoiceClickListener(NearbyActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.setDmfPrecision(which);
    }

}
