/*
 * A named coordinate that implements Place as type GEOPOINT, with public fields that callers may
 * read or write directly besides the accessors. Distance and bearing are stored as given and never
 * computed here. getDescription turns them into text made of a formatted distance followed by a
 * compass point.
 */
package org.cyvaro.avigenie.places;

import android.location.Location;

import org.cyvaro.avigenie.geo2.GeoUtils;

public class GeoPoint implements Place {
	public double latitude;
	public double longitude;
	private long id;
	public String name;
	public int category;
	public float distance;
	public float bearing;
	
	/**
	 * This constructor takes no id, so getId returns the default 0, and distance and bearing start
	 * at zero until they are assigned through the public fields.
	 */
	public GeoPoint(String name, double latitude, double longitude) {
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.distance = 0;
		this.bearing = 0;
	}

	public GeoPoint(long id, String name, double latitude, double longitude, float distance, float bearing) {
		this.id = id;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.distance = distance;
		this.bearing = bearing;
	}

	@Override
	public final long getId() { return id; }
	@Override
	public final PlaceType getType() { return PlaceType.GEOPOINT; }
	@Override
	public final double getLatitude() { return latitude; }
	@Override
	public final double getLongitude() { return longitude; }
	@Override
	public final void setLatitude(double latitude) { this.latitude = latitude; }
	@Override
	public final void setLongitude(double longitude) { this.longitude = longitude; }
	@Override
	public final float getDistance() { return distance; }
	/**
	 * Only the name is returned, so a plain ArrayAdapter row that uses toString shows the name
	 * alone.
	 */
	public String toString() { return name; }

	/**
	 * @return Location of GeoPoint
	 */
	public final Location toLocation() {
		// Only latitude and longitude are set, and the provider name is empty.
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	/** Here is where you get the operative name for this point
	 * of interest. */
	@Override
	public final String getName() {
        return name;
    }

    @Override
    public final String getDescription() {
        StringBuilder poiText = new StringBuilder();
        // Unlike Poi, no category or subtitle is added, so the text is just the distance, a space
        // and the compass point of the bearing.
        String distanceText = GeoUtils.formatDistance(distance);
        String bearingText = GeoUtils.compassPoint(bearing);

        // append distance to string
        poiText.append(distanceText).append(" ").append(bearingText);

        return poiText.toString();
    }



}
