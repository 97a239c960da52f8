/*
 * Receives the category ids chosen in a selection dialog, stores them on the activity and runs the
 * search again with them.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.dialog.SelectionListener;

final class MapSearchFilterListener implements SelectionListener {	
	
	MapSearchFilterListener(MapSearchActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSelection(int[] selected) {
		this.activity.categoryIds = selected;
		this.activity.runSearch();
	}
	
	final MapSearchActivity activity;
}
