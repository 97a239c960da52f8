package org.cyvaro.avigenie.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.cyvaro.avigenie.service.NearbyService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, on the host Robolectric (there is no device here): starts the replacement web servers,
 * lets the device report OpenGL ES 2.0, and launches the app as Android does: the Application, then
 * the manifest's MAIN/LAUNCHER activity, following each activity it starts. Prints what the screen
 * shows and writes target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity screen = launch(RuntimeEnvironment.getApplication());
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + screen.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Launches the app as Android does, after the host's part: the device reports OpenGL ES 2.0
	 * (MapView needs it) and a bindService to NearbyService gets the service's binder. Follows each
	 * activity started and returns the one on screen.
	 */
	public static Activity launch(Application app) throws Exception {
		return launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Launches the app with the given intent, such as a link another app sends. */
	public static Activity launch(Application app, Intent intent) throws Exception {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		Intent bind = new Intent(app, NearbyService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(NearbyService.class, bind).create().get().onBind(bind));
		return follow(app, intent);
	}

	/** Starts the activity of the intent and each one it starts in turn; returns the one on screen. */
	public static Activity follow(Application app, Intent intent) throws Exception {
		Activity screen = null;
		while (intent != null) {
			Activity next = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			if (!next.isFinishing() || screen == null) {
				screen = next;
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
		return screen;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
