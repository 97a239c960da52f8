/*
 * On the UI thread, shows the loaded schedule as a two-line list, time above weekday, and scrolls
 * to the first departure not yet past.
 */
package org.cyvaro.avigenie.activity;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

final class TransitSchedulesUiUpdate implements Runnable
{
    final TransitSchedulesLoaderThread task;
    private final int position;
    private final ArrayList<HashMap<String , String >> schedule;

    TransitSchedulesUiUpdate(TransitSchedulesLoaderThread t, int i, ArrayList<HashMap<String , String >> s)
    {
        task = t;
        position = i;
        schedule = s;
    }


    public final void run()
    {
        task.activity.schedule = schedule;
        // The keys "time" and "dow" map to text1 and text2; rows without a "dow" entry show only
        // their time.
        final SimpleAdapter adapter =
            new SimpleAdapter(
                task.activity, task.activity.schedule,
                android.R.layout.simple_list_item_2,
                new String[] { "time", "dow" },
                new int[] { android.R.id.text1, android.R.id.text2 }
            );

        task.activity.setListAdapter(adapter);

        adapter.notifyDataSetChanged();
        // position is the last past departure, or -1 if none has passed, so adding 1 selects the
        // next one; for example, -1 selects row 0.
        task.activity.setSelection(position + 1);
        // removeDialog, unlike dismissDialog, discards dialog 0, so it is rebuilt the next time it
        // is shown.
        task.activity.removeDialog(0);
    }

}
