/*
 * Holds one step of a computed route: a position, an instruction type string, a distance, a
 * duration, and street and road names. The constructors split each name on '^', keep the first
 * part as the main name and hold all parts in segment arrays. getDescription turns the step into a
 * sentence, picking a template by the type's prefix and passing names through the FileUtils
 * road-name lookup. The copy constructor clones the segment arrays, so a copy and its source do
 * not share them.
 */
package org.cyvaro.avigenie.places;

import android.location.Location;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.geo2.GeoUtils;

public final class Waypoint implements Place{

	/**
	 * Stays 0 when the constructor without an id is used.
	 */
	private long id;
	private String type;
	private double latitude;
	private double longitude;
	private String street;
	/**
	 * Boxed; getDistance and getDescription unbox it, so a null distance throws
	 * NullPointerException there.
	 */
	private Float distance;	
	/**
	 * Seconds, as the hour and minute split in getDescription shows; it is read only for the
	 * TOTALDISTTIME type.
	 */
	private Double duration;
	
	private String roadName;
	
	/**
	 * Null unless a non-empty name was given to parseNames.
	 */
	private String[] streetSegments = null;
	private String[] roadSegments = null;
	
	/**
	 * Latitude and longitude are unboxed at once, so passing null for either throws
	 * NullPointerException.
	 */
	public Waypoint(Double latitude, Double longitude, String street,
			String road, String type, Float distance, Double duration) {
		
		this.latitude = latitude.doubleValue();
		this.longitude = longitude.doubleValue();		
		this.type = type;
		this.duration = duration;
		this.distance = distance;	
		
		this.parseNames(street, road);
		
	}
	
	public Waypoint(long id, Double latitude, Double longitude, String street,
			String road, String type, Float distance, Double duration) {
		
		this.id = id;
		this.latitude = latitude.doubleValue();
		this.longitude = longitude.doubleValue();		
		this.type = type;
		this.duration = duration;
		this.distance = distance;		
		
		this.parseNames(street, road);
		
	}

	/**
	 * Strings are shared, but the segment arrays are copied, so changing the elements of one
	 * Waypoint's arrays does not touch the other's.
	 */
	public Waypoint(Waypoint waypoint) {
		
		this.id = waypoint.id;
		this.latitude = waypoint.latitude;
		this.longitude = waypoint.longitude;
		this.street = waypoint.street;
		this.roadName = waypoint.roadName;
		
		if(waypoint.streetSegments != null){
			this.streetSegments = new String[waypoint.streetSegments.length];
			System.arraycopy(waypoint.streetSegments, 0, this.streetSegments, 0, waypoint.streetSegments.length);
		}
		
		if(waypoint.roadSegments != null){
			this.roadSegments = new String[waypoint.roadSegments.length];
			System.arraycopy(waypoint.roadSegments, 0, this.roadSegments, 0, waypoint.roadSegments.length);
		}
		
		this.type = waypoint.type;
		this.distance = waypoint.distance;
		this.duration = waypoint.duration;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getDescription() {
		
		String description = "";
		
		// type must be non-null; the checks run in order, so a type matching an earlier prefix
		// never reaches a later branch.
		if(this.type.equals("TOTALDISTTIME")){
		
			StringBuilder builder = new StringBuilder(80);
			builder.append("Total trip distance: ");
			
			builder.append(GeoUtils.formatDistance(this.distance
					.floatValue())).append(". ");
			
			/*
			 * duration is in seconds; split it into whole hours and minutes.
			 */
			int hours = (int) (this.duration / 3600.0);
			// For example, 5430 seconds gives 1 hour and 90 minus 60 minutes, so the text reads 1
			// hour, 30 minutes.
			int minutes = (int) (this.duration / 60.0) - (hours * 60);
			
			builder.append("Total trip time: ");
			
			// Hours are left out when zero, but minutes always print, so a duration under 60
			// seconds reads 0 minutes.
			if (hours > 0) {
				builder.append(hours).append(' ');
				if (hours == 1)
					builder.append("hour, ");
				else
					builder.append("hours, ");
			}
			
			builder.append(minutes).append(' ');
			if (minutes == 1)
				builder.append("minute.");
			else 
				builder.append("minutes.");
			
			description = description + builder.toString();
			
		} else if (this.type.startsWith("Arrive")) {
			
			description = description + "Destination on " + formatRoadName(this.street)
				+ " will be in " + GeoUtils.formatDistance(this.distance.floatValue());
			
			// A _left or _right suffix on the type names the side; any other ending adds nothing.
			if(this.type.endsWith("_left"))
				description = description + " on the left";
			else if(this.type.endsWith("_right"))
				description = description + " on the right";
			
		} else if(this.type.startsWith("Proceed")) {
			
			// Only this branch maps the type itself through the instruction table, and it does not
			// mention distance.
			description = description + FileUtils.lookup(FileUtils.getInstructionTable(), this.type) + " on " + formatRoadName(this.street);
						
		} else if(this.type.startsWith("Continue on")) {
			
			String temp = this.type;
						
			// Drops a single trailing period, then passes the whole remaining type text through
			// the road-name lookup.
			if(temp.endsWith("."))
				temp = temp.substring(0, temp.length()-1);
			
			description = description + "In " + GeoUtils.formatDistance(this.distance.floatValue())
				+ " " + formatRoadName(temp);
			
		} else {
			
			// Any other type is inserted as is, and the sentence uses roadName rather than street.
			description = description + "In " + GeoUtils.formatDistance(this.distance.floatValue())
				+ " " + this.type + " on " + formatRoadName(this.roadName);
			
		}
		
		
		return description;
	}

	@Override
	public float getDistance() {
		return this.distance;
	}

	@Override
	public double getLatitude() {
		return this.latitude;
	}
	
	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		return this.longitude;
	}
	
	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getInstructionType() {
		return this.type;
	}

	@Override
	public String getName() {
		return this.roadName;
	}

	public String getStreet() {
		return this.street;
	}
	
	public String getRoadName() {
		return this.roadName;
	}

	@Override
	public PlaceType getType() {
		return PlaceType.WAYPOINT;
	}

	public void setDistance(Float distance) {
		this.distance = distance;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public Location toLocation() {
		
		Location location = new Location("");
		location.setLatitude(this.latitude);
		location.setLongitude(this.longitude);
		
		return location;
		
	}
	
	private static String formatRoadName(String roadName) {
		
		return FileUtils.lookup(FileUtils.getRoadNameTable(), FileUtils.toKey(roadName));
		
	}

	/**
	 * For example, street "Main St^B12" sets street to Main St and streetSegments to both parts; a
	 * null or empty input leaves both fields null.
	 */
	private void parseNames(String street, String road) {
		
		if(street != null && street.length() > 0){
			
			this.streetSegments = street.split("\\^");
			this.street = streetSegments[0];
		}
		
		if(road != null && road.length() > 0){
			
			this.roadSegments = road.split("\\^");
			this.roadName = roadSegments[0];
		}
			
	}

	/**
	 * Returns the internal array itself, or null when no street was given.
	 */
	public String[] getStreetSegments() {
		return this.streetSegments;
	}

}
