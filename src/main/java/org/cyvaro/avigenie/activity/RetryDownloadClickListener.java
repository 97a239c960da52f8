/*
 * Retry handler that dismisses the dialog and restarts the download flow at storage selection
 * through MapDownloadActivity.selectStorage.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class RetryDownloadClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	RetryDownloadClickListener(final MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MapDownloadActivity.selectStorage(activity);
	}
}
