/*
 * Robolectric tests that drive the map download from first launch to finished maps, using only the
 * app's screens, its service and its files. setUp starts the stub server, accepts the disclaimer,
 * gives the primary files directory free space and turns Wi-Fi on. Each test then walks the
 * dialogs with press and message, and either checks the intent that would start
 * MapDownloadAndUnzipService or runs that service on a worker thread through runService. After the
 * service runs, the test checks files, preferences, notifications and the screen it opens. Every
 * dialog helper idles the main looper first, so results posted from the background reach the
 * latest dialog before it is read.
 */
package org.cyvaro.avigenie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppConstants;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.service.MapDownloadAndUnzipService;
import org.cyvaro.avigenie.service.RemoteFile;
import org.cyvaro.avigenie.stubs.ShadowAVIGenieApplication;
import org.cyvaro.avigenie.stubs.Start;
import org.cyvaro.avigenie.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The map download: its screen, the download service, stopping it, updates, and manage space. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {

	/** The device's part: a second storage volume beside the primary one. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ShadowTwoVolumes extends ShadowContextImpl {
		/**
		 * The second volume; a test using this shadow must set it before the app asks for its
		 * volumes.
		 */
		static File second;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			return new File[] { getExternalFilesDir(type), second };
		}
	}

	AVIGenieApplication app;
	File files;
	/**
	 * The Nearby screen; kept so a test can still use its menu after the download screen has
	 * finished.
	 */
	Activity nearby;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		app.acceptDisclaimer();
		files = app.getExternalFilesDir(null);
		// The arguments are the total, free and available block counts;
		// tooLittleSpaceGivesTheNotice lowers the available count to 100 to force the space
		// notice.
		ShadowStatFs.registerStats(files, 2000, 1000, 1000);
		wifi(true);
	}

	/**
	 * Wi-Fi always reports CONNECTED and available, and only the connected flag follows on, so the
	 * app sees the same network either way except whether it is connected.
	 */
	void wifi(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
	}

	/**
	 * Idling first lets any dialog posted by a click or a background task become the latest one
	 * before it is read.
	 */
	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * String.valueOf turns a missing message into "null", so the await loops compare unequal and
	 * keep waiting instead of throwing.
	 */
	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/**
	 * The second dialog() call idles after the click, so whatever the click posts is shown before
	 * the caller looks.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		dialog();
	}

	/** Waits (up to 20 s) for a background task or thread to post its result. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s limit; each round also idles the main looper through
		// dialog(), which delivers what the background posted, and the final assertion fails the
		// test on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			dialog();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Launches the app, which opens the download screen at first focus; returns that screen. */
	Activity downloadScreen() throws Exception {
		nearby = Start.launch(app);
		// Focus is what makes the Nearby screen start the download screen, whose intent is then
		// followed.
		nearby.onWindowFocusChanged(true);
		return Start.follow(app, shadowOf(app).getNextStartedActivity());
	}

	/** Install (or Update) → the download warning → OK; returns the intent that starts the service. */
	Intent startDownload(Activity screen) throws Exception {
		// This first OK answers the install or update dialog; confirmDownload handles the warning
		// after it.
		press(DialogInterface.BUTTON_POSITIVE);
		return confirmDownload(screen);
	}

	Intent confirmDownload(Activity screen) throws Exception {
		String warning = app.getString(R.string.map_download_warning);
		// The warning can come after a background check, so it is awaited rather than read at
		// once.
		await(() -> warning.equals(message()));
		press(DialogInterface.BUTTON_POSITIVE);
		// The screen finishes only after handing the download to the service.
		await(screen::isFinishing);
		Intent intent;
		// Services started along the way are skipped until the download service's intent comes up.
		while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName()
				.equals(MapDownloadAndUnzipService.class.getName()));
		return intent;
	}

	/** The service as Android runs it: created, then its intent handled on a worker thread. */
	static Thread work(ServiceController<MapDownloadAndUnzipService> service, Intent intent) {
		// onHandleIntent is reached by reflection, on its own thread, so the test thread stays
		// free to idle the looper and press buttons while the download runs.
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
				ClassParameter.from(Intent.class, intent)));
		worker.start();
		return worker;
	}

	/** Runs the service to its end (then Android destroys it); returns the screen it opens. */
	Activity runService(Intent intent) throws Exception {
		ServiceController<MapDownloadAndUnzipService> service = Robolectric.buildService(
				MapDownloadAndUnzipService.class, intent).create();
		// At most 60 s for the whole download and unzip; destroy follows, as Android does once the
		// intent is handled.
		work(service, intent).join(60000);
		service.destroy();
		return Start.follow(app, shadowOf(app).getNextStartedActivity());
	}

	static String read(File file) throws IOException {
		// trim drops the newline that write appends, so read gives back exactly the text passed to
		// write.
		return new String(Files.readAllBytes(file.toPath())).trim();
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), (text + "\n").getBytes());
	}

	@Test
	@Config(shadows = ShadowTwoVolumes.class)
	public void firstStartOffersTheDownloadAndStartsTheService() throws Exception {
		// Telephony is enabled below so the cellular choice is offered, and Wi-Fi is off so the
		// first dialog offers install or limited use.
		ShadowTwoVolumes.second = ShadowEnvironment.addExternalDir("card2/Android/data/org.cyvaro.avigenie/files");
		ShadowStatFs.registerStats(ShadowTwoVolumes.second, 2000, 1000, 1000);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		wifi(false);
		Activity screen = downloadScreen();
		assertEquals(app.getString(R.string.maps_install_or_limited), message());
		press(DialogInterface.BUTTON_POSITIVE);
		// One entry per volume; item 1 is the second volume, as the last assertion confirms
		// through the SD card path.
		assertEquals(2, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(app.getString(R.string.ask_cell_data), message());
		// Declining cell data leads to the Wi-Fi warning, whose OK opens the Wi-Fi settings for a
		// result.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.wifi_warning), message());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		// Wi-Fi comes on before the settings result returns, so the screen goes on to the download
		// warning.
		wifi(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Intent service = confirmDownload(screen);
		// The default is true, so this fails if the extra is missing as well as when it is true.
		assertFalse(service.getBooleanExtra(app.getString(R.string.key_use_cell_data), true));
		assertEquals(ShadowTwoVolumes.second.getAbsolutePath(), app.getSdCardPath());
	}

	@Test
	public void serviceDownloadsAndUnzipsTheMaps() throws Exception {
		runService(startDownload(downloadScreen()));
		assertEquals(app.getString(R.string.map_download_finished), message());
		assertEquals("20130702", app.getMapVersion());
		// The download records the maps' size in map_size; 8192 is the figure written for the stub
		// server's files.
		assertEquals("8192", read(new File(files, "map_size")));
		assertTrue(new File(files, "usa_can/placeholder.txt").isFile());
		// The temp directory holding the zips is removed once they are unzipped.
		assertFalse(new File(files, "temp").exists());
		NotificationManager nm = (NotificationManager) app.getSystemService("notification");
		assertEquals(app.getString(R.string.complete), shadowOf(nm).getNotification(R.id.download_service_id).tickerText);
		app.onCreate(); // OK on the complete screen ends the process: the next start loads the maps
		assertTrue(app.hasMapData());
		// The path is canonical and ends in a slash.
		assertEquals(new File(files, "usa_can").getCanonicalPath() + "/", ShadowAVIGenieApplication.usaPath);
	}

	@Test
	public void stopDownloadFromTheNearbyMenu() throws Exception {
		Intent intent = startDownload(downloadScreen());
		wifi(false); // the download waits for the network
		// The worker is started by hand, not through runService, so the test can stop the service
		// while it waits.
		ServiceController<MapDownloadAndUnzipService> service = Robolectric.buildService(
				MapDownloadAndUnzipService.class, intent).create();
		Thread worker = work(service, intent);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MapDownloadAndUnzipService.class);
		// The Nearby menu checks running services to choose between download and stop, so the
		// service is listed as running.
		shadowOf((ActivityManager) app.getSystemService("activity")).setServices(Collections.singletonList(running));
		NotificationManager nm = (NotificationManager) app.getSystemService("notification");
		String waiting = app.getString(R.string.md_wifi_lost);
		// The notification appears only once the worker reaches the wait, so it is checked for
		// null before its ticker.
		await(() -> shadowOf(nm).getNotification(R.id.download_service_id) != null
				&& waiting.equals(shadowOf(nm).getNotification(R.id.download_service_id).tickerText));
		Menu menu = shadowOf(nearby).getOptionsMenu();
		// onPrepareOptionsMenu is called directly to recompute which items are visible now that
		// the service is listed.
		nearby.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.map_download_stop).isVisible());
		assertFalse(menu.findItem(R.id.map_download).isVisible());
		shadowOf(nearby).clickMenuItem(R.id.map_download_stop);
		Activity stop = Start.follow(app, shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.map_download_stop_warning), message());
		// The negative button of the stop warning is the one that stops the download, as the
		// asserts below show.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(stop.isFinishing());
		assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
		// Destroying the service is what ends the worker's wait; joining within 10 s proves it.
		service.destroy();
		worker.join(10000); // the wait for the network ends with the service
		assertFalse(worker.isAlive());
		// A stopped download opens no complete screen and leaves no map data.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(app.hasMapData());
	}

	@Test
	public void aServerThatSendsNoDateStillGivesTheLength() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			// The reply to the one-byte range request is 206 with Content-Range "bytes 0-0/5000";
			// getLength must report the total after the slash, 5000.
			ex.getResponseHeaders().set("Content-Range", "bytes 0-0/5000");
			ex.sendResponseHeaders(206, 1);
			ex.getResponseBody().write('x');
			ex.close();
		});
		server.start();
		try {
			assertEquals(5000, new RemoteFile(new URL("http://localhost:" + server.getAddress().getPort() + "/toc.cfg")).getLength());
		} finally {
			// Stopping in finally releases the port even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void upToDateOrOlderMapsOfferTheUpdate() throws Exception {
		app.setSdCardPath(files.getAbsolutePath());
		// 20130702 is the version the stub download installs, so the screen reports the maps as up
		// to date.
		write(new File(files, "map_version"), "20130702");
		Start.follow(app, new Intent(app, MapDownloadActivity.class));
		assertEquals(app.getString(R.string.maps_up_to_date), message());
		write(new File(files, "map_version"), "20130101");
		new File(files, "usa_can").mkdir();
		// onCreate reloads the maps, now older and with a usa_can directory, so the map path is
		// set again.
		app.onCreate();
		assertNotNull(ShadowAVIGenieApplication.usaPath);
		nearby = Start.launch(app);
		nearby.onWindowFocusChanged(true);
		// The check for newer maps runs after focus; two seconds of looper time let it post the
		// maps_available notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		NotificationManager nm = (NotificationManager) app.getSystemService("notification");
		// The notification's pending intent holds the intent that opens the download screen, which
		// is then followed.
		Intent offer = shadowOf(shadowOf(nm).getNotification(R.id.maps_available_id).contentIntent).getSavedIntent();
		Activity screen = Start.follow(app, offer);
		assertEquals(app.getString(R.string.maps_update_or_use_old), message());
		startDownload(screen);
		// Starting the update unloads and deletes the old maps before the service runs.
		assertNull(ShadowAVIGenieApplication.usaPath);
		assertFalse(new File(files, "usa_can").exists());
		assertFalse(app.hasMapData());
	}

	@Test
	public void manageSpaceResetsSettingsAndDeletesData() throws Exception {
		// Android's "Manage space" button opens this screen, here while the app runs
		nearby = Start.launch(app);
		String radius = app.getString(R.string.settings_key_places_radius);
		// 9 differs from the default of 5, so the reset can be seen.
		app.setIntPref(radius, 9);
		// Opening and closing the adapter creates the "landmarks" database that the favorites
		// button deletes.
		new LandmarksDbAdapter(app).open().close();
		File transit = new File(files, "transit/city.db");
		transit.getParentFile().mkdirs();
		write(transit, "db");
		// The activity named as the manifest's manage space activity.
		Activity space = Start.follow(app, new Intent().setClassName(app, app.getApplicationInfo().manageSpaceActivityName));
		space.findViewById(R.id.delete_transit_maps_button).performClick();
		assertEquals(app.getString(R.string.dlg_prompt_delete_transit_maps), message());
		// Cancelling must leave the transit file in place; the same button is then confirmed.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(transit.exists());
		space.findViewById(R.id.delete_transit_maps_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(transit.exists());
		space.findViewById(R.id.delete_favorites_button).performClick();
		assertEquals(app.getString(R.string.dlg_prompt_delete_favorites), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(Arrays.asList(app.databaseList()).contains("landmarks"));
		space.findViewById(R.id.default_settings_button).performClick();
		assertEquals(app.getString(R.string.dlg_prompt_default_settings), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, app.getIntPref(radius));
	}

	@Test
	public void stoppedDownloadResumesAtItsFile() throws Exception {
		// The intent is taken before the leftover state is written, so the service alone meets
		// that state when it runs.
		Intent service = startDownload(downloadScreen());
		// left by a download stopped while fetching the second zip
		new File(files, "data").mkdir();
		write(new File(files, "data/placeholder.txt"), "kept");
		new File(files, "temp").mkdir();
		write(new File(files, "temp/usa_can.zip"), "part");
		// The resume point: target path, release, the file in progress and the 4096 bytes already
		// fetched.
		app.getSharedPreferences(AppConstants.downloadType, 0).edit().putString("path", files.getAbsolutePath())
				.putInt("release", 20130702).putString("current_file", "usa_can.zip").putLong("bytes_downloaded", 4096).commit();
		runService(service);
		assertEquals(app.getString(R.string.map_download_finished), message());
		// The first zip's unpacked file still says "kept", so it was not fetched and unzipped
		// again.
		assertEquals("kept", read(new File(files, "data/placeholder.txt")));
		assertTrue(new File(files, "usa_can/placeholder.txt").isFile());
	}

	@Test
	public void unreachableServerGivesTheNoticeOrAFailedDownload() throws Exception {
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector refuse = new ProxySelector() { // the server's host through a closed port
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		};
		ProxySelector.setDefault(refuse);
		try {
			Activity screen = downloadScreen();
			press(DialogInterface.BUTTON_POSITIVE);
			String notice = app.getString(R.string.wifi_properly);
			// The screen checks the server in the background, so the notice is awaited.
			await(() -> notice.equals(message()));
			press(DialogInterface.BUTTON_NEUTRAL);
			assertTrue(screen.isFinishing());
			// The direct route is back while the download is started, so the screen's check passes
			// and reaches the warning.
			ProxySelector.setDefault(direct);
			shadowOf(nearby).clickMenuItem(R.id.map_download);
			Intent service = startDownload(Start.follow(app, shadowOf(app).getNextStartedActivity()));
			// Refused again for the service itself, which must end with the failed message.
			ProxySelector.setDefault(refuse);
			runService(service);
			assertEquals(app.getString(R.string.md_failed), message());
		} finally {
			// Restored in finally so a failure here leaves no proxy for later tests.
			ProxySelector.setDefault(direct);
		}
		assertFalse(app.hasMapData());
		// With both failed and disk full set, the complete screen shows the no-space message.
		Start.follow(app, new Intent(app, MapDownloadCompleteActivity.class)
				.putExtra(app.getString(R.string.md_key_failed), true).putExtra(app.getString(R.string.md_key_disk_full), true));
		assertEquals(app.getString(R.string.md_no_space), message());
	}

	@Test
	public void tooLittleSpaceGivesTheNotice() throws Exception {
		// Only 100 available blocks; the second figure in the notice is the first less what those
		// blocks hold.
		ShadowStatFs.registerStats(files, 2000, 100, 100);
		Activity screen = downloadScreen();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> message().startsWith("The maps need"));
		assertEquals("The maps need 1.06 MB of free space. Free up 647 kB and try again.", message());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
	}
}
