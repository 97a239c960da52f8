/*
 * Robolectric tests of the map screen's touch, pinch, hover, key and volume handling, checked
 * through what the app speaks, vibrates and plays. start installs the test maps, sets the
 * disclaimer and network preferences, and completes speech setup. It then launches the Nearby
 * screen and feeds a GPS fix at LAT and LON. openMap builds on start, and touch and pinch turn
 * view coordinates into real MotionEvents. mark and since isolate each step's utterances from the
 * shared spoken list. The static app and tts fields are replaced on every start call, which other
 * screen tests also use.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.TestMaps;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-5 of the map screen; the static helpers start the app for the other screen tests. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * The GPS fix; the map opens centred here.
	 */
	static final double LAT = 38.2565, LON = -85.7514;
	static AVIGenieApplication app;
	static TextToSpeech tts;

	/** Maps present, disclaimer accepted, network off, speech ready, a GPS fix: the Nearby screen. */
	static Activity start() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		TestMaps.install(app);
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), false);
		// The app's speech engine is read by reflection, and its init is completed with SUCCESS so
		// speech works before the screen first speaks.
		tts = ReflectionHelpers.getField(app, "tts");
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Activity screen = Start.launch(app);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		return screen;
	}

	/** Runs the main looper until background work has posted its results (quiet for 0.3 s, at most 2 s). */
	static void idle() throws InterruptedException {
		// A round counts as quiet when the looper was already idle after a 100 ms sleep; three
		// quiet rounds in a row give the 0.3 s, and 20 rounds the 2 s limit. Any pending work
		// resets the count.
		for (int quiet = 0, round = 0; quiet < 3 && round < 20; round++) {
			Thread.sleep(100);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String lastSpoken() {
		List<String> said = shadowOf(tts).getSpokenTextList();
		// null when nothing has been spoken yet.
		return said.isEmpty() ? null : said.get(said.size() - 1);
	}

	static int mark() {
		// The count spoken so far; pass it to since after the actions under test.
		return shadowOf(tts).getSpokenTextList().size();
	}

	/** The utterances spoken since the mark. */
	static List<String> since(int mark) {
		List<String> said = shadowOf(tts).getSpokenTextList();
		return said.subList(mark, said.size());
	}

	static Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the map from the Nearby screen's menu; its window gets focus as on a device. */
	static MapActivity openMap() throws Exception {
		start().onOptionsItemSelected(new RoboMenuItem(R.id.mapview));
		MapActivity map = (MapActivity) Start.follow(app, next());
		((ShadowViewRootImpl) Shadow.extract(map.getWindow().getDecorView().getViewRootImpl()))
				.callWindowFocusChanged(true);
		idle();
		return map;
	}

	/** Pointer pairs in pixels of the map view (320 x 414, 1000 m wide at first). */
	static void touch(MapActivity map, int action, float... xy) {
		int[] o = new int[2];
		// The container's screen offset turns the view-relative pairs into the screen coordinates
		// dispatch expects.
		map.findViewById(R.id.map_view_container).getLocationOnScreen(o);
		// Integer division: a trailing unpaired value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer ids run 0 to n-1 in the order of the pairs.
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i] + o[0];
			pc[i].y = xy[2 * i + 1] + o[1];
		}
		long t = SystemClock.uptimeMillis();
		// The arguments after the coordinates are meta state and buttons 0, precisions 1, then
		// device, edge flags, source and flags 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		// Hover and scroll actions sort at or above HOVER_MOVE and go through the generic motion
		// path. Touch actions, including POINTER_DOWN and POINTER_UP with an index, sort below it
		// and are dispatched as touches.
		if ((action & MotionEvent.ACTION_MASK) >= MotionEvent.ACTION_HOVER_MOVE)
			map.dispatchGenericMotionEvent(e);
		else
			map.dispatchTouchEvent(e);
	}

	static void pinch(MapActivity map, float from, float to) {
		// Pointer index 1 placed in the action's index bits, so the events below refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Both fingers sit on row 207, the view's vertical middle, symmetric about x 160.
		// pinch(40, 120), for example, spreads them from 140 and 180 to 100 and 220.
		touch(map, MotionEvent.ACTION_DOWN, 160 - from / 2, 207);
		touch(map, MotionEvent.ACTION_POINTER_DOWN | second, 160 - from / 2, 207, 160 + from / 2, 207);
		touch(map, MotionEvent.ACTION_MOVE, 160 - to / 2, 207, 160 + to / 2, 207);
		touch(map, MotionEvent.ACTION_POINTER_UP | second, 160 - to / 2, 207, 160 + to / 2, 207);
		touch(map, MotionEvent.ACTION_UP, 160 - to / 2, 207);
	}

	static int radius(MapActivity map) {
		// The radius is read by reflection as the navigation service's distanceRange.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(map.navigationService, "service"), "distanceRange");
	}

	@Test
	public void opensAtTheCurrentPlaceAndItsWidthSetsTheRadius() throws Exception {
		MapActivity map = openMap();
		Location centre = ((org.cyvaro.avigenie.ngapi.MapView) ((android.view.ViewGroup) map
				.findViewById(R.id.map_view_container)).getChildAt(0)).viewToLocation(160, 207);
		assertEquals(LAT, centre.getLatitude(), 1e-9);
		assertEquals(LON, centre.getLongitude(), 1e-9);
		assertEquals(1000, map.getMapWidthMeters(), 5);
		// Half the width, truncated: 1000 m gives 500.
		assertEquals((int) (map.getMapWidthMeters() / 2), radius(map));
	}

	@Test
	public void aPanAnnouncesThePlaceAtTheNewCentre() throws Exception {
		MapActivity map = openMap();
		int mark = mark();
		touch(map, MotionEvent.ACTION_DOWN, 160, 207);
		// Dragging 100 pixels left moves the map's content left, so the new centre lies east;
		// latitude stays because y is unchanged.
		touch(map, MotionEvent.ACTION_MOVE, 60, 207);
		touch(map, MotionEvent.ACTION_UP, 60, 207);
		idle();
		// 100 pixels of 3.125 m to the left: the centre is 312.5 m east
		assertEquals(LAT, map.selectedLocation.getLatitude(), 1e-9);
		assertEquals(312.5, map.selectedLocation.distanceTo(map.location), 1);
		assertTrue(since(mark).toString(), since(mark).toString().contains("Arthur Ave"));
	}

	@Test
	public void aPinchSpeaksTheNewWidth() throws Exception {
		MapActivity map = openMap();
		int mark = mark();
		// The gap triples, so the width falls to a third, about 333 m or 0.2 miles, and the radius
		// to 333 / 2 = 166.
		pinch(map, 40, 120);
		idle();
		assertTrue(since(mark).toString(), since(mark).contains("width 0.2 miles"));
		assertEquals(166, radius(map));
	}

	@Test
	public void exploreByTouchAnnouncesTheStreetAndALongPressSetsIt() throws Exception {
		MapActivity map = openMap();
		// x 171 lies on Pierce Ave, 35 m east of the centre
		int mark = mark();
		touch(map, MotionEvent.ACTION_HOVER_ENTER, 171, 207);
		// The hover rests at x 171 before moving up the same column; 11 pixels of 3.125 m give the
		// 35 m.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		touch(map, MotionEvent.ACTION_HOVER_MOVE, 171, 100);
		idle();
		assertTrue(since(mark).toString(), since(mark).get(0).startsWith("Pierce Ave"));
		// Three seconds of hovering count as a long press, which says "set" and buzzes for 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		idle();
		assertTrue(since(mark).toString(), since(mark).contains(map.getString(R.string.set)));
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		touch(map, MotionEvent.ACTION_HOVER_EXIT, 171, 100);
		// 34.4 m east at this latitude, where a degree of longitude is about 87 km, is about
		// 0.00039 degrees, within the 2e-5 tolerance of 0.0004.
		assertEquals(LON + 0.0004, map.selectedLocation.getLongitude(), 2e-5);
	}

	/** Geobeam comes on as the service sees the phone held level on its side. */
	static void raisePhone() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor[] sensors = { ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION),
				ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) };
		for (Sensor s : sensors)
			shadowOf(sm).addSensor(s);
		// Every sensor then gets the same values 0, 0, 90, four times over.
		app.setBooleanPref(app.getString(R.string.settings_key_old_orientation), true);
		for (int i = 0; i < 4; i++)
			for (Sensor s : sensors)
				shadowOf(sm).sendSensorEventToListeners(
						SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] { 0, 0, 90 }).build());
	}

	@Test
	public void volumeStepsTheRadiusUnderGeobeamAndKeysOpenScreens() throws Exception {
		MapActivity map = openMap();
		// Volume stepping also needs the network setting, which start turned off.
		app.setBooleanPref(app.getString(R.string.settings_key_network), true);
		raisePhone();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(app.getDistanceLabel(), lastSpoken());
		// The spoken label and the radius both follow the app's current distance setting.
		assertEquals(app.getDistanceValue(), radius(map));
		// Each key or menu choice starts one screen, and next() takes them in the order started.
		map.onKeyDown(KeyEvent.KEYCODE_F, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		assertEquals(FavoritesActivity.class.getName(), next().getComponent().getClassName());
		map.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		shadowOf(map).clickMenuItem(R.id.map_search);
		assertEquals(MapSearchActivity.class.getName(), next().getComponent().getClassName());
		map.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Intent announcements = next();
		assertEquals(MapAnnouncementSettingsActivity.class.getName(), announcements.getComponent().getClassName());
		// The current width travels as a float extra; the default of 0 would fail the check.
		assertEquals(map.getMapWidthMeters(), announcements.getFloatExtra(map.getString(R.string.key_iac_map_width), 0), 0);
	}

	@Test
	public void smallPinchesAndRepeatedLongPressesStaySilent() throws Exception {
		MapActivity map = openMap();
		int mark = mark();
		// A 5% change in the finger gap is too small to announce a new width.
		pinch(map, 100, 105);
		idle();
		assertFalse(since(mark).toString(), since(mark).toString().contains("width"));
		touch(map, MotionEvent.ACTION_HOVER_ENTER, 171, 207);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		idle();
		assertTrue(since(mark).toString(), since(mark).contains(map.getString(R.string.set)));
		touch(map, MotionEvent.ACTION_HOVER_EXIT, 171, 207);
		mark = mark();
		// the street already set: a long buzz, no second "set"
		touch(map, MotionEvent.ACTION_HOVER_ENTER, 171, 150);
		idle();
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		idle();
		assertFalse(since(mark).toString(), since(mark).contains(map.getString(R.string.set)));
	}

	@Test
	public void volumeNeedsGeobeamAndTheNetworkAndStopsWithATone() throws Exception {
		MapActivity map = openMap();
		int radius = radius(map);
		// The first press comes before Geobeam is on, the second after it with the network still
		// off; neither may change the radius.
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		raisePhone();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(radius, radius(map));
		map.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
		// With the network off, the C key starts no screen.
		assertNull(next());
		app.setBooleanPref(app.getString(R.string.settings_key_network), true);
		List<byte[]> tones = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.add(data));
		// Twenty presses run the radius to its limit, where pressing on gives the 1200 tone
		// instead of another step.
		for (int i = 0; i < 20; i++)
			map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertArrayEquals(TransitJobsTest.tone(1200), tones.get(tones.size() - 1));
		assertEquals(app.distanceAt(new org.cyvaro.avigenie.ValueHolder(app, 18)), radius(map));
	}
}
