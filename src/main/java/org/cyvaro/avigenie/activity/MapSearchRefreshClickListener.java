package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Reruns the map search with the current settings when clicked.
 */
final class MapSearchRefreshClickListener implements View.OnClickListener {
	final MapSearchActivity activity;

	@Override
	public final void onClick(View view) {
		MapSearchActivity.runSearch(this.activity);
	}

	MapSearchRefreshClickListener(MapSearchActivity activity) {
		this.activity = activity;
	}
}
