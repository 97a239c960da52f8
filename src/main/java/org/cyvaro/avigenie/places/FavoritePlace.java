package org.cyvaro.avigenie.places;

import android.location.Location;

import org.cyvaro.avigenie.geo2.GeoUtils;

/**
 * A saved favorite with a stored id, note and elevation; distance and bearing are set by the
 * caller before display.
 */
public final class FavoritePlace implements Place {
	double latitude;
	double longitude;
	private String name;
	private String note;
	private float distance;
	private float bearing;
	long id;
	float elevation;
	
	public FavoritePlace(long id, String name, String note, double latitude, double longitude, float elevation) {
		this.name = name;
		this.distance = 0;
		this.bearing = 0;
		this.note = note;
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
	}
	
	/**
	 * This constructor leaves id and elevation at 0, so a place built from a Location has no
	 * stored id yet.
	 */
	public FavoritePlace(String name, String note, Location loc) {
		this.name = name;
		this.note = note;
		
		this.latitude = loc.getLatitude();
		this.longitude = loc.getLongitude();
	}

	/** Return the latitude of this place. */
	@Override
	public final double getLatitude() {
		return latitude;
	}

	/** Set the latitude of this place. */
	@Override
	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/** Return the longitude of this place. */
	@Override
	public final double getLongitude() {
		return longitude;
	}

	/** Set the longitude of this place. */
	@Override
	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public final PlaceType getType() { return PlaceType.FAVORITE; }
	@Override
	public final long getId() { return id; }

	/**
	 * @return Location of poi
	 */
	public final Location toLocation() {
		// The provider name is empty because this Location only carries coordinates for distance
		// math.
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
        // Produces "distance bearing   note", for example the formatted distance, one space, the
        // compass point, three spaces, then the note.
        StringBuilder poiText = new StringBuilder();
        String distanceText = GeoUtils.formatDistance(distance);
        String bearingText = GeoUtils.compassPoint(bearing);

        // append distance to string
        poiText.append(distanceText).append(" ").append(bearingText).append("   ");

        // append note to string
        poiText.append(note);

        return poiText.toString();
     }

    @Override
    public final float getDistance() {return distance;}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	public final void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public final String getNote() {
		return note;
	}
	public final float getElevation() {
		return elevation;
	}
}
