package org.cyvaro.avigenie.navigation;

/*
 * Carries the result of a reverse geocoding operation from the
 * worker thread to the tracker's handler.
 */
final class GeocodeResult {

	final LocationTracker controller;
	public String address;
	public double[] coordinates;
	boolean isPartial;
	boolean isComplete;

/* GeocodeResult
 * @param address The compiled address.
 * @param coordinates The coordinate array filled in by the geocoder. */
	public GeocodeResult(LocationTracker controller, String address, double[] coordinates, boolean isPartial, boolean isComplete) {

		this.controller = controller;
		this.address = address;
		this.coordinates = coordinates;
		this.isPartial = isPartial;
		this.isComplete = isComplete;
	}

}
