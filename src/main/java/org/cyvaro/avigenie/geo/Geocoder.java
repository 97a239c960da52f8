package org.cyvaro.avigenie.geo;

import org.cyvaro.avigenie.errors.DataException;

/**
 * Geocoder interface
 */
public interface Geocoder {
	
	// PUBLIC
	/**
	 * reverse geocode lon, lat, return address as
	 * country^state^^county^city^road^house number^postcode,
	 * write refined coordinates to geoPoint as {lon, lat}
	 */
	public String reverseGeocode(
			double lon, 
			double lat, 
			double[] geoPoint) throws DataException;

}
