package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.service.MapDownloadAndUnzipService;

/*
 * This activity displays a dialog if the user taps on the map download
 * notification bar, asking whether the download should
 * continue or be cancelled.
 */

public class MapDownloadNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* Ask whether to continue or cancel the download. */
    @Override
    protected void onResume() {
        super.onResume();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_download));
        builder.setMessage(getString(R.string.map_download_stop_warning));

        // Continue only closes this dialog; Cancel goes through the stop listener.
        builder.setPositiveButton(getString(R.string.continue_button_txt),
                new MapDownloadNotificationFinishListener(this));
        builder.setNegativeButton(getString(R.string.cancel_button_txt),
                new MapDownloadNotificationStopListener(this));

        builder.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /* Stop the download service and close this activity. */
    static void stopDownloadAndFinish(MapDownloadNotificationActivity activity) {
        // Stopping the service ends the running download before the activity closes.
        activity.stopService(new Intent(activity, MapDownloadAndUnzipService.class));
        activity.finish();
    }
}
