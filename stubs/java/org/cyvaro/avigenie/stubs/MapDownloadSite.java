package org.cyvaro.avigenie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the map download server http://downloads.example/Maps/: the table of contents
 * toc_<version>.cfg and one zip per folder of stubs/data/maps (usa_can/, data/), built at start.
 * The version comes from stubs/data/maps/map_version; Range and Last-Modified as StubServer.sendFile.
 */
final class MapDownloadSite implements HttpHandler {

	/** Space the app keeps free beyond the unzipped size. */
	private static final long PADDING = 1048576;

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private long lastModified, size4k, size32k;

	MapDownloadSite(File maps) throws IOException {
		File versionFile = new File(maps, "map_version");
		String version = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.US_ASCII).trim();
		lastModified = versionFile.lastModified();
		File[] dirs = maps.listFiles(File::isDirectory);
		Arrays.sort(dirs);
		StringBuilder toc = new StringBuilder();
		String mapDirs = "";
		for (int i = 0; i < dirs.length; i++) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				add(out, dirs[i], dirs[i].getName() + "/");
			}
			files.put(version + "/" + dirs[i].getName() + ".zip", zip.toByteArray());
			toc.append("file").append(i + 1).append('=').append(dirs[i].getName()).append(".zip\n");
			mapDirs += (i > 0 ? "," : "") + dirs[i].getName();
		}
		// a new map version is a new release: the app then clears the old map folders
		files.put("toc_" + version + ".cfg", ("release=" + version + "\nMapVersion=" + version + "\nServerDir=" + version
				+ "/\nMapDirs=" + mapDirs + "\nUncompressed4K=" + size4k + "\nUncompressed32K=" + size32k
				+ "\npadding=" + PADDING + "\n" + toc).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Zips a folder, each directory entry before the files in it, and counts the unzipped sizes. */
	private void add(ZipOutputStream out, File dir, String name) throws IOException {
		ZipEntry folder = new ZipEntry(name);
		folder.setTime(dir.lastModified());
		out.putNextEntry(folder);
		out.closeEntry();
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				add(out, child, name + child.getName() + "/");
				continue;
			}
			ZipEntry entry = new ZipEntry(name + child.getName());
			entry.setTime(child.lastModified());
			out.putNextEntry(entry);
			out.write(Files.readAllBytes(child.toPath()));
			out.closeEntry();
			size4k += (child.length() + 4095) / 4096 * 4096;
			size32k += (child.length() + 32767) / 32768 * 32768;
			lastModified = Math.max(lastModified, child.lastModified());
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] file = path.startsWith("/Maps/") ? files.get(path.substring(6)) : null;
		if (file == null)
			StubServer.send(ex, 404, "text/plain", "not found");
		else
			StubServer.sendFile(ex, file, lastModified);
	}
}
