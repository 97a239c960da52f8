/*
 * Dialog click handler that does nothing, for a button that needs no action beyond the dialog's
 * own default behaviour.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class NearbyNoOpClickListener implements DialogInterface.OnClickListener
{
    final NearbyActivity activity;

    NearbyNoOpClickListener(NearbyActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        // nothing
    }

}
