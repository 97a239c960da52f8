package org.cyvaro.avigenie.places;

import java.util.Comparator;

/**
 * Orders places by getDistance, ascending.
 */
final class DistanceComparator implements Comparator {
    /** Return > 0 if first POI is farther from position than second one, 0
     * if equal, or < 0 if first is closer to position.
     * @param obj1 First object to compare.
     * @param obj2 Second object to compare.
     * @return Result of distance comparison.
     */
    public final int compare(Object obj1, Object obj2) {
    	float f1 = ((Place)obj1).getDistance();
    	float f2 = ((Place)obj2).getDistance();
    	// Compares by hand rather than subtracting, so fractional differences below 1 still order
    	// correctly; NaN compares equal to everything.
    	return (f1 > f2) ? 1 : (f1 < f2) ? -1 : 0;
    }
}
