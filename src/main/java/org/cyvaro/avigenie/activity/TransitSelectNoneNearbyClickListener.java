package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * {@link android.content.DialogInterface.OnClickListener} implementation that
 * exits the activity back to caller
 * 
 */
final class TransitSelectNoneNearbyClickListener implements
        DialogInterface.OnClickListener
{
    /**
     * Button press goes back, the same as TransitSelectBackClickListener.
     */
    final TransitSelectActivity activity;

    /**
     * @param a the enclosing TransitSelectActivity instance
     */
    TransitSelectNoneNearbyClickListener(TransitSelectActivity a)
    {
        activity = a;
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    public final void onClick(DialogInterface dialog, int which)
    {
        // onBackPressed returns to the caller, the same exit the cancel listener takes, so OK and
        // cancel end alike.
        activity.onBackPressed();
    }


}
