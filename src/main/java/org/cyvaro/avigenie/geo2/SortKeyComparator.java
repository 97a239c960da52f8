/*
 * Orders places by ascending distance for sorting. Equal distances return zero, so a stable sort
 * keeps their existing order.
 */
package org.cyvaro.avigenie.geo2;

import java.util.Comparator;

import org.cyvaro.avigenie.places.Place;

final class SortKeyComparator implements Comparator {
	
	/**
	 * Compares places by their distance, nearest first
	 */
	@Override
	public final int compare(Object obj1, Object obj2) {
		// Casts without checks, so the list must contain only Place objects.
		Place place1 = (Place) obj1;
		Place place2 = (Place) obj2;

		int result = 0;

		if (place1.getDistance() < place2.getDistance())
			result = -1;
		else if (place1.getDistance() > place2.getDistance())
			result = +1;

		return result;
	}	
}
