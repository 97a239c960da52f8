/*
 * On cancellation, only dismisses the dialog; the stored ManageSpaceActivity reference is not used
 * by onCancel.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	
	final ManageSpaceActivity activity;
	
	DismissCancelListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();	
	}
	
}
