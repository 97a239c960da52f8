package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String t = ((TextView) view).getText().toString();
			System.out.println("  " + (t.length() > 60 ? t.substring(0, 60) : t));
		}
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}

	static void show(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("SCREEN " + a.getClass().getSimpleName() + " '" + a.getTitle() + "' finishing=" + a.isFinishing());
		print(a.getWindow().getDecorView());
	}

	static void click(PreferenceActivity a, String key) {
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + key);
	}

	@Test
	public void explore2() throws Exception {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
		ri.serviceInfo = new android.content.pm.ServiceInfo();
		ri.serviceInfo.packageName = "com.example.voice";
		ri.serviceInfo.name = "com.example.voice.Tts";
		ri.serviceInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		ri.serviceInfo.applicationInfo.packageName = "com.example.voice";
		ri.nonLocalizedLabel = "Example voice";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), ri);
		app.acceptDisclaimer();
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.onCreate();
		shadowOf((LocationManager) app.getSystemService("location")).setProviderEnabled("gps", false);
		Activity s = Start.launch(app);
		show(s);
		s.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d + " " + (d == null ? "" : shadowOf(d).getTitle()));
		if (d instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			System.out.println("after yes next=" + shadowOf(app).getNextStartedActivity());
		}
		s.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		PreferenceActivity set = (PreferenceActivity) Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(set);
		click(set, app.getString(R.string.settings_key_choose_synth));
		d = ShadowDialog.getLatestDialog();
		System.out.println("synth dialog " + d);
		print(d.getWindow().getDecorView());
		android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
		lv.performItemClick(null, lv.getCount() - 1, lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("synth pref " + app.getStringPref(app.getString(R.string.settings_key_choose_synth)));
		System.out.println("requested " + org.robolectric.util.ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mRequestedEngine"));
		click(set, app.getString(R.string.settings_key_route_settings));
		PreferenceActivity route = (PreferenceActivity) Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(route);
		click(route, app.getString(R.string.settings_key_pedestrian_mode));
		System.out.println("ped " + app.getBooleanPref(app.getString(R.string.settings_key_pedestrian_mode)) + " highways enabled " + route.findPreference(app.getString(R.string.settings_key_route_highways)).isEnabled());
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mapview));
		Activity map = Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(map);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.announcement_settings));
		PreferenceActivity ann = (PreferenceActivity) Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(ann);
		click(ann, app.getString(R.string.loc_key_country));
		System.out.println(app.getSharedPreferences(app.getAnnouncePrefsName(0), 0).getAll());
	}

	@Test
	public void xexplore() throws Exception {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		Activity s = Start.launch(app);
		show(s);
		s.findViewById(R.id.decline_btn).performClick();
		System.out.println("after decline: finishing=" + s.isFinishing() + " next=" + shadowOf(app).getNextStartedActivity());
		s = Start.launch(app);
		show(s);
		s.findViewById(R.id.accept_btn).performClick();
		s = Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(s);
		System.out.println("accepted " + app.getBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted)));
		s.onWindowFocusChanged(true);
		System.out.println("after focus next=" + shadowOf(app).getNextStartedActivity());
		System.out.println("gps providers " + ((LocationManager) app.getSystemService("location")).getProviders(true));
		s = Start.launch(app);
		show(s);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		Activity about = Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(about);
		about.findViewById(R.id.ok).performClick();
		System.out.println("about finishing " + about.isFinishing());
		s.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Activity set = Start.follow(app, shadowOf(app).getNextStartedActivity());
		show(set);
	}
}
