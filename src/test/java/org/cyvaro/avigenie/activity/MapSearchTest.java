/*
 * Robolectric tests of the map search screen, run offline. Each test reaches the screen through
 * the map screen's search menu item. It then sets search text and presses a button, and reads the
 * results from the screen's items list and adapter rows, or from whichever alert dialog appeared
 * last. The helpers share MapScreenTest's application, intent queue and looper draining. After
 * every action they call idle, so that posted work has finished before any assertion reads the
 * screen. open must run first in each test, because search, choose and message act on the screen
 * or dialog it leads to.
 */
package org.cyvaro.avigenie.activity;

import static org.cyvaro.avigenie.activity.MapScreenTest.app;
import static org.cyvaro.avigenie.activity.MapScreenTest.idle;
import static org.cyvaro.avigenie.activity.MapScreenTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.dialog.PoiTypeDialog;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6-8: map search from the map screen, offline, on the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	/**
	 * Clicks the map's search menu item, then follows the intent that click queued, which must
	 * start a MapSearchActivity or the cast fails. The idle at the end lets the first nearby list
	 * load before callers read items.
	 */
	static MapSearchActivity open() throws Exception {
		MapActivity map = MapScreenTest.openMap();
		shadowOf(map).clickMenuItem(R.id.map_search);
		MapSearchActivity search = (MapSearchActivity) Start.follow(app, next());
		idle();
		return search;
	}

	/**
	 * Builds row i's view afresh (no recycled view) with the list as parent, then reads its bottom
	 * text, for example "Specialty Food Store, 51 yards south".
	 */
	static String row(AbstractLandmarksActivity screen, int i) {
		return ((TextView) screen.adapter.getView(i, null, screen.getListView()).findViewById(R.id.bottomtext))
				.getText().toString();
	}

	/**
	 * Every item must be a Place or the cast throws. Each name gets a trailing semicolon, so one
	 * street result reads "75210 Birch St;" and an empty list gives "".
	 */
	static String names(AbstractLandmarksActivity screen) {
		StringBuilder sb = new StringBuilder();
		for (Object p : screen.items)
			sb.append(((Place) p).getName()).append(';');
		return sb.toString();
	}

	/**
	 * The text goes in before the click, because the button handler reads the edit field. idle
	 * returns only once the results or an alert are in place.
	 */
	static void search(MapSearchActivity s, String text, int button) throws Exception {
		s.searchEditText.setText(text);
		s.findViewById(button).performClick();
		idle();
	}

	/**
	 * Always the most recently shown alert dialog, so choose and message act on whatever dialog
	 * the last action opened.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks by position, not by label. The idle lets a follow-up dialog or list update appear
	 * before the next lookup.
	 */
	static void choose(int item) throws Exception {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void nearbyPlacesAroundTheCurrentPlaceWithDistances() throws Exception {
		MapSearchActivity s = open();
		assertEquals(s.getString(R.string.mapsearch_list_title_onboard), s.getTitle());
		// Before any search the list holds 100 places, and row 0 (51 yards) is nearer than row 1
		// (72 yards).
		assertEquals(100, s.items.size());
		assertEquals("Specialty Food Store, 51 yards south", row(s, 0));
		assertEquals("Sporting and Instructional Camp, 72 yards north", row(s, 1));
	}

	@Test
	public void keywordAndVoiceSearchesFindNamedPlaces() throws Exception {
		MapSearchActivity s = open();
		search(s, "pharmacy", R.id.search_button);
		// The pattern demands exactly 100 items, each named Pharmacy. The first argument prints
		// the actual names if it fails.
		assertTrue(names(s), names(s).matches("(Pharmacy;){100}"));
		s.findViewById(R.id.clear_text_button).performClick();
		assertEquals("", s.searchEditText.getText().toString());
		s.findViewById(R.id.voice_search_button).performClick();
		// The voice button starts speech recognition for a result. The reply carries two
		// candidates, and only the first, "bank", becomes the search text and is searched at once.
		Intent asked = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(s).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("bank", "tank"))));
		idle();
		assertEquals("bank", s.searchEditText.getText().toString());
		assertTrue(names(s), names(s).matches("(Bank;){100}"));
	}

	@Test
	public void streetAndCitySearches() throws Exception {
		MapSearchActivity s = open();
		// A street search yields exactly one item, named as typed.
		search(s, "75210 Birch St", R.id.search_streets_button);
		assertEquals("75210 Birch St;", names(s));
		search(s, "Dunasono, us", R.id.city_search_button);
		// A city search lists candidates with region and distance. Picking one opens the city
		// action dialog, and its first action pins the city and relists places within 100 m of it.
		assertEquals("Dunasono, Gohu, 1.8 miles north west", dialog().getListView().getItemAtPosition(0));
		choose(0);
		assertEquals(s.getString(R.string.dlg_title_city_action), shadowOf(dialog()).getTitle());
		choose(0);
		// around the city: 38.275, -85.775
		assertEquals(38.275, s.pinnedLocation.getLatitude(), 1e-9);
		assertTrue(((Place) s.items.get(0)).getDistance() < 100);
		// The same city with the second action starts MapActivity instead, passing the city under
		// the goto extra.
		search(s, "Dunasono, us", R.id.city_search_button);
		choose(0);
		choose(1);
		Intent go = next();
		assertEquals(MapActivity.class.getName(), go.getComponent().getClassName());
		SuperLoc city = go.getParcelableExtra(s.getString(R.string.key_iac_goto_location));
		assertEquals(-85.775, city.getLongitude(), 1e-9);
	}

	@Test
	public void theCategoryFilterKeepsTheChosenKinds() throws Exception {
		MapSearchActivity s = open();
		shadowOf(s).clickMenuItem(R.id.mapsearch_categories);
		PoiTypeDialog types = (PoiTypeDialog) ShadowDialog.getLatestDialog();
		// The neutral button leaves no kind checked. Accepting then yields one placeholder row
		// named by mapsearch_no_categories rather than an empty list.
		types.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(s.getString(R.string.mapsearch_no_categories), ((Place) s.items.get(0)).getName());
		// still none checked: check "Bank and ATM"
		shadowOf(s).clickMenuItem(R.id.mapsearch_categories);
		((android.widget.ListView) types.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(100, s.items.size());
		for (Object p : s.items)
			assertTrue(Arrays.asList(6000, 3578, 9544, 9542, 9543).contains(((org.cyvaro.avigenie.places.Poi) p).getCategory()));
	}

	@Test
	public void badInputGivesItsAlert() throws Exception {
		MapSearchActivity s = open();
		// Empty street text gives an alert. An unmatched street instead gives a single placeholder
		// row. A city without a region after a comma, and an unknown city, each give their own
		// alert message.
		search(s, "", R.id.search_streets_button);
		assertEquals(s.getString(R.string.err_street_search_invalid_input), message());
		search(s, "Nowhere Road", R.id.search_streets_button);
		assertEquals(s.getString(R.string.mapsearch_no_results), ((Place) s.items.get(0)).getName());
		search(s, "Dunasono", R.id.city_search_button);
		assertEquals(s.getString(R.string.err_geocode_invalid_input), message());
		search(s, "Springfield, US", R.id.city_search_button);
		assertEquals(s.getString(R.string.error_geocode_no_cities), message());
		// With activity checking on, Robolectric's startActivity throws when no activity matches,
		// so the voice button finds no recognizer and shows the err_no_voice_rec alert.
		shadowOf(app).checkActivities(true);
		s.findViewById(R.id.voice_search_button).performClick();
		assertEquals(s.getString(R.string.err_no_voice_rec), message());
	}

	@Test
	public void aResultsActionsDoWhatTheySay() throws Exception {
		MapSearchActivity s = open();
		Place first = (Place) s.items.get(0);
		// The three arrays run in parallel by action position. Index 0 saves a favourite and
		// starts nothing, so it has no extra key and no screen. The extra keys are literal
		// strings.
		String[] wanted = { "Save as favorite", "Directions", "Guide me there", "Go to this place", "Watch this place" };
		String[] extra = { null, "key_iac_destination_location", "key_iac_destination_location",
				"key_iac_goto_location", "key_iac_target_location" };
		Class<?>[] screens = { null, DirectionsActivity.class, NearbyActivity.class, MapActivity.class,
				NearbyActivity.class };
		for (int i = 0; i < wanted.length; i++) {
			// Clicking row 0 reopens the action dialog on each pass, since the previous choice
			// closed it.
			shadowOf(s.getListView()).performItemClick(0);
			idle();
			assertEquals(wanted[i], dialog().getListView().getItemAtPosition(i));
			choose(i);
			if (i == 0) {
				// The favourite action stores exactly one landmark, read back through a fresh
				// database adapter that is closed again.
				LandmarksDbAdapter db = new LandmarksDbAdapter(app).open();
				assertEquals(1, db.countLandmarks());
				db.close();
				continue;
			}
			Intent intent = next();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			SuperLoc at = intent.getParcelableExtra(extra[i]);
			// Each launched screen gets a SuperLoc at the first result's latitude, tagged with its
			// name.
			assertEquals(first.getLatitude(), at.getLatitude(), 1e-9);
			assertEquals(first.getName(), at.getTag());
		}
	}
}
