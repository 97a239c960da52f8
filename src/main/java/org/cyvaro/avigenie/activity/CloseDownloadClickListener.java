/*
 * Button handler that dismisses the clicked dialog and then finishes MapDownloadActivity,
 * whichever button index is passed in.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CloseDownloadClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	CloseDownloadClickListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
