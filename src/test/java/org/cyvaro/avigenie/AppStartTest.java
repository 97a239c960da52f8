/*
 * Robolectric tests of the application's start. One checks the first start's default settings, the
 * chosen storage and the engine flag. The other installs maps and checks that the engine opens on
 * their folder.
 */
package org.cyvaro.avigenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.cyvaro.avigenie.stubs.ShadowAVIGenieApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartWritesDefaultsAndPicksStorage() {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.getBooleanPref(app.getString(R.string.settings_key_self_voicing)));
		assertFalse(app.getBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted)));
		assertEquals(5, app.getIntPref(app.getString(R.string.settings_key_places_radius)));
		// The test expects the storage path to be the primary external storage directory.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), app.getSdCardPath());
		assertFalse(app.hasMapData());
		// No maps have been installed yet, so the native engine flag is still false.
		assertFalse(FileUtils.isNativeLoaded());
	}

	@Test
	public void mapsOf2013OpenTheEngineOnTheirFolders() throws Exception {
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		TestMaps.install(app);
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		// The expected path is canonical with a trailing slash, the form FileUtils.resolvePath
		// returns.
		assertEquals(new File(dir, "usa_can").getCanonicalPath() + "/", ShadowAVIGenieApplication.usaPath);
		assertTrue(FileUtils.isNativeLoaded());
	}
}
