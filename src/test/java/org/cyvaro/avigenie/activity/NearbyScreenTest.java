package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileWriter;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NearbyScreenTest {

	AVIGenieApplication app;
	NearbyActivity screen;

	NearbyActivity open() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.onCreate();
		app.onInit(TextToSpeech.SUCCESS);
		screen = (NearbyActivity) Start.launch(app);
		idle();
		return screen;
	}

	void idle() {
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l != Looper.getMainLooper()) shadowOf(l).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(5);
		l.setAltitude(100);
		l.setSpeed(1.5f);
		l.setBearing(90);
		Bundle b = new Bundle();
		b.putInt("satellites", 7);
		l.setExtras(b);
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	void dump() {
		for (int i = 0; i < 20; i++) {
			Preference p = screen.prefs[i];
			System.out.println(i + " " + p.getTitle() + " [" + ((android.preference.CheckBoxPreference) p).isChecked() + "] " + p.getSummary());
		}
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		System.out.println("spoken: " + tts.getSpokenTextList());
	}

	@Test
	public void explore() throws Exception {
		open();
		System.out.println("navigator " + screen.navigator + " focus " + screen.hasWindowFocus());
		dump();
		fix(40.4405, -79.9959);
		dump();
		Thread.sleep(1000);
		fix(40.4405, -79.9959);
		dump();
		System.out.println(screen.navigator.getLocation());
	}
}
