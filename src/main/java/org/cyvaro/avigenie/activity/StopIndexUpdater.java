/*
 * Runs on the UI thread after the stop search: installs a new list adapter over the loaded stop
 * times, closes dialog 0 and scrolls to the found stop.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.transit.LandmarkAdapter;

/** Updates user-interface when specified stop is found **/
final class StopIndexUpdater implements Runnable {
    final TransitStopFinder outer;
    private final int stopIndex;

    StopIndexUpdater(TransitStopFinder transitStopFinder, int index) {
        outer = transitStopFinder;
        stopIndex = index;
    }

    @Override
    public final void run() {
        LandmarkAdapter adapter = new LandmarkAdapter(outer.activity.context, outer.activity.stopTimes);

        outer.activity.setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        outer.activity.dismissDialog(0);
        // Selection is set after the adapter is installed, so the index refers to the new rows.
        outer.activity.setSelection(stopIndex);
    }
}
