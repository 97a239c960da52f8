/*
 * Records each tick or untick from a multi-choice dialog into a boolean array shared with whoever
 * built the listener.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CheckedItemsListener implements
        DialogInterface.OnMultiChoiceClickListener
{
    final NearbyActivity activity;
    private final boolean[] checkedItems;


    CheckedItemsListener(NearbyActivity a, boolean[] ci)
    {
        activity = a;
        checkedItems = ci;
    }


    public final void onClick(DialogInterface dialog, int which,
                              boolean isChecked)
    {
        // Here which is the row index, so the array needs at least as many entries as the dialog
        // has rows.
        checkedItems[which] = isChecked;
    }

}
