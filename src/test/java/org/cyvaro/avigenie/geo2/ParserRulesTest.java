/*
 * Robolectric tests of coordinate and place parsing, of describing a place relative to a heading,
 * and of the app's distance setting. Robolectric supplies the Android Location and Uri these calls
 * need. Each test builds its own objects, so no state passes between tests.
 */
package org.cyvaro.avigenie.geo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.Uri;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.ValueHolder;
import org.cyvaro.avigenie.places.Poi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

	@Test
	public void latLonReadsDegreeMinutesThenDecimals() {
		// Degrees plus minutes over 60 give the expected values: 38 + 15.374/60 = 38.25623, and
		// west makes 85 + 42.860/60 = 85.71433 negative.
		Location l = LatLonParser.parse("n 38 15.374 w 85 42.860");
		assertEquals(38.25623, l.getLatitude(), 1e-5);
		assertEquals(-85.71433, l.getLongitude(), 1e-5);
		l = LatLonParser.parse("38.5, -85.7");
		assertEquals(-85.7, l.getLongitude(), 1e-9);
		// A latitude of 95 lies outside the range of -90 to 90, and the test expects null rather
		// than a location.
		assertNull(LatLonParser.parse("95.0, 10"));
	}

	@Test
	public void placeParserReadsMapLinksAndText() {
		PlaceParser p = new PlaceParser();
		// The daddr value carries a label, house number, street, city, state and postcode, with
		// the coordinates after the @ sign. All of them are read in one call.
		assertTrue(p.parseUri(Uri.parse("http://maps.example/?daddr=Home,+12B+Elm+Street,+Louisville,+KY,+40202+@38.25,-85.71")));
		assertEquals("12B", p.houseNumber);
		assertEquals("Louisville", p.city);
		assertEquals(-85.71, p.location.getLongitude(), 1e-9);
		assertTrue(p.parseText("7 main st, Louisville"));
		assertEquals("7", p.houseNumber);
		// The text was parsed as "main st", so the upper-case result here comes from normalize.
		p.normalize();
		assertEquals("MAIN ST", p.street);
		// A geo link with coordinates 0,0 and only a free-text query is expected to be rejected.
		assertFalse(p.parseUri(Uri.parse("geo:0,0?q=nowhere")));
	}

	@Test
	public void placesAreDescribedRelativeToTheWalker() {
		Location at = new Location("gps"), place = new Location("gps");
		at.setLatitude(38.25);
		at.setLongitude(-85.71);
		at.setBearing(300);
		place.setLatitude(38.24); // about 190 degrees from the walker heading 300
		place.setLongitude(-85.712);
		// The bearing to the place is about 189 and the heading is 300, so the place lies about
		// 111 degrees to the left of the heading. The test expects that to be called "behind".
		assertEquals("behind", GeoUtils.relativeDirection(at, place));
		assertEquals("Well, -1", new Poi("Well", 38.25, -85.71, -1).toString()); // a local landmark has no category
	}

	@Test
	public void radiusStepsStopAtTheLimits() {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		ValueHolder v = app.newMaxDistanceSetting();
		// Stepping up from the largest setting returns false and leaves the value at 18. The next
		// steps show the same at the low end, where the value stays at 0.
		assertFalse(app.stepDistance(true, v));
		assertEquals(18, v.getValue());
		app.resetDistance(false, v);
		assertFalse(app.stepDistance(false, v));
		assertEquals(0, v.getValue());
		ValueHolder mile = app.newDistanceSetting(11);
		// Setting 11 is expected to mean 1609 metres, one statute mile, and to be spoken as "1
		// mile".
		assertEquals(1609, app.distanceAt(mile));
		assertEquals("1 mile", app.formatDistance(mile));
	}
}
