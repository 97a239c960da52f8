/*
 * Robolectric tests of the Nearby screen's preference rows, keys, menus, dialogs and sensors, with
 * maps installed. The checks read row summaries, spoken text, tones, the navigator's position and
 * stored settings. open must run before the other helpers in each test, since it sets the app, the
 * speech shadow and the screen. The sensor test sets a preference and adds sensors before calling
 * open, so they are in place at launch. The menu and long-press helpers build real menus through
 * the screen's own callbacks and assert the chosen item is visible and enabled, so a hidden item
 * fails instead of being run. fix advances a clock shared by the whole test.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.TestMaps;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The Nearby screen from the start, fed fixes, keys, menus and dialogs; maps present. */
@RunWith(RobolectricTestRunner.class)
public class NearbyScreenTest {

	AVIGenieApplication app;
	NearbyActivity screen;
	/**
	 * Shadow of the speech instance that exists before launch. All spoken checks read from it.
	 */
	ShadowTextToSpeech tts;
	/**
	 * Fake clock in milliseconds, moved on by each fix.
	 */
	long time = 1000000;
	int tones;

	void open(boolean network) throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), network);
		TestMaps.install(app);
		// The speech instance must already exist before launch. Its init listener is called with
		// SUCCESS, so later speech is recorded.
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Listeners are added per call to open. Each AudioTrack write counts as one tone.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones++);
		screen = (NearbyActivity) Start.launch(app);
		// the window gets focus once shown, as on a device
		screen.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		idle();
	}

	void idle() {
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper())
				shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowLocationManager gps() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix walking east at 1.5 m/s, secs after the last one. */
	void fix(double lat, double lon, int secs) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		// secs * 1000 is added before use. The first fix(…, 1) is at 1001000 ms, with the same
		// instant in nanoseconds.
		l.setTime(time += secs * 1000);
		l.setElapsedRealtimeNanos(time * 1000000L);
		l.setAccuracy(5);
		// These values show up converted: 100 m reads "328 feet above sea level", 5 m reads "5
		// yards accuracy", and 1.5 m/s reads "3.4 mph".
		l.setAltitude(100);
		l.setSpeed(1.5f);
		l.setBearing(90);
		Bundle extras = new Bundle();
		// The satellites extra of 7 comes back as "7 satellites".
		extras.putInt("satellites", 7);
		l.setExtras(extras);
		gps().simulateLocation(l);
		idle();
	}

	void key(int code, int meta) {
		// Down and up both carry meta, so META_ALT_ON marks the whole press.
		screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		idle();
	}

	/** The options menu: choose a shown, enabled item. */
	void menu(int id) {
		MenuBuilder menu = new MenuBuilder(screen);
		// Create then prepare, as Android does, so visibility and enabling match the current
		// state, such as pause against resume.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.isVisible() && item.isEnabled());
		screen.onOptionsItemSelected(item);
		idle();
	}

	/** Long press on a row: its context menu, built by the screen. */
	Menu rowMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Position and id are both the row number, and there is no target view.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	/** Long press on a row and choose a shown, enabled item of its menu. */
	void longPress(int row, int id) {
		MenuItem item = rowMenu(row).findItem(id);
		assertTrue(item.isVisible() && item.isEnabled());
		screen.onContextItemSelected(item);
		idle();
	}

	/** Robolectric's showDialog skips onPrepareDialog(id, dialog, args), which Android runs on each show. */
	Dialog shown(int id) {
		// The dialog is whichever one was shown last, whatever its id, so it must be called right
		// after the action that shows dialog id.
		Dialog d = ShadowDialog.getLatestDialog();
		screen.onPrepareDialog(id, d, null);
		return d;
	}

	String summary(int row) {
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(screen.prefs[row].getSummary());
	}

	List<String> spoken() {
		return tts.getSpokenTextList();
	}

	String heard() {
		// The "|" separator keeps entries apart, though a contains check can still match across
		// two entries.
		return String.join("|", spoken());
	}

	String lastSpoken() {
		return tts.getLastSpokenText();
	}

	@Test
	public void fixIsShownOnItsRowsAndSpokenOnce() throws Exception {
		open(false);
		// Checks every unchecked row among the first 20, so each is shown and spoken.
		for (int i = 0; i < 20; i++)
			if (!((CheckBoxPreference) screen.prefs[i]).isChecked())
				screen.getListView().performItemClick(null, i, i);
		fix(38.2561, -85.7147, 1);
		// The full report is the second-last item spoken. 38.2561° gives 15.366 minutes, and
		// 85.7147° gives 42.882.
		assertEquals("gps 6 9 8 8 5  71574 Birch St N 38 15.366 W 85 42.882 328 feet above sea level"
				+ " 5 yards accuracy 7 satellites", spoken().get(spoken().size() - 2));
		fix(38.2561, -85.7145, 1);
		StringBuilder rows = new StringBuilder();
		// Rows 9 to 13 are skipped. After the second fix, 0.7145° gives the 42.870 minutes in the
		// longitude row.
		for (int i : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19 })
			rows.append(summary(i)).append('|');
		assertEquals("gps|Usa|Gohu|Dotali County|Fanasono|69885|heading east|71550|Birch St|3.4 mph|N 38 15.366|"
				+ "W 85 42.870|328 feet above sea level|5 yards accuracy|7 satellites|", rows.toString());
		assertTrue(lastSpoken().startsWith("heading east 71550 Polk Ave ahead 49 yards 3.4 mph W .870"));
		int said = spoken().size();
		// The same fix again adds nothing to what has been spoken.
		fix(38.2561, -85.7145, 1);
		assertEquals(said, spoken().size());
		// the approach row checked anew says its target again, even without continuous updates
		app.setBooleanPref(app.getString(R.string.settings_key_continuous_update_approaching), false);
		// Two clicks uncheck row 9, then check it again.
		screen.getListView().performItemClick(null, 9, 9);
		screen.getListView().performItemClick(null, 9, 9);
		fix(38.2561, -85.7145, 1);
		assertEquals("Polk Ave ahead 49 yards", lastSpoken());
	}

	@Test
	public void chosenRowsReachTheServiceAndAreKept() throws Exception {
		open(false);
		ListView list = screen.getListView();
		// Row 15 is checked and row 1 unchecked. The navigator's point set holds the indices of
		// checked rows.
		list.performItemClick(null, 15, 15);
		list.performItemClick(null, 1, 1);
		assertTrue(screen.navigator.getPointSet().contains(15));
		assertFalse(screen.navigator.getPointSet().contains(1));
		// Row 20 opens the show/hide dialog. Unchecking its item 19 removes the satellites row,
		// leaving 19 of 20 shown.
		list.performItemClick(null, 20, 20);
		AlertDialog rows = ShadowAlertDialog.getLatestAlertDialog();
		ListView shown = rows.getListView();
		shown.getAdapter().getView(19, null, shown); // the row is drawn, which marks its check
		shown.performItemClick(null, 19, 19);
		rows.cancel();
		idle();
		String satellites = app.getString(R.string.loc_key_numsats);
		assertNull(screen.findPreference(satellites));
		assertEquals("19 out of 20", screen.findPreference(app.getString(R.string.loc_key_show_hide)).getSummary());
		// Pausing and relaunching shows the hidden row and the check choices were kept.
		new Instrumentation().callActivityOnPause(screen);
		screen = (NearbyActivity) Start.follow(app, new Intent(app, NearbyActivity.class));
		idle();
		assertNull(screen.findPreference(satellites));
		assertTrue(((CheckBoxPreference) screen.prefs[15]).isChecked());
		assertFalse(((CheckBoxPreference) screen.prefs[1]).isChecked());
		// Uncheck all empties the point set.
		longPress(0, R.id.nearby_uncheck_all);
		assertTrue(screen.navigator.getPointSet().isEmpty());
	}

	@Test
	public void pauseStopsGpsAndResumeRestartsIt() throws Exception {
		open(false);
		fix(38.2561, -85.7147, 1);
		// Pause sets the provider to "virtual" and drops GPS listening, so the next fix leaves the
		// latitude at 38.2561.
		menu(R.id.pause);
		assertEquals("virtual", summary(0));
		assertTrue(gps().getLocationUpdateListeners().isEmpty());
		fix(38.2571, -85.7147, 1);
		assertEquals(38.2561, screen.navigator.getLocation().getLatitude(), 1e-9);
		// Resume listens again, and the next fix at 38.2571 brings the "gps" provider and Walnut
		// St.
		menu(R.id.resume);
		assertFalse(gps().getLocationUpdateListeners().isEmpty());
		fix(38.2571, -85.7147, 1);
		assertEquals("gps", summary(0));
		assertEquals("Walnut St", summary(8));
		assertTrue(spoken().contains("Walnut St"));
	}

	@Test
	public void exploreListsStreetsAroundAndMovesThere() throws Exception {
		open(false);
		fix(38.2571, -85.7147, 1);
		menu(R.id.explore);
		// The explore dialog has id 1 and first lists 11 nearest streets, each with distance,
		// direction and the way it runs.
		ExploreDialog explore = (ExploreDialog) shown(1);
		ListView list = explore.getListView();
		assertEquals("Harrison Ave 31 yards west heading north and south", list.getItemAtPosition(5));
		assertEquals(11, list.getCount());
		Button mode = (Button) explore.findViewById(R.id.btn_explore_mode);
		assertEquals("Nearest streets", mode.getText());
		// The mode button switches to streets beyond 1 mile, leaving 8 entries.
		mode.performClick();
		idle();
		assertEquals("Streets beyond 1 mile", mode.getText());
		assertEquals(8, list.getCount());
		assertEquals("Polk Ave 79 yards north east", list.getItemAtPosition(1));
		// Picking an entry moves the position onto that street, longitude -85.714, and sets
		// exploreTitle. Go to then closes the dialog, pauses navigation and keeps the virtual
		// position.
		list.performItemClick(null, 1, 1);
		idle();
		Location polk = screen.navigator.getLocation();
		assertEquals(-85.714, polk.getLongitude(), 1e-9);
		assertEquals("POLK AVE", screen.exploreTitle);
		explore.findViewById(R.id.btn_explore_goto).performClick();
		idle();
		assertFalse(explore.isShowing());
		assertEquals("virtual", screen.navigator.getLocation().getProvider());
		assertEquals(polk.getLatitude(), screen.navigator.getLocation().getLatitude(), 1e-9);
		assertTrue(screen.navigationPaused);
	}

	@Test
	public void navigationModeWalksAndNudgesTheVirtualPosition() throws Exception {
		open(false);
		fix(38.2561, -85.7147, 1);
		Location from = screen.navigator.getLocation();
		// N turns navigation mode on, and its move dialog has id 9.
		key(KeyEvent.KEYCODE_N, 0);
		assertEquals("Navigation mode on", lastSpoken());
		Dialog moves = shown(9);
		key(KeyEvent.KEYCODE_DPAD_UP, 0);
		Location at = screen.navigator.getLocation();
		assertEquals("virtual", at.getProvider());
		// One step up moves 20 yards, which is 18.288 m.
		assertEquals(18.288, from.distanceTo(at), 0.1);
		moves.findViewById(R.id.east_button).performClick();
		idle();
		// The east button moves along bearing 90.
		assertEquals(90, at.bearingTo(screen.navigator.getLocation()), 0.01);
		// The increase button raises the step to 50 yards. With follow roads on, north lands
		// exactly on latitude 38.257.
		moves.findViewById(R.id.btn_increase_movement).performClick();
		assertEquals("50 yards", lastSpoken());
		moves.findViewById(R.id.cb_follow_roads).performClick();
		moves.findViewById(R.id.north_button).performClick();
		idle();
		assertEquals(38.257, screen.navigator.getLocation().getLatitude(), 1e-9);
		key(KeyEvent.KEYCODE_M, 0);
		// M opens the walker choice, and item 0 sets walkerIndex to 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, screen.walkerIndex);
		moves.cancel();
		idle();
		assertEquals("Navigation mode off", lastSpoken());
		// Row 15 is checked and selected. The right key then adds one thousandth of a minute:
		// 38.257° is 15.420′, so the result is 15.421′.
		screen.getListView().performItemClick(null, 15, 15);
		screen.getListView().setSelection(15);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(38.257 + 1 / 60000.0, screen.navigator.getLocation().getLatitude(), 1e-9);
		assertEquals("N 38 15.421", summary(15));
		longPress(15, R.id.nearby_set_dmf_precision);
		// Precision choice 5 makes the same key step a whole degree, from 38.257… to 39.257….
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(39.257 + 1 / 60000.0, screen.navigator.getLocation().getLatitude(), 1e-9);
		assertTrue(heard().contains("N 39"));
	}

	@Test
	public void searchRadiusStepsWithLimitTonesPickerAndGeobeamDialog() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		// This preference and the three sensors are set before open, so they are in place when the
		// screen launches.
		app.setBooleanPref(app.getString(R.string.settings_key_old_orientation), true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor[] used = { ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION),
				ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) };
		for (Sensor s : used)
			shadowOf(sensors).addSensor(s);
		open(true);
		fix(38.2561, -85.7147, 1);
		screen.getListView().setSelection(12);
		// Row 12 selected: right gives 300 yards, and right with Alt jumps to 30 miles.
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertTrue(spoken().contains("300 yards"));
		key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_ALT_ON);
		assertTrue(spoken().contains("30 miles"));
		assertEquals(0, tones);
		// A further right at the top plays one tone, and the setting value stays at 18.
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(1, tones);
		assertEquals(18, app.getDistanceSetting().getValue());
		longPress(12, R.id.nearby_set_radius);
		// Item 3 of the radius picker sets the distance value to 91.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(91, app.getDistanceValue());
		// the phone raised on its side starts geobeam, which offers the radius dialog
		app.setBooleanPref(app.getString(R.string.settings_key_geobeam_mode), true);
		// Four rounds of orientation (200, 0, 90) with the other two sensors at (0, 0, 9.8) open
		// the geobeam dialog, whose increase button speaks 150 yards.
		for (int i = 0; i < 4; i++)
			for (int s = 0; s < 3; s++)
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(used[s])
						.setValues(s == 0 ? new float[] { 200, 0, 90 } : new float[] { 0, 0, 9.8f }).build());
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.geobeam_increase_radius_btn).performClick();
		assertTrue(spoken().contains("150 yards"));
		// Volume down then sets the distance setting value to 3.
		key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		assertEquals(3, app.getDistanceSetting().getValue());
	}

	@Test
	public void watchTargetIsAnnouncedWhileMovingAndCleared() throws Exception {
		open(false);
		fix(38.2561, -85.7147, 1);
		// Before any watch is set, row 13's menu hides the clear item.
		assertFalse(rowMenu(13).findItem(R.id.nearby_clear_watch).isVisible());
		// Setting the watch checks row 13 and speaks the target at 0 yards.
		longPress(13, R.id.nearby_set_as_watch);
		assertTrue(((CheckBoxPreference) screen.prefs[13]).isChecked());
		assertEquals("71574 Birch St 0 yards north", lastSpoken());
		// Moving 0.001° north and 0.001° west is about 111 m and 87 m, roughly 141 m, reported as
		// 155 yards south east. A further 0.002° reports 0.3 miles.
		fix(38.2571, -85.7157, 6);
		assertTrue(heard().contains("71574 Birch St 155 yards south east"));
		fix(38.2591, -85.7177, 6);
		assertTrue(heard().contains("71574 Birch St 0.3 miles south east"));
		// Clearing the watch disables row 13, and later fixes never mention the target.
		longPress(13, R.id.nearby_clear_watch);
		assertFalse(screen.prefs[13].isEnabled());
		int said = spoken().size();
		fix(38.2561, -85.7147, 6);
		assertFalse(String.join(" ", spoken().subList(said, spoken().size())).contains("71574"));
	}

	@Test
	public void walkingOrNudgingPast180DegreesOnlySoundsTheLimit() throws Exception {
		open(false);
		// The fix starts a hundred-thousandth of a degree short of 180.
		fix(38.2561, 179.9999, 1);
		key(KeyEvent.KEYCODE_N, 0);
		// In navigation mode, east would cross 180, so only a tone plays and the longitude stays
		// put.
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(1, tones);
		assertEquals(179.9999, screen.navigator.getLocation().getLongitude(), 1e-9);
		shown(9).cancel();
		// With whole-degree precision on row 16, a right key press on that row is also stopped at
		// the limit: it gives a second tone and the longitude stays the same.
		longPress(16, R.id.nearby_set_dmf_precision);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		screen.getListView().setSelection(16);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertEquals(2, tones);
		assertEquals(179.9999, screen.navigator.getLocation().getLongitude(), 1e-9);
	}
}
