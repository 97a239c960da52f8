/*
 * Dialog button handler in the stops activity that does nothing when pressed, for a button with no
 * action of its own.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitStopsNoOpListener implements
        DialogInterface.OnClickListener
{
    final TransitStopsActivity activity;

    TransitStopsNoOpListener(TransitStopsActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        // nothing
    }

}
