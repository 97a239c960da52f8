/*
 * Pairs the sorted places from PlacesApi.searchNearby with the attribution texts of the same
 * reply.
 */
package org.cyvaro.avigenie.geo;

import java.util.ArrayList;

import org.cyvaro.avigenie.places.Poi;

public final class PlaceSearchResult {
	
	public ArrayList<Poi> results;
	public ArrayList<String> attributions;

}
