/*
 * A Place of type DUMMY that holds only a name and a description; its id, coordinates and distance
 * are always zero, and both coordinate setters discard their argument.
 */
package org.cyvaro.avigenie.places;

public final class DummyPlace implements Place {
	String name;
	String description;

	public DummyPlace(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	@Override
	public final long getId() { return 0; }
	@Override
	public final PlaceType getType() { return PlaceType.DUMMY; }
	@Override
	public final double getLatitude() { return 0; }
	@Override
	public final double getLongitude() { return 0; }
	@Override
	public final void setLatitude(double lat) { }
	@Override
	public final void setLongitude(double lon) { }
	@Override
	public final String getName() { return name; }
	@Override
	public final String getDescription() { return description; }
	/**
	 * A distance of zero sorts it ahead of any place with a positive distance under
	 * DistanceComparator.
	 */
	@Override
	public final float getDistance() { return 0; }
}
