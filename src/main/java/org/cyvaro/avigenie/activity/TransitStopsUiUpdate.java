/*
 * Runs on the UI thread. It builds the title from the search radius and the agency name, and adds
 * an expired notice, with the end date when known, if the database reports EXPIRED. It then shows
 * the prepared lines in a one-line list and closes dialog 0.
 */
package org.cyvaro.avigenie.activity;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.transit.ServiceStatus;

final class TransitStopsUiUpdate implements Runnable
{
    final TransitStopsLoaderThread task;
    private final ArrayList<String > items;

    TransitStopsUiUpdate(TransitStopsLoaderThread t,
                         ArrayList<String > i)
    {
        task = t;
        items = i;
    }


    public final void run()
    {
        // 128 is only the starting capacity; the builder grows if the title runs longer.
        final StringBuilder sb = new StringBuilder(128);
        sb.append(task.activity.getString(R.string.stops_within)).append(' ');
        sb.append(task.activity.radiusControl.formatDistance(task.activity.radius));

        sb.append(" for ")
        .append(task.activity.database.getAgencyName());

        if(task.activity.database.getStatus() == ServiceStatus.EXPIRED)
        {
            sb.append(" (")
            .append(task.activity.getString(R.string.transit_expired));

            final String endDate = task.activity.database.getEndDate();

            // Without an end date, the parentheses hold only the expired text.
            if(endDate != null)
            {
                sb.append(' ').append(endDate);
            }

            sb.append(')');
        }

        task.activity.setTitle(sb.toString());

        final ArrayAdapter<String > adapter = new ArrayAdapter<String >(
                task.activity, android.R.layout.simple_list_item_1, items
            );

        task.activity.setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        // dismissDialog throws IllegalArgumentException if dialog 0 was never shown through
        // showDialog.
        task.activity.dismissDialog(0);
    }

}
