package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileWriter;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.stubs.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NearbyGuidanceTest {
	AVIGenieApplication app;
	NearbyActivity screen;

	@Before
	public void start() throws Exception {
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), false);
		app.onCreate();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		screen = (NearbyActivity) Start.launch(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(double lat, double lon, float bearing, float speed) throws Exception {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setBearing(bearing);
		l.setSpeed(speed);
		l.setAccuracy(5);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void explore() throws Exception {
		System.out.println("screen " + screen + " nav " + screen.navigator);
		fix(40.0, -75.0, 0, 1);
		fix(40.0001, -75.0, 0, 1);
		fix(40.0002, -75.0, 0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		System.out.println("spoken " + shadowOf(tts).getSpokenTextList());
		System.out.println("loc " + screen.navigator.getLocation() + " keys " + screen.navigator.getPointSet());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("providers " + lm.getProviders(false)+ " tts "+org.robolectric.util.ReflectionHelpers.getField(app, "ttsReady"));
		for (int i = 0; i < 20; i++) System.out.println(i + " " + screen.prefs[i].getTitle() + ": " + screen.prefs[i].getSummary()+ " " + ((android.preference.CheckBoxPreference)screen.prefs[i]).isChecked());
	}
}
