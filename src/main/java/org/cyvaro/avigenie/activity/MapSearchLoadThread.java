/*
 * Runs a place search on a worker thread. With the network setting on, it calls the places API,
 * searching nearby for an empty keyword or by keyword within searchRadius, and falls back to the
 * onboard POI finder on failure. With the setting off, it uses the onboard finder only. It records
 * searchMode and attributions on the activity, fills the shared results list and posts
 * MapSearchResultsRunnable, which reads that mode. The finder is initialised and released only
 * when map data exists.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;
import java.util.Iterator;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.errors.DataException;
import org.cyvaro.avigenie.geo.PlaceSearchResult;
import org.cyvaro.avigenie.places.DummyPlace;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.Poi;

final class MapSearchLoadThread extends Thread {
	final MapSearchActivity activity;
	private final String keyword;
	private final int radius;
	private final boolean appendAddress;
	private final ArrayList results;

	@Override
	public final void run() {
		boolean hasOfflineMaps = this.activity.app.hasMapData();
		if (hasOfflineMaps) {
			this.activity.poiFinder.init(this.activity.lastKey);
		}
		boolean addRadiusOptions = false;
		PlaceSearchResult searchResult = null;
		ArrayList items = new ArrayList();
		if (this.activity.app.getBooleanPref(this.activity.getString(R.string.settings_key_network))) {
			try {
				if (this.keyword.length() == 0) {
					this.activity.searchMode = SearchMode.PLACES;
					searchResult = this.activity.placesApi.searchNearby(this.activity,
							this.activity.searchCenter(), this.activity.app.getDistanceValue(), this.activity.searchDelayMs);
					// A nearby search uses the app's distance value, while a keyword search below
					// converts searchRadius with distanceAt.
					items = searchResult.results;
				} else {
					this.activity.searchMode = SearchMode.PLACESKW;
					searchResult = this.activity.placesApi.searchNearby(this.activity,
							this.keyword, this.activity.searchCenter(),
							this.activity.app.distanceAt(this.activity.searchRadius), this.activity.searchDelayMs);
					items = searchResult.results;
				}
			} catch (DataException e) {
				items = null;
			}
			// items is null here after a DataException or when the API returned null results.
			if (items == null) {
				// online search failed, fall back to the onboard maps
				this.activity.searchMode = SearchMode.ONBOARD;
				this.activity.attributions = null;
				if (hasOfflineMaps) {
					items = this.activity.poiFinder.findPois(
							this.activity.searchCenter(), this.activity.categoryIds, 100,
							this.keyword, this.radius);
				} else {
					items = new ArrayList();
				}
			} else {
				addRadiusOptions = true;
				this.activity.attributions = searchResult.attributions;
			}
		} else {
			this.activity.searchMode = SearchMode.ONBOARD;
			this.activity.attributions = null;
			// With no network and no maps, items stays the empty list created above.
			if (hasOfflineMaps) {
				items = this.activity.poiFinder.findPois(
						this.activity.searchCenter(), this.activity.categoryIds, 100,
						this.keyword, this.radius);
			}
		}
		if (!this.appendAddress) {
			this.results.addAll(items);
		} else {
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				// Each item is cast to Poi, so this path needs every result to be a Poi.
				Poi poi = (Poi)iterator.next();
				String subtitle = poi.getSubtitle();
				if ((subtitle != null) && (subtitle.length() > 0)) {
					// For example, name Cafe with subtitle Main St becomes Cafe, Main St; a null
					// or empty subtitle is left as it is.
					poi.setSubtitle(poi.getName() + ", " + subtitle);
				}
				this.results.add(poi);
			}
		}
		// The two radius rows are added only after a successful online search, and after the
		// address step, so they are never prefixed.
		if (addRadiusOptions) {
			this.results.add(new DummyPlace(this.activity.getString(R.string.increase_search_radius), ""));
			this.results.add(new DummyPlace(this.activity.getString(R.string.decrease_search_radius), ""));
		}
		this.activity.runOnUiThread(new MapSearchResultsRunnable(this, this.results));
		if (hasOfflineMaps) {
			this.activity.poiFinder.dealloc();
		}
	}

	MapSearchLoadThread(MapSearchActivity activity, String keyword, int radius, boolean appendAddress,
			ArrayList results) {
		super();
		this.activity = activity;
		this.keyword = keyword;
		this.radius = radius;
		this.appendAddress = appendAddress;
		this.results = results;
	}
}
