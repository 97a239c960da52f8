/*
 * Takes the user back out of the transit select activity through onBackPressed when the dialog is
 * cancelled. The dialog itself is not touched here, so closing it is left to the cancel that
 * triggered the call.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * {@link android.content.DialogInterface.OnCancelListener} implementation
 * 
 */
final class TransitSelectDialogCancelListener implements
        DialogInterface.OnCancelListener
{
    final TransitSelectActivity activity;

    /**
     * @param a the enclosing TransitSelectActivity instance.
     */
    TransitSelectDialogCancelListener(TransitSelectActivity a)
    {
        activity = a;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnCancelListener#onCancel(android.content
     * .DialogInterface)
     */
    public final void onCancel(DialogInterface dialog)
    {
        activity.onBackPressed();
    }

}
