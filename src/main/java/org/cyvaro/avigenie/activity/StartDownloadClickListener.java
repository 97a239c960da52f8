/*
 * Dismisses the dialog and then calls MapDownloadActivity.prepareDownload, moving the download
 * flow on to its preparation step.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class StartDownloadClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	StartDownloadClickListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.prepareDownload();
	}
}
