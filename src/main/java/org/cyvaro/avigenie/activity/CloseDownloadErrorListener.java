/*
 * Button handler for a MapDownloadActivity dialog: it dismisses the dialog, then finishes the
 * activity, ignoring which button fired.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadErrorListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadErrorListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        activity.finish();
	}
}
