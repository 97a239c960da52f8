package org.cyvaro.avigenie.places;

import android.location.Location;

/**
 * Represents a point along the route the user is currently on and must travel
 * when navigating.
 * 
 */
public final class RoutePoint implements Place{

	/**
	 * The latitude of the point.
	 */
	private double latitude;

	/**
	 * The longitude of the point.
	 */
	private double longitude;
	
	/**
	 * The id of the place.
	 */
	private long timestamp;

	/**
	 * Create a new route point.
	 * 
	 * @param latitude
	 *            the latitude of the point.
	 * @param longitude
	 *            the longitude of the point.
	 */
	public RoutePoint(double latitude, double longitude) {

		// timestamp is never set by this constructor, so getId returns 0 for every route point.
		this.latitude = latitude;
		this.longitude = longitude;

	}

	/**
	 * Get the type of place.
	 * 
	 * @return PlaceType.ROUTEPOINT
	 */
	@Override
	public final PlaceType getType() {

		return PlaceType.ROUTEPOINT;

	}

	/**
	 * Get the latitude of the place.
	 * 
	 * @return the latitude of the place.
	 */
	@Override
	public final double getLatitude() {

		return this.latitude;

	}

	/**
     * Update the latitude of the place.
     * 
     */
	@Override
	public final void setLatitude(double latitude) {

		this.latitude = latitude;

	}

	/**
	 * Get the longitude of the place.
	 * 
	 * @return the longitude of the place.
	 */
	@Override
	public final double getLongitude() {

		return this.longitude;

	}

	/**
     * Update the longitude of the place.
     * 
     */
	@Override
	public final void setLongitude(double longitude) {

		this.longitude = longitude;

	}

	/**
	 * Get the name of the place or point.
	 * 
	 * @return the latitude and longitude of the route point as a String.
	 */
	@Override
	public final String getName() {

		// Name is built from the coordinates, e.g. 45.5, -73.6 gives "45.5, -73.6", and so changes
		// whenever a setter moves the point.
		return this.latitude + ", " + this.longitude;

	}

	/**
	 * Get the description of the place.
	 * 
	 * @return the same text as getName().
	 */
	@Override
	public final String getDescription() {

		return this.getName();

	}

	/**
	 * Get the id of the route point.
	 * 
	 * @return the id of the route point.
	 */
	@Override
	public final long getId() {

		return this.timestamp;

	}

	/**
	 * A route point carries no distance of its own and always reports 0.
	 */
	@Override
	public final float getDistance() {

		return 0;

	}

	public final Location toLocation() {
		
		// Empty provider string; only latitude and longitude are filled, other Location fields
		// keep their defaults.
		Location location = new Location("");
		location.setLatitude(this.latitude);
		location.setLongitude(this.longitude);
		
		return location;
		
	}

}
