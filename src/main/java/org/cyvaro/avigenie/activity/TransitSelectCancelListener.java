/*
 * Treats cancelling the dialog, for example with the back key, the same as pressing back in the
 * transit select activity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitSelectCancelListener
    implements DialogInterface.OnCancelListener
{
    final TransitSelectActivity activity;

    TransitSelectCancelListener(TransitSelectActivity a) { activity = a; }

    public final void onCancel(DialogInterface dialog)
    {
        activity.onBackPressed();
    }

}
