/*
 * Runs on the UI thread: it sets the activity title, shows the names one per row, and closes
 * dialog 0, in that order.
 */
package org.cyvaro.avigenie.activity;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * update activity UI with list of system names.
 *
 */
final class TransitSelectUiUpdate implements Runnable
{
    final TransitSelectLoaderThread task;
    private final ArrayList<String> names;

    TransitSelectUiUpdate(TransitSelectLoaderThread t, ArrayList<String> n)
    {
        task = t;
        names = n;
    }


    public final void run()
    {
        task.activity.setTitle("Transportation Systems");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                task.activity, android.R.layout.simple_list_item_1, names
            );

        task.activity.setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        // dismissDialog throws IllegalArgumentException if dialog 0 was never shown through
        // showDialog.
        task.activity.dismissDialog(0);
    }


}
