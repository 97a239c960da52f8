package org.cyvaro.avigenie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.stubs.Start;
import org.cyvaro.avigenie.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TransitJobsTest {

	@Test
	public void explore() throws Exception {
		StubServer.start();
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		File dir = app.getExternalFilesDir(null);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		w.write("20130702\n");
		w.close();
		app.setSdCardPath(dir.getAbsolutePath());
		app.onCreate();
		app.acceptDisclaimer();
		System.out.println("transit path " + app.getTransitPath() + " providers " + ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getProviders(false));
		Activity a = Start.launch(app);
		System.out.println("screen " + a + " " + a.getTitle());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.2561);
		fix.setLongitude(-85.7143);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("loc " + ((NearbyActivity) a).getCurrentLocation());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.transit));
		Activity sel = Start.follow(app, shadowOf(app).getNextStartedActivity());
		System.out.println("sel " + sel + " " + sel.getTitle());
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		android.content.Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("svc " + i + " " + i.getExtras());
			if (i.getComponent().getClassName().endsWith("TransitDownloadService")) {
				org.robolectric.Robolectric.buildService(org.cyvaro.avigenie.service.TransitDownloadService.class, i).create().startCommand(0, 1);
				Thread.sleep(2000);
			}
		}
		System.out.println(java.util.Arrays.toString(new File(app.getTransitPath()).list()));
		System.out.println(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
		System.out.println(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
	}
}
