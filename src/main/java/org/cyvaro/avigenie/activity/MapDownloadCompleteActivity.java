/*
 * Shows the final download result once the map service has stopped. onResume reads the failed and
 * disk-full intent extras to choose between the finished, no-space and failed messages. It then
 * waits for the service before showing a dialog that cannot be cancelled, and whose button handler
 * gets the failure flag.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;

public class MapDownloadCompleteActivity extends Activity {

    private AVIGenieApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (AVIGenieApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    /* Display an alert with appropriate messages */
    @Override
    protected void onResume() {
        super.onResume();

        Intent in = getIntent();
        boolean failed =
                in.getBooleanExtra(getString(R.string.md_key_failed), false);

        String error = getString(R.string.map_download_finished);

        if (failed) {
            // The disk-full extra is consulted only when failed is true; without failed it is
            // ignored and the finished message is shown.
            if (in.getBooleanExtra(getString(R.string.md_key_disk_full), false)) {
                error = getString(R.string.md_no_space);
            } else {
                error = getString(R.string.md_failed);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_download));
        builder.setMessage(error);
        builder.setCancelable(false);

        builder.setNeutralButton(getString(android.R.string.ok),
                new MapDownloadCompleteClickListener(this, failed));

        /*
         * Before we attempt to display the finished message,
         * hold up until the map service has completely finished.
         */
        while (app.isMapServiceRunning()) {
            try {
                Thread.sleep(1000);

            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace, and the loop keeps polling.
                e.printStackTrace();
            }
        }

        builder.create();
        builder.show();
    }
}
