/*
 * Kinds of Place returned by getType, and PlaceListAdapter branches on WAYPOINT.
 */
package org.cyvaro.avigenie.places;

public enum PlaceType {
	DUMMY,
	WAYPOINT,
	FAVORITE,
	POI,
	ROUTEPOINT,
	GEOPOINT,
	EMPTY
}
