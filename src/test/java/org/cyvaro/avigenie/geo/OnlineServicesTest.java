/*
 * Robolectric tests for the jobs that reach online services. They cover place search, nearby place
 * announcements, publishing a favourite to Google Places and removing it, reverse geocoding of the
 * current address, country search from the map, and what happens when connections fail. Every test
 * calls launch, which starts StubServer, sets preferences and initialises speech before
 * Start.launch. Network work runs off the main thread, so tests poll with until. until sleeps and
 * idles the main looper until a condition holds, for at most about ten seconds. unplug replaces
 * the JVM's default ProxySelector, and the @After puts back the one captured when the class
 * loaded.
 */
package org.cyvaro.avigenie.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.TestMaps;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.ToneGenerator;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.stubs.Start;
import org.cyvaro.avigenie.stubs.StubServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The jobs that reach Google Places, Google/MapQuest reverse geocoding and Nominatim (the stand-ins in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {

	/**
	 * Captured once at class load, before any test can replace it.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();
	private AVIGenieApplication app;

	@After
	public void reconnect() {
		ProxySelector.setDefault(DIRECT);
	}

	@Test
	public void mapSearchListsPlacesInRadiusAndOpensTheirSiteAndPhone() throws Exception {
		ListActivity search = open(launch(false, "0"), R.id.map_search);
		until(() -> "Places within 175 yards".equals(search.getTitle())); // set with the whole list
		assertEquals(View.VISIBLE, search.findViewById(R.id.powered_by_google).getVisibility());
		// The radius rows are list entries too and close the list.
		assertEquals("[Maple Street Pharmacy, Corner Coffee House, Oak Avenue Bus Stop transit stop, Maple Street Diner, "
				+ "Riverside Branch Library, Increase search radius, Decrease search radius]", names(search).toString());
		ListActivity credits = open(search, R.id.attributions);
		assertEquals("Sample listings from the local stand-in's place list", credits.getListAdapter().getItem(0));

		((EditText) search.findViewById(R.id.mapsearch_edittext_search)).setText("bank");
		search.findViewById(R.id.search_button).performClick();
		until(() -> search.getTitle().toString().endsWith("30 miles"));
		assertEquals("First Community Bank", names(search).get(0));
		// The Website action opens a VIEW intent, and Call opens a DIAL intent with a tel: URI.
		choose(search, 0, "Website");
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://bank.example/", web.getAction() + " " + web.getDataString());
		choose(search, 0, "Call");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel: (502) 555-0107", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void radiusRowsAndDpadStepTheSearchAndTheEndSoundsTheLimit() throws Exception {
		ListActivity search = open(launch(false, "0"), R.id.map_search);
		// The title alone is not enough: the rows must also have arrived before they are counted.
		until(() -> "Places within 175 yards".equals(search.getTitle()) && search.getListAdapter().getCount() > 1);
		int near = search.getListAdapter().getCount();
		// The second-to-last row steps the radius up to 300 yards, and the last row steps it back
		// down.
		search.getListView().performItemClick(null, near - 2, near - 2); // Increase search radius
		until(() -> "Places within 300 yards".equals(search.getTitle()) && search.getListAdapter().getCount() >= near);
		int far = search.getListAdapter().getCount();
		search.getListView().performItemClick(null, far - 1, far - 1); // Decrease search radius
		until(() -> "Places within 175 yards".equals(search.getTitle()) && search.getListAdapter().getCount() == near);
		// D-pad right and left repeat the same steps and must bring back the same row counts.
		search.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		until(() -> "Places within 300 yards".equals(search.getTitle()) && search.getListAdapter().getCount() == far);
		search.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		until(() -> "Places within 175 yards".equals(search.getTitle()) && search.getListAdapter().getCount() == near);

		List<byte[]> tones = new java.util.ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.add(data));
		((EditText) search.findViewById(R.id.mapsearch_edittext_search)).setText("bank"); // a keyword search starts at the top
		search.findViewById(R.id.search_button).performClick();
		until(() -> search.getTitle().toString().endsWith("30 miles") && search.getListAdapter().getCount() > 1);
		ListAdapter shown = search.getListAdapter();
		// Right at the top radius is refused. There is exactly one 1200 Hz beep, and the adapter
		// object stays the same, so no new search replaced the list.
		search.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// The pause gives the beep's audio time to be written before it is counted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tones.size());
		assertEquals(ShortBuffer.wrap(ToneGenerator.generateSquareWave(1200f, 0.1f, -12f)),
				ByteBuffer.wrap(tones.get(0)).order(ByteOrder.nativeOrder()).asShortBuffer());
		assertSame(shown, search.getListAdapter());
	}

	@Test
	public void nearbyScreenAnnouncesTheNearestPlaceFromPlaces() throws Exception {
		launch(false, "0");
		// With no maps and provider "0", the address speaks as Unknown, followed by the nearest
		// place.
		until(() -> spoken().equals(Arrays.asList("Unknown", "near Maple Street Pharmacy")));
		walkTo(38.2550, -85.7160);
		until(() -> spoken().contains("near Green Leaf Grocery"));
	}

	@Test
	public void favouriteIsPublishedToPlacesAndRemoved() throws Exception {
		ListActivity favourites = open(launch(false, "0"), R.id.favorites);
		shadowOf(favourites).clickMenuItem(R.id.enter_favorite);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText("River Bench");
		((EditText) prompt.findViewById(R.id.generic_prompt_edit_2)).setText("38.2570, -85.7150");
		prompt.findViewById(R.id.ok_button).performClick();
		choose(favourites, 0, "Publish to Google Places");
		// Publishing asks for a place type.
		choose(ShadowAlertDialog.getLatestAlertDialog(), "cafe");
		until(() -> message("Success"));
		Poi published = (Poi) favourites.getListAdapter().getItem(0);
		assertEquals("River Bench", published.getName());
		// The details fetched back through PlacesApi confirm that the type was stored.
		assertEquals("cafe", new PlacesApi().getDetails(published.getUrl()).types[0]);

		choose(favourites, 0, "Remove from Google Places");
		until(() -> message("Request sent"));
		choose(favourites, 0, "Remove from Google Places"); // the place is gone: the service refuses
		until(() -> message("Failed"));
	}

	@Test
	public void currentAddressComesFromGoogleThenMapQuest() throws Exception {
		launch(true, "1");
		until(() -> spoken().contains("United States Kentucky Jefferson County Louisville Maple Street"));
		// commit() makes the provider change visible at once, so the next fix's address comes from
		// provider "2".
		app.getPreferences().edit().putString(app.getString(R.string.settings_key_rg_provider), "2").commit();
		walkTo(38.2639, -85.7209);
		until(() -> spoken().contains("Hospital Drive"));
	}

	@Test
	public void countrySearchFromTheMapOpensOneChoosesAmongSeveralAndReportsNone() throws Exception {
		Activity map = open(launch(true, "0"), R.id.mapview);
		// An empty query is rejected before any lookup, so the message is checked without polling.
		Activity search = countrySearch(map, "");
		assertTrue(message(app.getString(R.string.err_country_search_invalid_input)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		country("atlantis");
		until(() -> message(app.getString(R.string.er_no_countries)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		country("nig");
		// "nig" matches two countries, offered as a list dialog. Choosing one starts MapActivity
		// at its position and finishes the search screen.
		until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		choose(ShadowAlertDialog.getLatestAlertDialog(), "Nigeria");
		assertEquals(9.6000359, target().getLatitude(), 1e-6);
		assertTrue(search.isFinishing());
		// A query with a single match opens the map directly with no list.
		Activity again = countrySearch(map, "japan");
		until(() -> again.isFinishing());
		assertEquals(139.2394179, target().getLongitude(), 1e-6);
	}

	@Test
	public void placesUnreachableGivesNoWebAddressThenTheOnboardSearch() throws Exception {
		ListActivity search = open(launch(false, "0"), R.id.map_search);
		until(() -> "Places within 175 yards".equals(search.getTitle()));
		// With a null label the action dialog is only opened, so the network can be cut before an
		// action is chosen.
		AlertDialog actions = choose(search, 0, null);
		unplug();
		choose(actions, "Website");
		assertTrue(message("Web address unavailable"));
		search.findViewById(R.id.search_button).performClick();
		// With the network cut, searching falls back to the onboard search. The attribution is
		// hidden, and with no maps the only row is the no-maps entry.
		until(() -> search.getTitle().equals(app.getString(R.string.mapsearch_list_title_onboard)));
		assertEquals(View.INVISIBLE, search.findViewById(R.id.powered_by_google).getVisibility());
		assertEquals("[" + app.getString(R.string.mapsearch_no_maps) + "]", names(search).toString());
	}

	@Test
	public void servicesUnreachableGiveTheMapsAddressThenAfterThreeFailuresTheMapsPlaces() throws Exception {
		unplug();
		launch(true, "1");
		until(() -> !spoken().isEmpty());
		// With every connection failing, the only speech is the address built from the installed
		// maps.
		assertEquals("[Usa Gohu Dotali County Fanasono Birch St 29 yards south]", spoken().toString());
		// Three fixes 0.0002° apart going north, each followed by a pause and an idle. After them,
		// the nearest place is announced from the maps.
		for (double lat : new double[] {38.2550, 38.2552, 38.2554}) {
			walkTo(lat, -85.7160);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		until(() -> spoken().contains("near Health Club"));
	}

	/** Starts the app as a user finds it: disclaimer accepted, network on, the address provider set, maps if asked. */
	private Activity launch(boolean maps, String addressProvider) throws Exception {
		StubServer.start();
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		// The disclaimer is set as already accepted, so the launch goes past it.
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), true);
		app.getPreferences().edit().putString(app.getString(R.string.settings_key_rg_provider), addressProvider).commit();
		if (maps) {
			TestMaps.install(app);
		}
		// Completes speech initialisation on the newest TextToSpeech through its own listener,
		// before the launch, so later announcements are recorded.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return Start.launch(app);
	}

	/** The screen a menu item opens. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Activity from, int menuItem) throws Exception {
		shadowOf(from).clickMenuItem(menuItem);
		// Consumes the started intent and casts the followed activity to the caller's type without
		// a check.
		return (T) Start.follow(app, shadowOf(app).getNextStartedActivity());
	}

	/** A GPS fix at that point, a few seconds on. */
	private void walkTo(double lat, double lon) {
		// idleFor advances the clock by five seconds and runs whatever falls due. The fix built
		// next is therefore later than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** Every connection made through the JVM's proxy selector (HttpURLConnection) now fails to connect. */
	private static void unplug() {
		// connectFailed does nothing, so every request keeps getting the same proxy.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** Taps a list row, waits for its action dialog and picks the action of that label (none if null). */
	private static AlertDialog choose(ListActivity screen, int row, String label) throws Exception {
		// The dialog showing before the tap is kept so a new one can be told apart by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.getListView().performItemClick(null, row, row);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		if (label != null)
			choose(actions, label);
		return actions;
	}

	private static void choose(AlertDialog dialog, String label) {
		ListView items = dialog.getListView();
		// Clicks the first item whose text equals the label and idles. If none matches, it throws
		// AssertionError.
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError(label + " not offered");
	}

	private static List<String> names(ListActivity screen) {
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			names.add(((Place) screen.getListAdapter().getItem(i)).getName());
		return names;
	}

	private static boolean message(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so it never equals real text.
		return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** Key c on the map opens the country search; the text goes in its field and is searched. */
	private Activity countrySearch(Activity map, String text) throws Exception {
		// Key-down for C with zero down and event times.
		map.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0));
		Activity search = Start.follow(app, shadowOf(app).getNextStartedActivity());
		country(text);
		return search;
	}

	private static void country(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		// The idle lets the form dialog show, so the latest dialog is the search form.
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.country_search_edit)).setText(text);
		form.findViewById(R.id.country_search_search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Location target() {
		Intent opened = shadowOf(app).getNextStartedActivity();
		// Consumes the next started intent, which must be MapActivity, and reads its go-to
		// location as a SuperLoc.
		assertEquals("org.cyvaro.avigenie.activity.MapActivity", opened.getComponent().getClassName());
		return (SuperLoc) opened.getParcelableExtra(app.getString(R.string.key_iac_goto_location));
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Runs the main looper until the condition holds (the app's worker threads and the stand-in answer meanwhile). */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds. The final assertion fails the test if
		// the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
