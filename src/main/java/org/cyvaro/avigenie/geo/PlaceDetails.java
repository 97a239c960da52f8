/*
 * Holder for one place's details, filled field by field by PlacesApi.getDetails; fields the reply
 * does not set keep their default values.
 */
package org.cyvaro.avigenie.geo;

public final class PlaceDetails {
	
	public String name;
	public String vicinity;
	public String types[];
	public String phoneNumber;
	public String address;
	public double latitude;
	public double longitude;
	public float rating;
	public String website;
	public String reference;
	public String placeId;
	
}
