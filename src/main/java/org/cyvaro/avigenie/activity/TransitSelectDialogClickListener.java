/*
 * Any button press on the dialog, whatever which holds, leaves the transit select activity through
 * onBackPressed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitSelectDialogClickListener implements
        DialogInterface.OnClickListener
{
    final TransitSelectActivity activity;

    TransitSelectDialogClickListener(TransitSelectActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        activity.onBackPressed();
    }


}
