package org.cyvaro.avigenie.activity;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the departure list for one stop, route and headsign, dayOffset days from now.
 */
final class TransitSchedulesLoaderThread extends Thread
{
    final TransitSchedulesActivity activity; TransitSchedulesLoaderThread(
        TransitSchedulesActivity a)
    {
        activity = a;
    }


    @Override
    public final void run()
    {
        final Time currentTime = new Time();
        // 86400000 ms is one day, e.g. dayOffset 2 adds 172800000.
        currentTime.set(System.currentTimeMillis() + 86400000L * activity.dayOffset);
        final ArrayList<Time> times =
            activity.database.getDepartureTimes(
                activity.stop.stopId, activity.route.routeId,
                activity.route.headsign, currentTime
            );

        int position = -1;
        // A new list, which the UI thread puts in place of the one its adapter shows.
        final ArrayList<HashMap<String , String >> schedule = new ArrayList<HashMap<String , String >>();

        for(int i = 0; i < times.size(); i++)
        {
            final HashMap<String , String > item = new HashMap<String , String >();
            final Time t = times.get(i);

            // Position ends at the last departure before now, or -1 if none is earlier.
            if(currentTime.after(t))
            {
                position = i;
            }

            item.put("time", t.format("%I:%M %p"));
            item.put("dow", t.format("%A"));
            schedule.add(item);
        }

        // Two fixed rows are added after the times and show no day of week.
        HashMap<String , String > item = new HashMap<String , String >();
        item.put("time", "tomorrow");
        schedule.add(item);

        item = new HashMap<String , String >();
        item.put("time", "yesterday");
        schedule.add(item);

        if(!isInterrupted
            ()
            )
        {
            activity.runOnUiThread(new TransitSchedulesUiUpdate(this, position, schedule));
        }
    }

}
