package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Accepting cell data dismisses the dialog, sets activity.useCellData to true and then calls
 * startDownloadAfterWifiCheck with that flag in place.
 */
final class EnableDownloadClickListener implements DialogInterface.OnClickListener {
	
	final MapDownloadActivity activity;
	
	EnableDownloadClickListener(MapDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
		dialog.dismiss();
		activity.useCellData = true;
		activity.startDownloadAfterWifiCheck();
	}
}
