package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the transit data server http://maps.transit.example/Transit/1.1/: serves
 * transit.db (the city index) and <city>.db, each built with SQLite at start from
 * stubs/data/transit/<name>.sql and dated by that file. Range and Last-Modified as StubServer.sendFile.
 */
final class TransitSite implements HttpHandler {

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Long> dates = new HashMap<String, Long>();

	TransitSite(File dir) throws Exception {
		for (File sql : dir.listFiles((d, name) -> name.endsWith(".sql"))) {
			String name = sql.getName().replaceFirst("\\.sql$", ".db");
			File db = File.createTempFile("transit", ".db");
			db.delete();
			// the driver is used directly: DriverManager refuses drivers from another class loader (Robolectric's)
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties());
					Statement s = c.createStatement()) {
				s.executeUpdate(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
			}
			files.put(name, Files.readAllBytes(db.toPath()));
			dates.put(name, sql.lastModified());
			db.delete();
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.startsWith("/Transit/1.1/") ? path.substring(13) : "";
		if (!files.containsKey(name))
			StubServer.send(ex, 404, "text/plain", "not found");
		else
			StubServer.sendFile(ex, files.get(name), dates.get(name));
	}
}
