package org.cyvaro.avigenie.stubs;

import org.cyvaro.avigenie.errors.ParseException;
import org.cyvaro.avigenie.ngapi.ReverseGeocode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native reverse geocoder of the map engine (ReverseGeocode's natives in the
 * ngapi library, which can't be had), answering from the street grid of {@link StreetGrid}.
 */
@Implements(value = ReverseGeocode.class, isInAndroidSdk = false)
public class ShadowReverseGeocode {

	@RealObject
	ReverseGeocode real;

	private boolean open;

	@Implementation
	public void init(String dataPath) {
		open = true;
	}

	@Implementation
	public void dealloc() {
		open = false;
	}

	/**
	 * The address of the road nearest to (lat, lon): country^state^^county^city^street^house^zip,
	 * the house number from the unsnapped point so that it tells the side. latlon gets the point
	 * snapped to that road, longitude first.
	 */
	@Implementation
	public String rgc(double lon, double lat, double[] latlon) throws ParseException {
		if (!open) {
			real.handleError("init", "reverse geocoder not opened");
			return null;
		}
		double[] p = StreetGrid.nearest(lat, lon).snap(lat, lon);
		latlon[0] = p[1];
		latlon[1] = p[0];
		return StreetGrid.address(lat, lon);
	}
}
