/*
 * Builds a place's action menu off the UI thread, then shows it. doInBackground fills actions,
 * looks up details over the network for a POI with a URL, and drops the map-dependent ids when
 * there is no map data. onPostExecute turns each id into its label in list order, so a dialog row
 * index equals the actions index that the click listener reads.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo.PlaceDetails;
import org.cyvaro.avigenie.geo.PlacesApi;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;
import org.cyvaro.avigenie.places.Poi;

final class MapSearchLandmarkActionsTask extends AsyncTask {
	Place selectedLandmark = null;

	/**
	 * Action ids in display order; each one is an index into R.array.landmarks_onclick_list.
	 */
	final ArrayList actions = new ArrayList();
	final MapSearchActivity activity;

	@Override
	protected final void onPostExecute(Object aVoid) {
		this.activity.task = null;
		Place place = this.selectedLandmark;
		String[] labels = this.activity.getResources()
				.getStringArray(R.array.landmarks_onclick_list);
		String[] newLabels = new String[this.actions.size()];
		int i = 0;
		Iterator iterator = this.actions.iterator();
		while (iterator.hasNext()) {
			int index = (Integer) iterator.next();
			newLabels[i] = labels[index];
			i++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setItems(newLabels, new MapSearchLandmarkActionClickListener(this, place));
		builder.show();
	}

	@Override
	protected final Object doInBackground(Object... places) {
		Integer[] actionIds = new Integer[]{
				Integer.valueOf(0),
				Integer.valueOf(3),
				Integer.valueOf(4),
				Integer.valueOf(5),
				Integer.valueOf(7)};
		this.actions.addAll(Arrays.asList(actionIds));
		// Only the first argument is used, and it must be a Place.
		this.selectedLandmark = (Place) places[0];
		if ((this.selectedLandmark.getType() == PlaceType.POI)
				&& (((Poi) this.selectedLandmark).getUrl() != null)) {
			PlaceDetails details = new PlacesApi()
					.getDetails(((Poi) this.selectedLandmark).getUrl());
			if (details != null) {
				if (details.website != null) {
					// Inserting at position 4 puts 6 just before 7, so 0,3,4,5,7 becomes
					// 0,3,4,5,6,7.
					this.actions.add(4, Integer.valueOf(6));
				}
				if (details.phoneNumber != null) {
					// The phone action 8 is always appended last.
					this.actions.add(Integer.valueOf(8));
				}
			}
		}
		// actions 3 and 4 need the onboard maps
		if (!this.activity.app.hasMapData()) {
			// remove(Integer) removes by value, not by index, so 0,3,4,5,6,7 becomes 0,5,6,7.
			this.actions.remove(Integer.valueOf(3));
			this.actions.remove(Integer.valueOf(4));
		}
		return null;
	}


	MapSearchLandmarkActionsTask(MapSearchActivity activity) {
		super();
		this.activity = activity;
	}
}
