/*
 * Robolectric tests that drive the app from its start screen through a user's first jobs. They
 * cover accepting or declining the disclaimer, the first-focus checks for maps and GPS, the About
 * and Settings screens, map announcement settings, and guidance started by a map link. Each test
 * launches through Start.launch and reaches later screens with next() or menu(). Both helpers idle
 * the main looper before they read the next started intent. The one app instance keeps preferences
 * between steps inside a test. Tests that expect a screen past the disclaimer accept it first,
 * either directly or through installMaps.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Scanner;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.TestMaps;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Shared by every helper; preferences set through it are the ones the screens read.
	 */
	AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();

	/**
	 * Idling first lets a start posted by a click or menu handler get recorded. The next started
	 * intent then goes to Start.follow, and the Activity it returns is what callers step on with.
	 */
	Activity next() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		return Start.follow(app, shadowOf(app).getNextStartedActivity());
	}

	Activity menu(Activity screen, int id) throws Exception {
		// The RoboMenuItem carries only the id, which is all the screen's handler gets to dispatch
		// on.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		return next();
	}

	/** Taps the row of the preference with the given key, as a user does. */
	void tap(PreferenceActivity screen, int key) {
		// Idling first lets posted work, such as a screen that was just started, run before the
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.getListView();
		int i = 0;
		// Walks the adapter from row 0 until its item equals the preference found by key. The
		// index it reaches is then passed as both position and id of the click.
		while (!screen.findPreference(app.getString(key)).equals(list.getAdapter().getItem(i))) {
			i++;
		}
		list.performItemClick(null, i, i);
		// Idling after the click lets its effects, such as a dialog or a started screen, be in
		// place for the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean pref(int key) {
		return app.getBooleanPref(app.getString(key));
	}

	void installMaps() throws Exception {
		app.acceptDisclaimer();
		TestMaps.install(app);
	}

	@Test
	public void firstStartAsksTheDisclaimerOnce() throws Exception {
		// No disclaimer has been accepted yet, so the first launch shows the disclaimer screen.
		Activity screen = Start.launch(app);
		// The \A delimiter matches only at the start of input, so next() returns the whole raw
		// licence as one token.
		String licence = new Scanner(app.getResources().openRawResource(R.raw.ne_license)).useDelimiter("\\A").next();
		assertEquals(licence.trim(), ((TextView) screen.findViewById(R.id.disclaimer)).getText().toString().trim());
		// Declining has to finish the screen, start nothing and leave the accepted preference
		// false.
		screen.findViewById(R.id.decline_btn).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(pref(R.string.settings_key_disclaimer_accepted));

		// The second launch shows the disclaimer again because it was declined. Accepting stores
		// the preference and moves on to Nearby.
		Start.launch(app).findViewById(R.id.accept_btn).performClick();
		assertTrue(pref(R.string.settings_key_disclaimer_accepted));
		NearbyActivity nearby = (NearbyActivity) next();
		assertEquals("Street", nearby.findPreference(app.getString(R.string.loc_key_streetname)).getTitle());
		// A third launch goes straight to NearbyActivity, which is the "once" in the test's name.
		assertTrue(Start.launch(app) instanceof NearbyActivity);
	}

	@Test
	public void mapLinkThatStartsTheAppIsGuidedFromTheFirstFix() throws Exception {
		installMaps();
		// With the network preference off, the route has to come from the installed maps.
		app.setBooleanPref(app.getString(R.string.settings_key_network), false);
		// Reporting speech as initialised lets announcements be recorded.
		app.onInit(TextToSpeech.SUCCESS);
		// Borrows the NearbyGuidanceTest helpers by handing them this app and the screen launched
		// here.
		NearbyGuidanceTest user = new NearbyGuidanceTest();
		user.app = app;
		// A VIEW intent carrying the destination in its query, sent explicitly to NearbyActivity,
		// as a shared map link would arrive.
		user.screen = (NearbyActivity) Start.launch(app, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr=Office@40.0006,-74.999")).setClass(app, NearbyActivity.class));
		user.focus(true);
		// The first fix lies west of the destination, heading 90 (east).
		user.fix(40.00002, -75.0012, 90);
		user.await("Proceed on BIRCH ST", 0);
		// Walks east along one latitude in 10 steps, then north in 4 steps with heading 0, up to
		// the destination.
		user.walk(40.00002, -75.0012, 40.00002, -74.9992, 10, 90);
		user.walk(40.0001, -74.999, 40.0005, -74.999, 4, 0);
		// await returns the index of the arrival phrase. Only the speech before that index must be
		// free of rerouting; the spoken list is the failure message.
		int i = user.await("Office is on the right.", 0);
		assertFalse(user.spoken().toString(), user.spoken().subList(0, i).contains("Rerouting."));
	}

	@Test
	public void firstFocusWithoutMapsOpensTheDownloadScreen() throws Exception {
		app.acceptDisclaimer();
		// Focus on the start screen runs the first-focus checks. With no maps installed, they lead
		// to the download screen.
		Start.launch(app).onWindowFocusChanged(true);
		assertTrue(next() instanceof MapDownloadActivity);
	}

	@Test
	public void firstFocusWithMapsAndGpsOffOffersLocationSettings() throws Exception {
		installMaps();
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled("gps", false);
		Start.launch(app).onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Maps are present but GPS is off, so nothing is started. A dialog asks instead, and its
		// positive button opens the location source settings.
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dlg_title_gps_receivers), shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutShowsTheVersionAndClosesOnOk() throws Exception {
		app.acceptDisclaimer();
		Activity about = menu(Start.launch(app), R.id.about);
		// The version name comes from the package manager and is expected after the version label,
		// joined by one space.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(app.getString(R.string.version) + " " + version,
				((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.ok).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void settingsChooseTheVoiceAndRouteSettingsFollowWalkingMode() throws Exception {
		// A fake engine registered for the TTS_SERVICE intent, so the voice chooser has it as its
		// first entry.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "com.example.voice";
		engine.serviceInfo.name = "com.example.voice.Tts";
		engine.serviceInfo.nonLocalizedLabel = "Example voice";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), engine);
		app.acceptDisclaimer();
		PreferenceActivity settings = (PreferenceActivity) menu(Start.launch(app), R.id.settings);
		// Tapping the synth preference opens an alert dialog whose list shows engines by label.
		tap(settings, R.string.settings_key_choose_synth);
		ListView voices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Example voice", voices.getAdapter().getItem(0));
		voices.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The choice is stored as the engine's package name. The newest TextToSpeech must also
		// have been created with it as its requested engine, a field read by reflection.
		assertEquals("com.example.voice", app.getStringPref(app.getString(R.string.settings_key_choose_synth)));
		assertEquals("com.example.voice",
				ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mRequestedEngine"));

		tap(settings, R.string.settings_key_route_settings);
		PreferenceActivity route = (PreferenceActivity) next();
		// Turning pedestrian mode on must disable the four road-type options while heading
		// guidance stays enabled.
		tap(route, R.string.settings_key_pedestrian_mode);
		assertTrue(pref(R.string.settings_key_pedestrian_mode));
		for (int key : new int[] { R.string.settings_key_route_highways, R.string.settings_key_route_toll_roads,
				R.string.settings_key_route_ferries, R.string.settings_key_route_unpaved }) {
			assertFalse(route.findPreference(app.getString(key)).isEnabled());
		}
		assertTrue(route.findPreference(app.getString(R.string.settings_key_heading_guidance)).isEnabled());
	}

	@Test
	public void mapAnnouncementSettingsStoreTheirChoice() throws Exception {
		installMaps();
		MapActivity map = (MapActivity) menu(Start.launch(app), R.id.mapview);
		// The announcement settings open from the map screen's own menu, not from the start
		// screen's.
		PreferenceActivity announce = (PreferenceActivity) menu(map, R.id.announcement_settings);
		String country = app.getString(R.string.loc_key_country);
		// The old value is read from the screen's own shared preferences, with false when it is
		// unset.
		boolean was = announce.getPreferenceManager().getSharedPreferences().getBoolean(country, false);
		tap(announce, R.string.loc_key_country);
		// The tap flips the value, and the flipped value must land in the preferences file that
		// app.getAnnouncePrefsName names for the map's current width.
		assertEquals(!was, app.getSharedPreferences(app.getAnnouncePrefsName(map.getMapWidthMeters()), 0).getBoolean(country, was));
	}
}
