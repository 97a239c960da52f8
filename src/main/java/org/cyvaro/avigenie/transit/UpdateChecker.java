/*
 * Compares a local transit file's modification time with that of its remote copy on a background
 * thread and, when the remote one is newer, asks TransitDownloadService to fetch it.
 * TransitDatabase starts one per file open and shares its directory and context, so the check runs
 * alongside the open rather than blocking it.
 */
package org.cyvaro.avigenie.transit;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.net.URL;

import org.cyvaro.avigenie.service.RemoteFile;
import org.cyvaro.avigenie.service.TransitDownloadService;

final class UpdateChecker extends Thread {
    final TransitDatabase database;
    private final String fileName;
    private final String baseUrl;

    UpdateChecker(TransitDatabase database, String fileName, String baseUrl) {
        super();
        this.database = database;
        this.fileName = fileName;
        this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        final File file = new File(database.directory, fileName);
        try {
            final URL url = new URL(baseUrl + fileName);
            final RemoteFile remoteFile = new RemoteFile(url);
            long remoteLastMod = remoteFile.getLastModified();
            // File.lastModified gives 0 for a missing file, so a file not yet on disk is fetched
            // whenever the remote time exceeds 7,200,000 ms.
            long localLastMod = file.lastModified();
            // Download only when the remote file is more than two hours newer
            if (remoteLastMod > localLastMod + 120 * 60 * 1000) {
                Intent intent = new Intent(database.context, TransitDownloadService.class);
                intent.putExtra("directory", database.directory);
                intent.putExtra("url", baseUrl);
                intent.putExtra("filename", fileName);
                database.context.startService(intent);
            }
        }
        catch (Exception e) {
            Log.d("NearbyExplorer", "checkForUpdates(String, String)");
            e.printStackTrace();
        }
    }
}
