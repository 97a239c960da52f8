/*
 * Robolectric tests of the Nearby screen with maps installed and the network setting off.
 * Simulated GPS fixes, sensor readings, context menu choices and incoming intents are its input.
 * The checks read what speech output says, which sound resources MediaPlayer is created for, how
 * often AudioTrack is written, vibration, stored preferences and the landmarks database. start
 * prepares the application, sensors and media hooks before launching the screen and giving its
 * window focus. Every input helper idles all loopers afterwards. Routes are worked out in the
 * background, so route speech is waited for with await, which polls.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppConstants;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.TestMaps;
import org.cyvaro.avigenie.dialog.PromptDialog;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 8-14 of the Nearby screen, with maps present and fixes, sensors, keys and menus as input. */
@RunWith(RobolectricTestRunner.class)
public class NearbyGuidanceTest {
	AVIGenieApplication app;
	NearbyActivity screen;
	/**
	 * Shadows of every MediaPlayer created, in creation order, filled by the create listener set
	 * in start.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Counts AudioTrack writes, each taken as one tone played.
	 */
	int tones;
	/**
	 * Fake clock in milliseconds. Each fix moves it on 2000 ms first, so fixes never share a
	 * timestamp.
	 */
	long time = 1000000;

	@Before
	public void start() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		// These preferences are set before the screen is launched, so the launched screen starts
		// with the disclaimer accepted and the network off.
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), false);
		TestMaps.install(app);
		// Reports speech as ready, so later speech is recorded in the shadow's spoken list.
		app.onInit(TextToSpeech.SUCCESS);
		// The sensors must exist before launch for the screen to find them. hold later looks them
		// up with getDefaultSensor.
		for (int type : new int[] { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION })
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
		// Gives every media source a 10 ms duration and no preparation delay, so any sound
		// resource the app plays can be created and prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones++);
		// Focus is given after launch, and focus(false) takes it away again when another screen is
		// to be on top.
		screen = (NearbyActivity) Start.launch(app);
		focus(true);
	}

	/**
	 * Background loopers are drained before the main one, so results they post to the main thread
	 * are delivered in the same call.
	 */
	void idle() {
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper())
				shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void focus(boolean on) {
		screen.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(on);
		idle();
	}

	void fix(double lat, double lon, float bearing) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The time is advanced before use, and elapsed realtime is set to the same instant in
		// nanoseconds. The first fix is at 1002000 ms, or 1002000000000 ns.
		l.setTime(time += 2000);
		l.setElapsedRealtimeNanos(time * 1000000L);
		l.setBearing(bearing);
		// Walking speed of 1.4 m/s with 5 m accuracy. The bearing comes from the caller.
		l.setSpeed(1.4f);
		l.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** Walks from the first point to the second in n+1 fixes. */
	void walk(double lat0, double lon0, double lat1, double lon1, int n, float bearing) {
		// n must be above zero: with n = 0 the step is 0.0/0, which is NaN. For example, n = 2
		// from -75.0008 to -75.0007 sends -75.0008, -75.00075 and -75.0007.
		for (int i = 0; i <= n; i++)
			fix(lat0 + (lat1 - lat0) * i / n, lon0 + (lon1 - lon0) * i / n, bearing);
	}

	List<String> spoken() {
		// Reads only the latest speech instance, so text spoken through an earlier instance would
		// not be listed.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Waits (routes are worked out in the background) until text is spoken after index from; its index. */
	int await(String text, int from) throws Exception {
		// The first pass checks without waiting. After that there are at most 100 rounds of 100 ms
		// sleep plus idle, about 10 s. Matching starts at from, so text spoken earlier is skipped,
		// and the returned index lets the next await continue after it.
		for (int n = 0; n < 100; n++, Thread.sleep(100), idle())
			for (int i = from; i < spoken().size(); i++)
				if (spoken().get(i).contains(text))
					return i;
		// Lists everything spoken so far, which shows what came instead.
		fail(text + " not in " + spoken());
		return -1;
	}

	List<String> sounds() {
		// Resource entry names such as "compass_on", in the order the players were created.
		List<String> names = new ArrayList<>();
		for (ShadowMediaPlayer p : players)
			names.add(app.getResources().getResourceEntryName(p.getSourceResId()));
		return names;
	}

	void context(int id) {
		// The menu item carries only an id and no row info, so the screen acts on its current
		// position and targets.
		screen.onContextItemSelected(new RoboMenuItem(id));
		idle();
	}

	void send(Intent intent) throws Exception {
		// The intent goes straight to onNewIntent, as when the running screen is called again by
		// another screen or app.
		screen.onNewIntent(intent);
		idle();
	}

	SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** n readings of the orientation sensor (heading, pitch), the magnetometer and the accelerometer. */
	void hold(float heading, float pitch, float[] magnetic, float[] gravity, int n) {
		// Each round sends orientation (heading, pitch, roll 0), then magnetometer, then
		// accelerometer readings, and idles before the next round.
		SensorManager sm = sensors();
		for (int i = 0; i < n; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { heading, pitch, 0 }).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
			idle();
		}
	}

	@Test
	public void job08WatchAsDestinationIsGuidedWithReroutingToArrival() throws Exception {
		// The watch is set at the first fix's spot. The walk then leaves it before the watch is
		// made the destination.
		fix(40.0006, -74.999, 0);
		context(R.id.nearby_set_as_watch);
		walk(40.00002, -75.0008, 40.00002, -75.0007, 2, 90);
		context(R.id.nearby_set_watch_as_dest);
		int i = await("Proceed on BIRCH ST", 0);
		// The route summary must be the phrase spoken just before the first instruction.
		assertEquals("Route planned for driving. The destination is on the right.", spoken().get(i - 1));
		// Walking west (bearing 270) away from the route causes rerouting and a new turn
		// instruction.
		walk(40.00002, -75.00085, 40.00002, -75.0016, 5, 270);
		i = await("Rerouting.", i);
		i = await("Turn left on PIERCE AVE", i);
		walk(40.00002, -75.0012, 40.00002, -74.9992, 10, 90);
		walk(40.0001, -74.999, 40.0005, -74.999, 4, 0);
		await("Destination on PIERCE AVE will be in", i);
		await("162 Pierce Ave is on the right.", i);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Arrival shows up as a set vibration pattern and the dest_arrive sound, after the spoken
		// approach and arrival.
		assertArrayEquals(new long[] { 0, 500, 500, 500, 500, 500 }, shadowOf(vibrator).getPattern());
		assertTrue(sounds().contains("dest_arrive"));
	}

	@Test
	public void job09HereAndTheNearbyPlaceAreSavedAsFavourites() throws Exception {
		// With n = 1 the walk is two fixes, the second at -75.00075.
		walk(40.00002, -75.0008, 40.00002, -75.00075, 1, 90);
		context(R.id.nearby_save_favorite);
		PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
		// The prompt is prefilled with the street address of the current position. The name is
		// replaced with "Home" before confirming.
		assertEquals("180 Birch St", prompt.getInputText());
		((EditText) prompt.findViewById(R.id.generic_prompt_edit)).setText("Home");
		prompt.findViewById(R.id.ok_button).performClick();
		context(R.id.nearby_save_place_as_favorite);
		LandmarksDbAdapter db = new LandmarksDbAdapter(app).open();
		Cursor c = db.queryLandmarks();
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("name")) + "/" + c.getString(c.getColumnIndex("address")));
		c.close();
		db.close();
		// The nearby place is saved with no address, and concatenating the null string gives
		// "null".
		assertEquals(Arrays.asList("Home/180 Birch St", "Convention/Exhibition Centre/null"), rows);
	}

	@Test
	public void job10OptionsChangeHeadingStreetAndPlaceReports() throws Exception {
		shadowOf(screen.getListView()).performItemClick(6); // speak the heading row too
		shadowOf(screen.getListView()).performItemClick(12); // and the nearby place distance
		walk(40.00025, -75.0006, 40.00025, -75.00055, 1, 90);
		// After two fixes, the checked rows are spoken with the nearest street and its distance
		// and direction.
		assertTrue(spoken().toString(), spoken().toString().contains("Birch St 30 yards south,"));
		context(R.id.nearby_heading_report_type);
		// Item 2 of the heading report choices, read back later as the stored index 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		context(R.id.nearby_off_road);
		context(R.id.nearby_poi_clock_face);
		context(R.id.nearby_continuous_update_approaching);
		// Marks the spoken count, so only speech after the option changes is checked.
		int i = spoken().size();
		walk(40.00025, -75.0005, 40.00025, -75.00045, 1, 90);
		fix(40.0002, -74.9997, 90); // a new nearby place
		String after = spoken().subList(i, spoken().size()).toString();
		assertTrue(after, after.contains("heading east (3 o'clock) Birch St,"));
		assertTrue(after, after.contains("at 1 o'clock"));
		// The choices are read back from preferences after onPause.
		screen.onPause();
		assertEquals(2, app.getIntPref(app.getString(R.string.settings_key_heading_type_index)));
		assertFalse(app.getBooleanPref(app.getString(R.string.settings_key_indicate_off_road)));
		assertTrue(app.getBooleanPref(app.getString(R.string.settings_key_poi_clock_face)));
		assertFalse(app.getBooleanPref(app.getString(R.string.settings_key_continuous_update_approaching)));
	}

	@Test
	public void job11PlacesFromOtherScreensAndAppsAreWatchedVisitedAndGuidedTo() throws Exception {
		walk(40.00002, -75.0008, 40.00002, -75.00075, 1, 90);
		// A maps URL with a destination given as name@lat,lon starts a route there. i keeps the
		// index of its first instruction.
		send(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=Office@40.0006,-74.999")));
		int i = await("Proceed on BIRCH ST", 0);
		// A geo query holding an address opens a dialog titled with its first line. Item 3 moves
		// the position there, under the "virtual" provider.
		send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("162 Pierce Ave\nBakokonu, Goka"))));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("162 Pierce Ave", shadowOf(choice).getTitle());
		shadowOf(choice).clickOnItem(3); // go to this place
		idle();
		Location there = screen.navigator.getLocation();
		assertEquals("virtual", there.getProvider());
		assertEquals(40.0006, there.getLatitude(), 1e-4);
		send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("180 Birch St\nFanasono, Gohu"))));
		assertEquals("180 Birch St", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Cancelled without choosing, so the position stays at the last virtual place.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// A target extra at the current spot named Bench is announced at 0 yards.
		send(new Intent().putExtra(app.getString(R.string.key_iac_target_location), new SuperLoc(there, "Bench")));
		assertTrue(spoken().get(spoken().size() - 1), spoken().get(spoken().size() - 1).startsWith("Bench 0 yards"));
		// One SuperLoc serves for both intents. Its latitude is changed between sends, from 40.001
		// for goto to 40.0016 for destination.
		SuperLoc step = new SuperLoc(new Location(""), "Step");
		step.setLatitude(40.001);
		step.setLongitude(-75.001);
		send(new Intent().putExtra(app.getString(R.string.key_iac_goto_location), step));
		assertEquals(40.001, screen.navigator.getLocation().getLatitude(), 1e-9);
		step.setLatitude(40.0016);
		send(new Intent().putExtra(app.getString(R.string.key_iac_destination_location), step));
		// Searching from i + 1 skips the summary spoken for the earlier route.
		await("Route planned for driving", i + 1);
		context(R.id.nearby_recent_destinations);
		AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(recent).getItems());
		assertEquals(2, items.size());
		// Two recent destinations are listed. The one labelled "Office, Office" is chosen before
		// directions are asked for.
		shadowOf(recent).clickOnItem(items.indexOf("Office, Office"));
		context(R.id.nearby_get_directions);
		Intent directions = shadowOf(app).getNextStartedActivity();
		Location to = directions.getParcelableExtra(app.getString(R.string.key_iac_destination_location));
		assertEquals(40.0006, to.getLatitude(), 1e-9);
		// The directions intent carries the Office latitude and starts DirectionsActivity.
		assertTrue(Start.follow(app, directions) instanceof DirectionsActivity);
	}

	@Test
	public void job12CompassAndGeobeamFollowThePhoneAndStopForACall() throws Exception {
		walk(40.00002, -75.0008, 40.00002, -75.00075, 1, 90);
		// Twelve upright readings facing north turn the compass on, and the streets ahead are
		// spoken.
		hold(0, -90, new float[] { 0, -20, -40 }, new float[] { 0, 9.81f, 0 }, 12); // upright, facing north
		assertEquals(Arrays.asList("compass_on"), sounds());
		assertTrue(spoken().get(spoken().size() - 1).startsWith("Grant Ave, Walnut St, Chestnut St, Spruce St")); // streets ahead
		Poi place = screen.navigator.getTrackedLocation().routeInfo;
		// The place comes from the tracked location's route info. b is the bearing to it in
		// radians.
		double b = Math.toRadians(screen.navigator.getLocation().bearingTo(place.toLocation()));
		// The magnetic vector is rotated by b with gravity along x, so the raised phone points at
		// the place. The compass is then switched off and geobeam on, one tone plays, and the
		// place is named with its distance.
		hold(0, 0, new float[] { -40, (float) (20 * Math.cos(b)), (float) (20 * Math.sin(b)) }, new float[] { 9.81f, 0, 0 }, 8); // raised, pointing at the place
		assertEquals(Arrays.asList("compass_on", "compass_off", "geobeam_on"), sounds());
		assertEquals(place.getName() + " 25 yards", spoken().get(spoken().size() - 1));
		assertEquals(1, tones);
		// A ringing call alone stops geobeam, played as geobeam_off.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals(Arrays.asList("compass_on", "compass_off", "geobeam_on", "geobeam_off"), sounds());
	}

	@Test
	public void job13ScreenOffDropsGpsOnlyWhileAnotherScreenIsOnTop() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Screen off while the Nearby screen is on top keeps GPS listening.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		// Opening settings, losing focus, pausing and stopping puts another screen on top. Screen
		// off then removes every GPS listener, and screen on brings them back.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		focus(false);
		screen.onPause();
		screen.onStop();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void job14NearbyPlacesAreAnnouncedOfflineAndHelpOpensTheDocumentation() throws Exception {
		fix(40.00002, -75.0008, 90);
		// With the network setting off, arriving near each place still announces it, and the
		// second fix names a different one.
		assertTrue(spoken().toString(), spoken().contains("near Convention/Exhibition Centre"));
		int i = spoken().size();
		fix(40.0006, -74.999, 0);
		assertTrue(spoken().subList(i, spoken().size()).contains("near Dentist"));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		// Help and What's new each open a page under the documentation path.
		assertEquals(Uri.parse(AppConstants.documentation_path + "ne_doc.htm"), shadowOf(app).getNextStartedActivity().getData());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.whats_new));
		assertEquals(Uri.parse(AppConstants.documentation_path + "ne_new.htm"), shadowOf(app).getNextStartedActivity().getData());
	}
}
