package org.cyvaro.avigenie.navigation;

import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.places.GeoPoint;

/**
 * Extends the basic net point definition with named point specific
 * properties.
 */
public final class NamedPoint extends GeoPoint {

	private boolean primaryNamed;
	private boolean secondaryNamed;
	final LocationTracker controller;

	public NamedPoint(LocationTracker controller, GeoPoint point) {

		// The id is fixed at -1 rather than taken from the source point.
		super(-1L, point.name, point.latitude, point.longitude, point.distance, point.bearing);

		this.controller = controller;
		/* GeoPoint fields. */
		this.bearing = point.bearing;
		this.category = point.category;
		/* NamedPoint fields. */
		this.primaryNamed = false;
		this.secondaryNamed = false;
	}

	/**
	 * Determines which boundary bearings exist for this point.
	 */
	public final void resolveNames() {

		// Index 0 is checked for the primary flag and index 1 for the secondary flag.
		Float[] secondaryBearings = GeoUtils.getBoundaryBearings(this, this.bearing);
		this.primaryNamed = (secondaryBearings[0] != null)? true: false;
		this.secondaryNamed = (secondaryBearings[1] != null)? true: false;
	}

	/**
	 * Returns primaryNamed flag.
	 */
	public final boolean hasPrimaryName() {
		return this.primaryNamed;
	}

	/**
	 * Returns secondaryNamed flag.
	 */
	public final boolean hasSecondaryName() {
		return this.secondaryNamed;
	}

	/**
	 * True if exactly one flag is set here and both flags differ from the other point.
	 */
	public final boolean isOppositeOf(NamedPoint test) {
		
		boolean hasMainName = this.primaryNamed;
		boolean hasSecondaryName = this.secondaryNamed;
		// For example, this point (true, false) against the other point (false, true) gives true;
		// (true, false) against (false, false) gives false.
		boolean isDefinite = ((hasMainName == true) || (hasSecondaryName == true))? true: false;
		if ((isDefinite == false) || (hasMainName == hasSecondaryName)) {
			return false;
		}
		hasMainName = test.primaryNamed;
		hasSecondaryName = test.secondaryNamed;
		if ((this.primaryNamed == hasMainName) || (this.secondaryNamed == hasSecondaryName)) {
			return false;
		} else {
			return true;
		}
	}

}
