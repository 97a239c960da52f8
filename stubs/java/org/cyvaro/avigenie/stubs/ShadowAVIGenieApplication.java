package org.cyvaro.avigenie.stubs;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stands in for the native map engine's start and release in AVIGenieApplication (ngInit and
 * ngDealloc of the ngapi2_4 library), so the Application starts under Robolectric. Being a
 * shadow also makes its System.loadLibrary calls no-ops. It records the map folders the engine
 * was opened on.
 */
@Implements(AVIGenieApplication.class)
public class ShadowAVIGenieApplication extends ShadowApplication {

	public static String usaPath;
	public static String dataPath;

	@Implementation
	protected void ngInit(String usaPath, String dataPath) {
		ShadowAVIGenieApplication.usaPath = usaPath;
		ShadowAVIGenieApplication.dataPath = dataPath;
	}

	@Implementation
	protected void ngDealloc() {
		usaPath = null;
		dataPath = null;
	}
}
