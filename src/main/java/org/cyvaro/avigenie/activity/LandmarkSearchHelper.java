/*
 * Holds a search text and its place details, next to the landmarks helper passed in at
 * construction.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.geo.PlaceDetails;

final class LandmarkSearchHelper {
	final AbstractLandmarksActivityHelper helper;
	public String text;
	public PlaceDetails details;

	LandmarkSearchHelper(AbstractLandmarksActivityHelper helper) {
		this.helper = helper;
	}
}
