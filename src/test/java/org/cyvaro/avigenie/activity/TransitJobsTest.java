/*
 * Robolectric tests for the transit jobs opened from the Nearby screen. They fetch the city list
 * and a city's database through TransitDownloadService from StubServer. Then they walk the screens
 * from transit systems to stops, routes at a stop, a trip's stops and a stop's schedule. The
 * @Before fixes the clock, points the app's SD card path at a directory holding a map_version
 * file, and launches Nearby. Helpers build on one another in order: fix, openTransit, download and
 * notice lead to systems(), then stops(), then trip(). Loaders and update checks run on their own
 * threads, so settle joins them before idling the main looper.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.ToneGenerator;
import org.cyvaro.avigenie.service.TransitDownloadService;
import org.cyvaro.avigenie.stubs.Start;
import org.cyvaro.avigenie.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The transit jobs from the Nearby screen (key t) near the sample city of stubs/data/transit. */
@RunWith(RobolectricTestRunner.class)
// the schedule reads System.currentTimeMillis(): instrumented, it reads the test's clock as the rest of the app does
@Config(instrumentedPackages = "org.cyvaro.avigenie.activity.TransitSchedules")
public class TransitJobsTest {

	AVIGenieApplication app;
	NearbyActivity nearby;
	File transit;
	/**
	 * Raw PCM buffers written to any AudioTrack, in order. Tests compare them with tone() to tell
	 * which beep sounded.
	 */
	final List<byte[]> tones = new ArrayList<byte[]>();

	/** Maps in the app's files dir, disclaimer accepted, at noon on a Wednesday (the sample's buses run 05:00-23:40). */
	@Before
	public void start() throws Exception {
		StubServer.start();
		// A fixed clock makes the expected next-bus times and weekdays stable. Tests that need
		// another hour reset it before they build their screens.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, Calendar.JUNE, 4, 12, 0).getTimeInMillis());
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		File dir = app.getExternalFilesDir(null);
		// The map_version file and the SD card path are set before onCreate runs, so the app's
		// startup work sees this directory as its data location.
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.setSdCardPath(dir.getAbsolutePath());
		app.onCreate();
		app.acceptDisclaimer();
		nearby = (NearbyActivity) Start.launch(app);
		// The transit directory the app downloads into, used to check files after each download.
		transit = new File(app.getTransitPath());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.add(data));
	}

	/** A GPS fix at the place, once the Nearby screen has it. */
	void fix(double lat, double lon) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		SystemClock.sleep(1000); // fixes come a second apart at least
		// Elapsed realtime is read after the sleep, so it matches the advanced clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Polls up to 500 times at 20 ms, about 10 s, until Nearby holds a location within 1 m of
		// the fix. Nothing is asserted on timeout, so a later step fails instead.
		for (int i = 0; i < 500 && nearby.getCurrentLocation().distanceTo(fix) > 1; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the transit screens' loaders and the update checks finish, then their updates run. */
	void settle() throws Exception {
		// Joins every live thread whose class simple name starts with Transit or equals
		// UpdateChecker, waiting up to 20 s for each. Threads started after this scan are not
		// waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().matches("Transit.*|UpdateChecker"))
				t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the app started last, once loaded. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next() throws Exception {
		// getNextStartedActivity consumes the intent. The activity named by its component is then
		// built with that same intent and taken through setup() before settle.
		Intent intent = shadowOf(app).getNextStartedActivity();
		T screen = (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		return screen;
	}

	/** Key t on the Nearby screen. */
	TransitSelectActivity openTransit() throws Exception {
		// Only the key-down event is sent.
		nearby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
		return next();
	}

	void click(ListActivity screen, int position) throws Exception {
		shadowOf(screen.getListView()).performItemClick(position);
		settle();
	}

	/** Runs the downloads the app asked for as Android would (onHandleIntent of each recorded intent); returns their files. */
	List<String> download() throws Exception {
		// Settling first makes sure the requested downloads have been recorded as started
		// services.
		settle();
		List<String> names = new ArrayList<String>();
		// Drains every started service. Only TransitDownloadService intents are run, and any other
		// recorded intent is dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(TransitDownloadService.class.getName())) {
				names.add(i.getStringExtra("filename"));
				// onHandleIntent is called reflectively on this thread, so each download has
				// finished before the loop moves on.
				ReflectionHelpers.callInstanceMethod(Robolectric.buildService(TransitDownloadService.class, i).create().get(),
						"onHandleIntent", ClassParameter.from(Intent.class, i));
			}
		return names;
	}

	/** The notice on screen, then its OK button. */
	String notice() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, which dismisses the dialog. The idle then runs the
		// click's effects, such as finishing the screen.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The text a row shows. */
	String row(ListActivity screen, int position) {
		// The row view is built fresh, with no view to reuse. Text1 and, when present, text2 are
		// joined by a space and trimmed.
		View view = screen.getListAdapter().getView(position, null, screen.getListView());
		TextView second = view.findViewById(android.R.id.text2);
		return (((TextView) view.findViewById(android.R.id.text1)).getText() + (second == null ? "" : " " + second.getText())).trim();
	}

	/** The transit systems near a fix by the sample city, with the city list fetched. */
	TransitSelectActivity systems() throws Exception {
		// A fix by the sample city. The first openTransit asks for the city list; after it
		// downloads and its notice is dismissed, a second openTransit lists the systems.
		fix(38.2561, -85.7143);
		openTransit();
		download();
		notice();
		return openTransit();
	}

	/** The stops near the fix, with the city fetched. */
	TransitStopsActivity stops() throws Exception {
		// Picking the first system asks for its city database. Once that is fetched and noticed,
		// reopening transit and picking it again starts the stops screen.
		click(systems(), 0);
		download();
		notice();
		click(openTransit(), 0);
		return next();
	}

	TransitTripActivity trip() throws Exception {
		// The first stop opens its routes, and the first route opens its trip.
		click(stops(), 0);
		TransitRoutesActivity routes = next();
		click(routes, 0);
		return next();
	}

	boolean key(TransitRoutesActivity routes, int code) throws Exception {
		// The key goes to the ListView itself. Its return value tells whether the screen consumed
		// the key, and it is false at a trip's end.
		boolean used = routes.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		settle();
		return used;
	}

	static byte[] tone(float hz) {
		// The expected beep is a square wave at hz for the other two fixed arguments. Its shorts
		// are packed in native byte order so that it compares byte for byte with the recorded
		// track data.
		short[] wave = ToneGenerator.generateSquareWave(hz, 0.1f, -12f);
		ByteBuffer bytes = ByteBuffer.allocate(wave.length * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(wave);
		return bytes.array();
	}

	@Test
	public void fetchesCityListThenChosenCityAndNewerCopies() throws Exception {
		fix(38.2561, -85.7143);
		openTransit();
		// Opening transit with no data fetches only the city list.
		assertEquals(List.of("transit.db"), download());
		notice();
		click(openTransit(), 0);
		assertEquals(List.of("rivercity.db"), download()); // the city list is current: not fetched again
		File city = new File(transit, "rivercity.db");
		long served = city.lastModified();
		notice();
		// Backdates the local copy by 3 × 3600000 ms (three hours), so the server's copy counts as
		// newer.
		city.setLastModified(served - 3 * 3600000L);
		click(openTransit(), 0);
		// peek leaves the intent in place. With an older copy present, the stops screen still
		// opens while the newer copy is fetched.
		assertEquals(TransitStopsActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(List.of("rivercity.db"), download());
		// After the fetch, the file carries the served time again and no .part file is left
		// behind.
		assertEquals(served, city.lastModified());
		assertFalse(new File(transit, "rivercity.db.part").exists());
	}

	@Test
	public void listsTransitSystemsNearTheFix() throws Exception {
		TransitSelectActivity select = systems();
		assertEquals("Transportation Systems", select.getTitle());
		assertEquals(1, select.getListAdapter().getCount());
		assertEquals("rivercity", row(select, 0));
	}

	@Test
	public void listsStopsNearTheFixAndStepsTheRadius() throws Exception {
		TransitStopsActivity stops = stops();
		// The radius starts at 25 yards. Two stops fill rows 0 and 1, so row 2 steps the radius up
		// and row 3 steps it down.
		assertEquals("Stops within 25 yards for River City Transit", stops.getTitle());
		assertEquals("Maple St & Oak Ave west bound 15 yards north east\nnext bus 12:03 PM", row(stops, 0));
		assertEquals("Maple St & Oak Ave east bound 23 yards south west\nnext bus 12:05 PM", row(stops, 1));
		assertEquals("Decrease Radius", row(stops, 3));
		// Stepping down at the smallest radius is refused: one 600 Hz beep sounds and the title
		// keeps 25 yards.
		click(stops, 3);
		assertArrayEquals(tone(600), tones.get(0));
		assertEquals("Stops within 25 yards for River City Transit", stops.getTitle());
		click(stops, 2);
		assertEquals("Stops within 50 yards for River City Transit", stops.getTitle());
		assertEquals("Oak Ave & Maple St south bound 53 yards north east\nnext bus 12:06 PM", row(stops, 2));
		// The row at stops.size() is the step-up row just after the stops. Clicking it repeatedly
		// until a second beep marks the refusal at the top.
		while (tones.size() < 2) // up to the largest radius, where the step up is refused
			click(stops, stops.stops.size());
		assertEquals("Stops within 30 miles for River City Transit", stops.getTitle());
		// At the top radius the list holds 11 stops plus the two radius rows, and the refusal
		// there beeps at 1200 Hz, not 600.
		assertEquals(11 + 2, stops.getListAdapter().getCount());
		assertArrayEquals(tone(1200), tones.get(1));
	}

	@Test
	public void routesAtAStopByNextDepartureWalkAlongAndGoTo() throws Exception {
		click(stops(), 0);
		TransitRoutesActivity routes = next();
		assertEquals("Maple St & Oak Ave", routes.getTitle());
		assertEquals("12:03 PM Hospital\nOak Avenue Crosstown 20", row(routes, 0));
		assertEquals("12:05 PM 10th Street\nMaple Street 10", row(routes, 1));
		// Row 0 is selected so that the D-pad keys act on that route.
		routes.setSelection(0);
		// Right moves to the route's next stop; the title then names it with its direction and
		// distance from the first stop.
		assertTrue(key(routes, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("Oak Ave & Hospital Dr north 0.5 miles", routes.getTitle());
		assertEquals("12:09 PM Hospital\nOak Avenue Crosstown 20", row(routes, 0));
		// At the end of the trip the key is not consumed and a 1200 Hz beep sounds.
		assertFalse(key(routes, KeyEvent.KEYCODE_DPAD_RIGHT)); // the trip's end
		assertArrayEquals(tone(1200), tones.get(0));
		assertTrue(key(routes, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("Maple St & Oak Ave south 0.5 miles", routes.getTitle());
		// Go to starts a screen whose location extra sits within 0.1 m of the current stop.
		routes.onOptionsItemSelected(new RoboMenuItem(R.id.transittrips_goto));
		Location at = shadowOf(app).getNextStartedActivity().getParcelableExtra(app.getString(R.string.key_iac_goto_location));
		assertEquals(0, at.distanceTo(routes.currentStop.location), 0.1);
	}

	@Test
	public void tripListsItsStopsAndGoesToOne() throws Exception {
		TransitTripActivity trip = trip();
		assertEquals("12:00 PM Oak Ave & Elm St north bound", row(trip, 0));
		assertEquals("12:09 PM Oak Ave & Hospital Dr north bound 0.5 miles north", row(trip, 2));
		// The selection starts on row 1 rather than on the trip's first stop.
		assertEquals(1, trip.getSelectedItemPosition());
		click(trip, 2);
		// A stop row offers exactly two actions, and item 1 is Go to.
		assertEquals("[Schedules, Go to]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The started intent is handed to the Nearby screen as a new intent, which must move its
		// location to within 1 m of that stop.
		nearby.onNewIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(0, nearby.getCurrentLocation().distanceTo(trip.stopTimes.get(2).location), 1);
	}

	@Test
	public void stopScheduleWithTomorrowAndYesterday() throws Exception {
		TransitTripActivity trip = trip();
		click(trip, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TransitSchedulesActivity schedule = next();
		// 38 departures plus the tomorrow and yesterday rows, which sit at positions 38 and 39.
		assertEquals(38 + 2, schedule.getListAdapter().getCount());
		// Row 14, 12:03 PM, is selected as the first departure after the fixed noon clock.
		assertEquals(14, schedule.getSelectedItemPosition());
		assertEquals("12:03 PM Wednesday", row(schedule, 14));
		// Tomorrow moves to Thursday and keeps row 14 for the same time of day.
		click(schedule, 38);
		assertEquals("12:03 PM Thursday", row(schedule, 14));
		// Yesterday twice steps back from Thursday through Wednesday to Tuesday.
		click(schedule, 39);
		click(schedule, 39);
		assertEquals("05:03 AM Tuesday", row(schedule, 0));
		assertEquals("tomorrow", row(schedule, 38));
		assertEquals("yesterday", row(schedule, 39));
	}

	@Test
	public void scheduleSelectsTheFirstDepartureWhenNoneHasGone() throws Exception {
		// The clock is reset before the trip is built, to an hour earlier than any listed
		// departure, so row 0 should be selected.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, Calendar.JUNE, 5, 4, 30).getTimeInMillis());
		click(trip(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TransitSchedulesActivity schedule = next();
		assertEquals("05:00 AM Thursday", row(schedule, 0));
		assertEquals(0, schedule.getSelectedItemPosition());
	}

	/** The calendar's columns are English weekday names, whatever the device's language. */
	@Test
	public void stopsRoutesAndSchedulesInAGermanLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so later tests keep their own.
		Locale.setDefault(Locale.GERMANY);
		try {
			TransitStopsActivity stops = stops();
			assertEquals("Maple St & Oak Ave west bound 15 yards north east\nnext bus 12:03 PM", row(stops, 0));
			click(stops, 0);
			TransitRoutesActivity routes = next();
			assertEquals("12:03 PM Hospital\nOak Avenue Crosstown 20", row(routes, 0));
			click(routes, 0);
			click(next(), 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(38 + 2, ((TransitSchedulesActivity) next()).getListAdapter().getCount());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void downloadNoticesAndDeletedMapsAreAskedForAgain() throws Exception {
		stops();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Finished downloads post under one notification id. Its content intent opens the Nearby
		// screen.
		Notification done = shadowOf(notices).getNotification(R.id.download_service_id);
		assertEquals(app.getString(R.string.city_transit_map_complete), done.tickerText);
		assertEquals(NearbyActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

		// The manage-space screen is built directly. Its delete button clears the transit
		// directory once its notice is confirmed.
		ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		manage.findViewById(R.id.delete_transit_maps_button).performClick();
		notice();
		assertEquals(0, transit.list().length);
		openTransit();
		assertEquals(app.getString(R.string.transit_dlg_no_data), notice());
		assertEquals(List.of("transit.db"), download());
		// The city-list download replaces the earlier notification under the same id.
		assertEquals(app.getString(R.string.updated_city_list_complete), shadowOf(notices).getNotification(R.id.download_service_id).tickerText);
	}

	@Test
	public void noticesForNoFixNoneNearbyAndCityNotYetThereLeaveTransit() throws Exception {
		// Built with an empty intent before any fix, the screen shows the no-data notice and
		// finishes.
		TransitSelectActivity select = Robolectric.buildActivity(TransitSelectActivity.class, new Intent()).setup().get();
		assertEquals(app.getString(R.string.transit_dlg_no_data), notice());
		assertTrue(select.isFinishing());
		select = systems();
		// The city database was requested but no download was run, so picking the system reports
		// it unavailable.
		click(select, 0);
		assertEquals(app.getString(R.string.transit_dlg_unavailable), notice());
		assertTrue(select.isFinishing());
		nearby.onWindowFocusChanged(true); // back on the Nearby screen
		fix(39.0, -85.7143); // 51 miles north
		select = openTransit();
		// Cancelling the dialog shown on opening brings up the next one, which carries the
		// none-nearby message.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.transit_dlg_none_nearby), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(select.isFinishing());
	}

	@Test
	public void afterTheLastBusStopsAndRoutesShowNoDeparture() throws Exception {
		// The clock is set late in the evening. Stop rows then lack their next-bus line, and route
		// rows lack a time.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, Calendar.JUNE, 4, 23, 50).getTimeInMillis());
		TransitStopsActivity stops = stops();
		assertEquals("Maple St & Oak Ave west bound 15 yards north east", row(stops, 0));
		click(stops, 0);
		TransitRoutesActivity routes = next();
		assertEquals("10th Street\nMaple Street 10", row(routes, 0));
	}
}
