package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Starts a voice search when clicked.
 */
final class MapSearchRefreshClickListener implements View.OnClickListener {
	final MapSearchActivity activity;

	@Override
	public final void onClick(View view) {
		MapSearchActivity.startVoiceSearch(this.activity);
	}

	MapSearchRefreshClickListener(MapSearchActivity activity) {
		this.activity = activity;
	}
}
