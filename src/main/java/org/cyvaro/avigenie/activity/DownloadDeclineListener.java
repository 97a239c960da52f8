/*
 * When the user declines cell data, dismisses the dialog, clears activity.useCellData, then calls
 * startDownloadAfterWifiCheck with the flag already false.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class DownloadDeclineListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	DownloadDeclineListener(final MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {		
		dialog.dismiss();
		// Set before the call below so startDownloadAfterWifiCheck runs with the flag already
		// false.
		activity.useCellData = false;
		activity.startDownloadAfterWifiCheck();
	}	
}
