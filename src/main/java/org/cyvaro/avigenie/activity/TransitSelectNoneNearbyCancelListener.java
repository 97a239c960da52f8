package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * {@link android.content.DialogInterface.OnCancelListener} implementation that
 * returns to the previous activity
 * 
 */
final class TransitSelectNoneNearbyCancelListener implements DialogInterface.OnCancelListener
{
    /**
     * Cancel goes back, the same as TransitSelectCancelListener.
     */
    final TransitSelectActivity activity;

    /**
     * @param a the enclosing TransitSelectActivity instance
     */
    TransitSelectNoneNearbyCancelListener(TransitSelectActivity a)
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
        // Cancel leaves through onBackPressed, so cancel and OK both return to the caller instead
        // of leaving an empty list.
        activity.onBackPressed();
    }

}
