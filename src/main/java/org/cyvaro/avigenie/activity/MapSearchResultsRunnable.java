/*
 * Applies a finished MapSearchLoadThread search on the UI thread. It removes dialog 0 and sets the
 * title from searchMode, using the distance label for a nearby search or the formatted
 * searchRadius for a keyword search. It shows the powered-by text only for online modes, then
 * shows the results or a one-row message.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;

final class MapSearchResultsRunnable implements Runnable {
	final MapSearchLoadThread task;
	private final ArrayList results;

	@Override
	public final void run() {
		this.task.activity.removeDialog(0);
		switch (this.task.activity.searchMode) {
			case PLACES:
				this.task.activity.setTitle(this.task.activity.getString(R.string.mapsearch_list_title_places) + " " + this.task.activity.app.getDistanceLabel());
				// Attribution shows only for online results.
				this.task.activity.poweredByText.setVisibility(View.VISIBLE);
				break;
			case PLACESKW:
				this.task.activity.setTitle(this.task.activity.getString(R.string.mapsearch_list_title_places) + " " + this.task.activity.app.formatDistance(this.task.activity.searchRadius));
				this.task.activity.poweredByText.setVisibility(View.VISIBLE);
				break;
			case ONBOARD:
				this.task.activity.setTitle(this.task.activity.getString(R.string.mapsearch_list_title_onboard));
				this.task.activity.poweredByText.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
		if (this.results.size() == 0) {
			// Empty results show no-maps only for an onboard search without map data; every other
			// empty case, such as an online search that found nothing, shows no-results.
			if ((this.task.activity.searchMode != SearchMode.ONBOARD) || (this.task.activity.app.hasMapData())) {
				this.task.activity.updateItems(MapSearchActivity.emptyPlaceList(this.task.activity.getString(R.string.mapsearch_no_results)));
			} else {
				this.task.activity.updateItems(MapSearchActivity
						.emptyPlaceList(this.task.activity.getString(R.string.mapsearch_no_maps)));
			}
			this.task.activity.findViewById(android.R.id.list).requestFocus();
		} else {
			this.task.activity.updateItems(this.results);
			this.task.activity.findViewById(android.R.id.list).requestFocus();
		}
	}

	MapSearchResultsRunnable(MapSearchLoadThread task, ArrayList results) {
		this.task = task;
		this.results = results;
	}
}
