/*
 * Robolectric tests that drive the directions and favourites screens through list taps, menu items
 * and dialogs, reading results from row text and from the latest alert. Shared helpers come from
 * MapScreenTest and MapSearchTest, and idle runs pending work before each check. The static
 * helpers here open directions to a point, open favourites from the map screen, enter a favourite
 * and pick a favourite's option; the tests chain them.
 */
package org.cyvaro.avigenie.activity;

import static org.cyvaro.avigenie.activity.MapScreenTest.LAT;
import static org.cyvaro.avigenie.activity.MapScreenTest.LON;
import static org.cyvaro.avigenie.activity.MapScreenTest.app;
import static org.cyvaro.avigenie.activity.MapScreenTest.idle;
import static org.cyvaro.avigenie.activity.MapScreenTest.next;
import static org.cyvaro.avigenie.activity.MapSearchTest.choose;
import static org.cyvaro.avigenie.activity.MapSearchTest.dialog;
import static org.cyvaro.avigenie.activity.MapSearchTest.message;
import static org.cyvaro.avigenie.activity.MapSearchTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9-10: directions and favourites, offline, on the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsFavoritesTest {

	/**
	 * Builds the row view at position i from the screen's adapter and reads its top text, so a
	 * check sees exactly what the row shows.
	 */
	static String title(AbstractLandmarksActivity screen, int i) {
		return ((TextView) screen.adapter.getView(i, null, screen.getListView()).findViewById(R.id.toptext))
				.getText().toString();
	}

	static DirectionsActivity directionsTo(double lat, double lon) throws Exception {
		SuperLoc to = new SuperLoc("", "there");
		to.setLatitude(lat);
		to.setLongitude(lon);
		DirectionsActivity d = (DirectionsActivity) Start.follow(app,
				new Intent(app, DirectionsActivity.class).putExtra("key_iac_destination_location", to));
		idle();
		return d;
	}

	@Test
	public void directionsFromHereToASearchResult() throws Exception {
		MapSearchActivity search = MapSearchTest.open();
		// Row 5 of the search results, then choice 1 of its menu, leads to the intent that opens
		// the directions screen.
		shadowOf(search.getListView()).performItemClick(5);
		idle();
		choose(1);
		DirectionsActivity d = (DirectionsActivity) Start.follow(app, next());
		idle();
		// Row 0 is the trip summary and the later rows are the steps; the legs of 61 and 143 yards
		// add up to the 204-yard total.
		assertEquals("Total trip distance: 204 yards. Total trip time: 0 minutes.", title(d, 0));
		assertEquals("Proceed on PIERCE AVE", title(d, 1));
		assertEquals("In 61 yards Turn left on WALNUT ST", title(d, 2));
		assertEquals("Destination on WALNUT ST will be in 143 yards on the right", title(d, 3));
		// After reversing, the two streets swap places and the last row now has the 61-yard leg;
		// the turn row is checked only after refresh.
		shadowOf(d).clickMenuItem(R.id.reverse);
		idle();
		assertEquals("Proceed on WALNUT ST", title(d, 1));
		assertEquals("Destination on PIERCE AVE will be in 61 yards on the right", title(d, 3));
		shadowOf(d).clickMenuItem(R.id.refresh);
		idle();
		assertEquals("In 143 yards Turn right on PIERCE AVE", title(d, 2));
		shadowOf(d).clickMenuItem(R.id.route_settings);
		assertEquals(RouteSettingsActivity.class.getName(), next().getComponent().getClassName());
		// Row 2 is the turn step; choice 0 on it gives a NearbyActivity intent that holds the
		// corner's location.
		shadowOf(d.getListView()).performItemClick(2);
		idle();
		choose(0);
		Intent go = next();
		assertEquals(NearbyActivity.class.getName(), go.getComponent().getClassName());
		Location corner = go.getParcelableExtra(d.getString(R.string.key_iac_goto_location));
		assertEquals(38.257, corner.getLatitude(), 1e-9);
		assertEquals(-85.751, corner.getLongitude(), 1e-9);
	}

	@Test
	public void routeErrorsShowTheirAlert() throws Exception {
		MapScreenTest.start();
		DirectionsActivity d = directionsTo(LAT, LON);
		// A destination at LAT, LON gives the NO_ROUTE_FOUND alert, and the list shows only the
		// no-results row.
		assertEquals("NO_ROUTE_FOUND", message());
		assertEquals(d.getString(R.string.directions_no_results), title(d, 0));
		// In pedestrian mode, a destination half a degree of latitude north (about 55 km) is
		// refused as too long. Dismissing that alert finishes the screen.
		app.setBooleanPref(d.getString(R.string.settings_key_pedestrian_mode), true);
		d = directionsTo(LAT + 0.5, LON);
		assertEquals(d.getString(R.string.err_route_too_long_pedestrian), message());
		dialog().dismiss();
		idle();
		assertTrue(d.isFinishing());
	}

	static FavoritesActivity favorites() throws Exception {
		// Opens the map screen, picks favourites from its options menu, and follows the intent
		// that this produces.
		MapScreenTest.start().onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		FavoritesActivity f = (FavoritesActivity) Start.follow(app, next());
		idle();
		return f;
	}

	/**
	 * Fills the name and latitude/longitude fields of the enter prompt and presses OK. The prompt
	 * is returned so a test can check whether it stayed open.
	 */
	static Dialog enter(FavoritesActivity f, String name, String latLon) throws Exception {
		shadowOf(f).clickMenuItem(R.id.enter_favorite);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText(name);
		((EditText) prompt.findViewById(R.id.generic_prompt_edit_2)).setText(latLon);
		prompt.findViewById(R.id.ok_button).performClick();
		idle();
		return prompt;
	}

	/** Taps a favourite and picks an option (Directions 0, Guide 1, Go to 2, Watch 3, Rename 4, Move 5, Delete 6). */
	static void option(FavoritesActivity f, int row, int option) throws Exception {
		shadowOf(f.getListView()).performItemClick(row);
		idle();
		choose(option);
	}

	@Test
	public void favoritesAreEnteredListedByDistanceAndEdited() throws Exception {
		FavoritesActivity f = favorites();
		assertEquals(f.getString(R.string.favorite_no_results), title(f, 0));
		// Home at 38.26 lists before Far at 38.3 even though it was entered second, because the
		// list is ordered by distance.
		enter(f, "Far", "38.3, -85.75");
		enter(f, "Home", "38.26, -85.75");
		assertEquals("Home;Far;", names(f));
		assertEquals("0.3 miles north", MapSearchTest.row(f, 0).trim());
		// Option 4 renames: the prompt starts with the current name, and pressing OK updates the
		// list without an idle.
		option(f, 0, 4);
		Dialog rename = ShadowDialog.getLatestDialog();
		assertEquals("Home", ((EditText) rename.findViewById(R.id.generic_prompt_edit)).getText().toString());
		((EditText) rename.findViewById(R.id.generic_prompt_edit)).setText("House");
		rename.findViewById(R.id.ok_button).performClick();
		assertEquals("House;Far;", names(f));
		// Moving Far and confirming puts it at LAT, the current position, so it becomes the
		// nearest and heads the list.
		option(f, 1, 5);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Far;House;", names(f));
		assertEquals(LAT, ((Place) f.items.get(0)).getLatitude(), 1e-9);
		// Deleting row 0 twice empties the list, which then shows the no-results row.
		option(f, 0, 6);
		option(f, 0, 6);
		assertEquals(f.getString(R.string.favorite_no_results), title(f, 0));
	}

	@Test
	public void aFavoritesActionsAndItsStorage() throws Exception {
		FavoritesActivity f = favorites();
		enter(f, "Home", "38.26, -85.75");
		// Options 0 to 3 each start a screen carrying the favourite under its own extra key. The
		// two arrays pair each option with its expected screen and key.
		String[] extra = { "key_iac_destination_location", "key_iac_destination_location", "key_iac_goto_location",
				"key_iac_target_location" };
		Class<?>[] screens = { DirectionsActivity.class, NearbyActivity.class, NearbyActivity.class, NearbyActivity.class };
		for (int i = 0; i < 4; i++) {
			option(f, 0, i);
			Intent intent = next();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals("Home", ((SuperLoc) intent.getParcelableExtra(extra[i])).getTag());
		}
		// Save and restore both report through an alert. Deleting the favourite in between shows
		// that restore brings it back from the file.
		shadowOf(f).clickMenuItem(R.id.save_favorites);
		assertTrue(message(), message().startsWith("favorites saved in file"));
		option(f, 0, 6);
		shadowOf(f).clickMenuItem(R.id.restore_favorites);
		assertTrue(message(), message().startsWith("favorites restored from file"));
		assertEquals("Home;", names(f));
	}

	@Test
	public void favoritesOfAnOldVersionMakeWayForANewList() throws Exception {
		// A version-3 landmarks database with its own table layout exists before the screen opens;
		// entering a favourite must still work afterwards.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("landmarks", 0, null);
		old.execSQL("CREATE TABLE landmarks (_id INTEGER PRIMARY KEY, type TEXT, lat REAL, lon REAL, name TEXT)");
		old.setVersion(3);
		old.close();
		FavoritesActivity f = favorites();
		enter(f, "Home", "38.26, -85.75");
		assertEquals("Home;", names(f));
	}

	@Test
	public void aBadCoordinateGivesItsErrorAndANamelessFavoriteIsNamedByIt() throws Exception {
		FavoritesActivity f = favorites();
		// A coordinate that does not parse gives the invalid message, keeps the prompt open and
		// adds nothing. After that, an empty name is replaced by text that contains 38, taken from
		// the coordinates.
		Dialog prompt = enter(f, "Bad", "north");
		assertEquals(f.getString(R.string.er_invalid_lat_lon), message());
		assertTrue(prompt.isShowing());
		assertEquals(f.getString(R.string.favorite_no_results), title(f, 0));
		prompt.findViewById(R.id.cancel_button).performClick();
		enter(f, "", "38.26, -85.75");
		assertEquals(1, f.items.size());
		assertTrue(names(f), names(f).contains("38"));
	}
}
