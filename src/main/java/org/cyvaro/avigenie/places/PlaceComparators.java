/*
 * Holds one shared DistanceComparator, which sorts places nearest first.
 */
package org.cyvaro.avigenie.places;

import java.util.Comparator;

public final class PlaceComparators {
	public static final Comparator comparator = new DistanceComparator();
}
