/*
 * Looks up addresses for a parsed query on a worker thread, using the activity's geocoder, which
 * is initialised with lastKey and released right after the lookup. The results get display names,
 * distances from the search center and sorting before they are added to the shared list and posted
 * to MapSearchOnboardRunnable on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;
import java.util.List;

import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.PlaceParser;
import org.cyvaro.avigenie.places.FavoritePlace;
import org.cyvaro.avigenie.places.GeoPoint;

final class MapSearchOnboardThread extends Thread {
	
	private final PlaceParser query;
	
	private final ArrayList results;
	
	final MapSearchActivity activity;
	
	@Override
	public final void run() {
		activity.searchMode = SearchMode.ONBOARD;
		activity.attributions = null;
		activity.geocoder.initialize(activity.lastKey);
		List locations = activity.geocoder.findAddresses(activity.searchCenter(), query);
		activity.geocoder.release();
		MapSearchActivity.applyDisplayNames(locations);
		// Results of a query with a house number become favourite places.
		if (query.houseNumber.length() > 0) {
			for (int i = 0; i < locations.size(); i++) {
				// Each result is cast to GeoPoint and replaced in place, with its name passed
				// twice to the FavoritePlace constructor.
				GeoPoint point = (GeoPoint)locations.get(i);
				locations.set(i, new FavoritePlace(point.getName(), point.getName(),
						point.toLocation()));
			}
		}
		GeoUtils.updateDistances(activity.searchCenter(), locations);
		GeoUtils.sortItems(locations);
		results.addAll(locations);
		activity.runOnUiThread(new MapSearchOnboardRunnable(this, results));
	}

	MapSearchOnboardThread(MapSearchActivity activity, PlaceParser query, ArrayList results) {
		super();
		this.activity = activity;
		this.query = query;
		this.results = results;
	}
}
