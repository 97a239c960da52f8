package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	@Test
	public void scratch() throws Exception {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.onCreate();
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		app.setBooleanPref(app.getString(R.string.settings_key_network), false);
		Activity screen = Start.launch(app);
		System.out.println("Screen: " + screen.getClass() + " " + screen.getTitle());
		print(screen.getWindow().getDecorView());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(38.2565);
		l.setLongitude(-85.7514);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("loc " + ((NearbyActivity) screen).getCurrentLocation());
		print(screen.getWindow().getDecorView());
		screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mapview));
		MapActivity map = (MapActivity) Start.follow(app, shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("map " + map.navigationService + " focus " + map.hasWindowFocus() + " sel " + map.selectedLocation + " loc " + map.location);
		View c = map.findViewById(R.id.map_view_container);
		System.out.println("container " + c.getWidth() + "x" + c.getHeight() + " width m " + map.getMapWidthMeters());
		map.onWindowFocusChanged(true);
		Object svc = org.robolectric.util.ReflectionHelpers.getField(map.navigationService, "service");
		System.out.println("width m " + map.getMapWidthMeters() + " range " + org.robolectric.util.ReflectionHelpers.getField(svc, "distanceRange"));
		int[] o = new int[2]; c.getLocationOnScreen(o);
		View mv = ((ViewGroup) c).getChildAt(0);
		System.out.println("origin " + o[0] + "," + o[1] + " mapview " + mv.getWidth() + "x" + mv.getHeight());
		android.speech.tts.TextToSpeech tts = org.robolectric.util.ReflectionHelpers.getField(app, "tts");
		System.out.println("spoken so far " + shadowOf(tts).getSpokenTextList());
		float cx = o[0] + 160, cy = o[1] + 207;
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, cx, cy, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, 2, cx - 50, cy, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, 2, cx - 100, cy, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 30, 1, cx - 100, cy, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after pan sel " + map.selectedLocation + " spoken " + shadowOf(tts).getSpokenTextList());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
