/*
 * Posted by TransitRoutesLoaderThread through runOnUiThread. It swaps the loaded list into the
 * activity before building the adapter, so the activity field and the shown list are the same
 * object, and it closes dialog 0 last.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TransitRouteTimeAdapter;

/**
 * Attaches the sorted routes and selects the previously chosen route.
 */
final class TransitRoutesUiUpdate implements Runnable
{
    final TransitRoutesLoaderThread task;
    private final ArrayList<TransitRouteTime> routes;

    TransitRoutesUiUpdate(TransitRoutesLoaderThread t, ArrayList<TransitRouteTime> r)
    {
        task = t;
        routes = r;
    }


    public final void run()
    {
        task.activity.routes = routes;
        final TransitRouteTimeAdapter adapter =
            new TransitRouteTimeAdapter(
                task.activity.app, task.activity.routes
            );

        task.activity.setListAdapter(adapter);
        adapter.notifyDataSetChanged();

        int position = 0;

        // The loop does not stop at a match, so if several rows share the selected route id the
        // last one ends up selected; with no match, setSelection is never called.
        for(TransitRouteTime route : task.activity.routes)
        {
            if(route.routeId == task.activity.selectedRouteId)
            {
                task.activity.setSelection(position);
            }

            position++;
        }

        // dismissDialog throws IllegalArgumentException if dialog 0 was never shown through
        // showDialog.
        task.activity.dismissDialog(0);
    }

}
