/*
 * Runs on the UI thread after an onboard address search. It removes dialog 0, sets the onboard
 * title and shows either the results or a single no-results row, then moves focus to the list.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;

final class MapSearchOnboardRunnable implements Runnable {
	final MapSearchOnboardThread task;
	private final ArrayList results;

	@Override
	public final void run() {
		task.activity.removeDialog(0);
		task.activity.setTitle(task.activity.getString(R.string.mapsearch_list_title_onboard));
		if (results.size() == 0) {
			task.activity.updateItems(MapSearchActivity.emptyPlaceList(
					task.activity.getString(R.string.mapsearch_no_results)));
			task.activity.findViewById(android.R.id.list).requestFocus();
		} else {
			task.activity.updateItems(results);
			task.activity.findViewById(android.R.id.list).requestFocus();
		}
	}

	MapSearchOnboardRunnable(MapSearchOnboardThread task, ArrayList results) {
		this.task = task;
		this.results = results;
	}
}
