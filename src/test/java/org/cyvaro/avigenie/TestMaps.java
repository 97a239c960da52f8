package org.cyvaro.avigenie;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Maps present for a test: the map_version the engine opens on, then the Application's start again. */
public final class TestMaps {

	public static void install(AVIGenieApplication app) throws IOException {
		File dir = new File(app.getSdCardPath() + app.getDataFolderSuffix());
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "map_version"));
		// This is the release the engine opens on; the download tests compare against the same
		// value.
		w.write("20130702\n");
		w.close();
		// A second onCreate loads the new maps without a process restart.
		app.onCreate();
	}
}
