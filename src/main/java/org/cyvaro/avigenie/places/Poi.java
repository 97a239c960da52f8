package org.cyvaro.avigenie.places;

import android.location.Location;

import org.cyvaro.avigenie.geo2.GeoUtils;

/** Class for holding data on a point of interest. */
public final class Poi implements Place {
//--------------------------------------------------------------------
// Member variables
//--------------------------------------------------------------------
    /** ID, Latitude, and Longitude. */
	private long id;
    private double latitude;
    private double longitude;
    /** Category code for POI. */
    private int category;
    /** Name, note, URL, and subtitle */
    private String name;
    private String note;
    private String url;
    private String subtitle;
    /** Distance in meters of poi to position. */
    private float distance;
    /** Bearing angle in degrees clockwise from north of poi to position. */
    private float bearing;
 
    
//--------------------------------------------------------------------
// Construction, initialization, and tear down
//--------------------------------------------------------------------
    /**
     * Construct POI object from parameters.
     * @param id Id of POI.
     * @param name Name or POI.
     * @param lat Latitude of POI.
     * @param lon Longitude of POI.
     * @param category Category code.
     */
    public Poi(long id, String name, String subtitle, double lat, double lon, int category, String url) {
    	this.id = id;
        this.name = name;
        latitude = lat;
        longitude = lon;
        this.category = category;
        distance = 0;
        bearing  = 0;
        this.subtitle = subtitle;
        this.url = url;
    }

    /**
     * Construct POI object from parameters.
     * @param name Name or POI.
     * @param lat Latitude of POI.
     * @param lon Longitude of POI.
     * @param category Category code.
     */
    public Poi(String name, double lat, double lon, int category) {
        this.name = name;
        latitude = lat;
        longitude = lon;
        this.category = category;
        distance = 0;
        bearing  = 0;
    }

    /**
     * Sets category 1 and id 0, so such a Poi has no stored id.
     */
    public Poi(String name, String subtitle, double lat, double lon, String note, float distance, float bearing, String url) {
    	id = 0;
        this.name = name;
        latitude = lat;
        longitude = lon;
        // Category 1 is the general "Place" entry of the PlaceCategory code map.
        category = 1;
        this.note = note;
        this.distance = distance;
        this.bearing  = bearing;
        this.subtitle = subtitle;
        this.url = url;
    }

    /**
     * Construct a copy of an existing POI object.
     * @param poi Previously constructed POI object.
     */
    public Poi(Poi poi) {
        id = poi.id;
        latitude = poi.latitude;
        longitude = poi.longitude;
        name = poi.name;
        distance = poi.distance;
        bearing = poi.bearing;
        category = poi.category;
        subtitle = poi.subtitle;
        url = poi.url;
        note = poi.note;
    }
//--------------------------------------------------------------------
// Various public methods
//--------------------------------------------------------------------
    /**
     * Return the latitude of this POI.
     * @return Latitude of this POI.
     */
    @Override
    public final double getLatitude() {
        return latitude;
    }
    
	@Override
	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Return the longitude of this POI.
	 * @return Longitude of this POI.
	 */
    @Override
    public final double getLongitude() {
        return longitude;
    }

	@Override
	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Return full textual description of POI.
	 */
    public final String toString() {
        // get the category name for this poi
    	PlaceCategory pc = (PlaceCategory) PlaceCategory.getCodeMap().get(category);
    	// An unknown category code is shown as its number, as in getDescription.
    	String categoryName = (pc != null) ? pc.getName() : String.valueOf(category);

        // return string containing descriptive text
        return name + ", " + categoryName;
    }

    /**
     * Get the location of this POI.
     * @return Location of POI.
     */
	public final Location toLocation() {
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

    /** Return descriptive text: category, distance, bearing and
     * subtitle, if any. */
	@Override
	public final String getDescription() {
        // get the category for this poi
		PlaceCategory pc = (PlaceCategory)(PlaceCategory.getCodeMap().get(category));
        String poiText = "";
        // An unknown category code is shown as its number, for example "-1, ".
        if (pc != null) {
            poiText += pc.getName() + ", ";
        }
        else {
            poiText += String.format("%d, ", category);
        }
        String distanceText = GeoUtils.formatDistance(distance);
        String bearingText = GeoUtils.compassPoint(bearing);

        // append distance to string
        poiText += distanceText;
        poiText += " " + bearingText;

        // append location specific data to poiText, if any...
        if (subtitle != null) {
        	poiText += ", " + subtitle;
        }

        // return string containing descriptive text
        return poiText;
     }

	@Override
	public final PlaceType getType() {
		return PlaceType.POI;
	}

    /**
     * Return this POI's category code.
     * @return POI category code.
     */
    public final int getCategory() {
        return category;
    }
    
    /**
     * Return the bearing to this POI, with respect to north
     * @return digital compass bearing to POI.
     */
    public final float getBearing() {
        return bearing;
    }

    /**
     * Set the bearing angle of this POI.
     * @param bearing Bearing angle in degrees.
     */
	public final void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/**
	 * Return the distance to this POI, in meters
	 * @return POI's distance in meters from current user's position
	 */
    @Override
    public final float getDistance() {
        return distance;
    }

    /**
     * Set the distance to this POI.
     * @param distance Distance in meters to POI from user's current location.
     */
    public final void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Return name of POI.
     * @return POI name.
     */
    @Override
    public final String getName() {
        return name;
    }
    
    /**
     * Set name of POI.
     * @param name POI name.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public final String getSubtitle() {
        return subtitle;
    }
    
    public final void setSubtitle(String subtitle) {
    	this.subtitle = subtitle;
    }

	@Override
	public final long getId() {
		return id;
	}

    public final String getUrl() {
        return url;
    }
    
    /**
     * Only way to remove the URL; there is no setter for a new one.
     */
    public final void clearUrl() {
    	url = null;
    }

    /**
     * Return note associated with POI, if any.
     * @return note text associated with POI. 
     */
    public final  String getNote() {
        return note;
    }
//--------------------------------------------------------------------
}
