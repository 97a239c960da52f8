/*
 * A Place of type EMPTY with a public name and settable coordinates that start at 0,0; its id is
 * fixed at -1, its description is empty and its distance is zero.
 */
package org.cyvaro.avigenie.places;

public final class EmptyPlace implements Place {
	public String name;
	public double latitude;
	public double longitude;
	
	public EmptyPlace(String name) {
		this.name = name;
		this.longitude = 0;
		this.latitude = 0;
	}

	@Override
	public final long getId() { return -1; }
	@Override
	public final PlaceType getType() { return PlaceType.EMPTY; }
	@Override
	public final double getLatitude() { return latitude; }
	@Override
	public final void setLatitude(double latitude) { this.latitude = latitude; }
	@Override
	public final double getLongitude() { return longitude; }
	@Override
	public final void setLongitude(double longitude) { this.longitude = longitude; }
	@Override
	public final String getName() { return name; }
	/**
	 * This returns an empty string, not null, so PlaceListAdapter can show it as the subtitle with
	 * no check.
	 */
	@Override
	public final String getDescription() { return ""; }
	@Override
	public final float getDistance() { return 0; }
}
