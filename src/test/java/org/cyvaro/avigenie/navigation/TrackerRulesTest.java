/*
 * Plain JUnit tests, with no Android runtime, of CoordinateFormatter's spoken latitude changes and
 * of GeoUtils.isSignificantChange. `delta` formats the new value as a latitude at the chosen
 * precision. It then asks for the part that differs from the old value.
 */
package org.cyvaro.avigenie.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cyvaro.avigenie.geo2.CoordinateFormatter;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.junit.Test;

/** The rules the latitude/longitude and watch rows of the Nearby screen rest on. */
public class TrackerRulesTest {

	/**
	 * Precision is set only on the new formatter, because formatDelta is called on it with the old
	 * one as the reference.
	 */
	static String delta(double from, double to, boolean minutes, int places) {
		CoordinateFormatter last = new CoordinateFormatter(from), next = new CoordinateFormatter(to);
		last.setAxis(true);
		next.setAxis(true);
		next.setPrecision(minutes, places);
		return next.formatDelta(last);
	}

	@Test
	public void coordinateReportSpeaksOnlyTheCoarsestChangedPartAtTheChosenPrecision() {
		CoordinateFormatter south = new CoordinateFormatter(-33.5);
		south.setAxis(true);
		// A value of -33.5 gives the S hemisphere with 0.5 × 60 = 30 minutes, written to three
		// decimals.
		assertEquals("S 33 30.000", south.format());
		// 0.257017 × 60 = 15.42102 minutes. Because the degree changes from 38 to 39, the degrees,
		// minutes and four decimals are all spoken. With minutes off and no decimals, only the
		// degrees are spoken.
		assertEquals("N 39 15 .4210", delta(38.257, 39.257017, true, 4));
		assertEquals("N 39 ", delta(38.257, 39.257017, false, 0));
		// 0.27 × 60 = 16.2 minutes against the old 15.42, so the minute changed and is spoken
		// together with the fraction.
		assertEquals("N 16 .20", delta(38.257, 38.27, true, 2));
		// Only the fraction differs, .420 against .421. At one decimal (.4) or at whole degrees
		// nothing differs, so the result is empty.
		assertEquals("N .421", delta(38.257, 38.257017, true, 3));
		assertEquals("", delta(38.257, 38.257017, true, 1));
		assertEquals("", delta(38.257, 38.257017, false, 0));
		CoordinateFormatter edge = new CoordinateFormatter(38 + 15.99997 / 60); // the fraction never rounds up to a minute
		assertEquals("N 38 15.999", edge.format());
		// From 38.25, which is 15.0000 minutes, the minute stays 15, so only the truncated
		// fraction .9999 is spoken.
		assertEquals("N .9999", delta(38.25, 38 + 15.99997 / 60, true, 4));
	}

	@Test
	public void distanceChangeMustGrowWithTheDistanceToBeSpoken() {
		// The pairs differ by 5, 21, 20, 150, 170 and 700, and the expected results show the
		// difference needed to count rising as the values grow.
		assertTrue(GeoUtils.isSignificantChange(5, 0));
		assertFalse(GeoUtils.isSignificantChange(9, 30));
		assertTrue(GeoUtils.isSignificantChange(40, 20));
		assertFalse(GeoUtils.isSignificantChange(300, 150));
		assertTrue(GeoUtils.isSignificantChange(300, 130));
		assertFalse(GeoUtils.isSignificantChange(5000, 4300));
	}
}
