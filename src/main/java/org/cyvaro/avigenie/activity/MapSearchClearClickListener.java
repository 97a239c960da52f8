/*
 * Click handler that clears the map search field by setting its text to an empty string.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class MapSearchClearClickListener implements View.OnClickListener {
	final MapSearchActivity activity;

	@Override
	public final void onClick(View view) {
		this.activity.searchEditText.setText("");
	}

	MapSearchClearClickListener(MapSearchActivity activity) {
		this.activity = activity;
	}
}
