/*
 * Passes the activity to the static startVoiceSearch helper; the clicked view is not used.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Starts a voice search when clicked.
 */
final class MapSearchVoiceClickListener implements View.OnClickListener {
	final MapSearchActivity activity;

	@Override
	public final void onClick(View view) {
		MapSearchActivity.startVoiceSearch(this.activity);
	}

	MapSearchVoiceClickListener(MapSearchActivity activity) {
		this.activity = activity;
	}
}
