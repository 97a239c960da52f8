/*
 * Downloads one file per intent from a base URL plus file name into a directory, resuming into a
 * .part file and renaming it when done. IntentService runs onHandleIntent on a worker thread, one
 * intent at a time, and the fileName set there picks updateNotification's text. Socket errors
 * retry every 10 seconds; any other exception ends the attempt.
 */
package org.cyvaro.avigenie.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.activity.NearbyActivity;

public class TransitDownloadService extends IntentService {
  private final String logTag = "TransitDownloadService";
  private String fileName;
  private NotificationManager notificationManager;

  public TransitDownloadService() {
    super("downloadsvc");
  }

  @Override
  public void onCreate() {
    String s = getString(R.string.transit_map_sync);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    Notification n = new Notification(R.drawable.icon, s, System.currentTimeMillis());
    Intent i = new Intent(this, NearbyActivity.class);

    PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
    n.setLatestEventInfo(this, getString(R.string.ne_download), s, pi);

    // Posting under R.id.download_service_id lets updateNotification replace this notification
    // later by using the same id.
    startForeground(R.id.download_service_id, n);
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String surl = intent.getStringExtra("url");

    fileName = intent.getStringExtra("filename");
    File dir = new File(intent.getStringExtra("directory"));
    if (!dir.exists()) {
      dir.mkdir();
    }

    File tmp = new File(dir, fileName + ".part");
    File tgt = new File(dir, fileName);

    boolean download = true;
    while (download) {
      try {
        RemoteFile rf = new RemoteFile(new URL(surl + fileName));
        // The file is downloaded when the server copy is newer than the target, or when a partial
        // file is left over; File.lastModified is 0 for a missing target. The request starts at
        // the size of the .part file.
        if (rf.getLastModified() > tgt.lastModified() || tmp.exists()) {
          InputStream is = rf.openStream(tmp.length());
          Log.v(logTag, "downloading data");
          // The stream is opened in append mode so resumed bytes follow those already saved.
          FileOutputStream fos = new FileOutputStream(tmp, true);
          byte[] buf = new byte[64 * 2048];

          int percent = -1;
          for (int len; (len = is.read(buf)) != -1;) {
            // Progress uses the size on disk before this chunk is written, and a value is shown
            // only when it is a multiple of 10 and differs from the last one, so 40 appears once.
            int tmpPercent = (int) ((int) tmp.length() * 100L / rf.getLength());

            if ((tmpPercent % 10 == 0) && percent != tmpPercent) {
              percent = tmpPercent;
              Log.v(logTag, "percent complete: " + percent);
              updateNotification(percent);
            }
            fos.write(buf, 0, len);
          }
          fos.flush();
 
          fos.close();
          is.close();
          updateNotification(100);
          // The file is renamed into place only after the whole stream is written, and it takes
          // the server's time so the next check sees it as current.
          tmp.renameTo(tgt);
          tgt.setLastModified(rf.getLastModified());
          Log.v(logTag, "downloading finished");
        }
        download = false;
      }
      catch (SocketException e) {
        Log.v(logTag, "exception in downloadData, retrying");
        try {
          // sleep 10 seconds and try again
          Thread.sleep(10000);
        }
        catch (InterruptedException e1) {
          Log.v(logTag, "retry failed, sleep interrupted");
          download = false;
        }
      }
      catch (Exception e) {
        Log.v(logTag, "exception in downloadData, giving up");
        e.printStackTrace();
        download = false;
      }
    }
  }

  private void updateNotification(int percent) {
    String s;
    // Files whose name contains transit get only a completion notice; the others show each
    // reported percentage, passed as the format argument.
    if (fileName.contains("transit")) {
      if (percent < 100) {
        return;
      }
      else {
        s = getString(R.string.updated_city_list_complete);
      }
    }
    else {
      if (percent < 100) {
        s = String.format(getString(R.string.transit_map_sync) + " " + getString(R.string.percent_complete), percent);
      }
      else {
        s = getString(R.string.city_transit_map_complete);
      }
    }

    long when = System.currentTimeMillis();

    Notification n = new Notification(R.drawable.icon, s, when);
    Intent i = new Intent(this, NearbyActivity.class);
    PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
    n.setLatestEventInfo(this, getString(R.string.ne_download), s, pi);
    notificationManager.notify(R.id.download_service_id, n);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
