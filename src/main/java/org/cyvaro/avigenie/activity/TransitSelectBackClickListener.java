/*
 * Dialog button handler that ignores which button was pressed and leaves the transit select
 * activity through onBackPressed.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitSelectBackClickListener
    implements DialogInterface.OnClickListener
{
    final TransitSelectActivity activity;

    TransitSelectBackClickListener(TransitSelectActivity a) { activity = a; }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.onBackPressed();
    }


}
