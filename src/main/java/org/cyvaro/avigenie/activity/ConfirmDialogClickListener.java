/*
 * Confirm-button handler for ManageSpaceActivity: it dismisses the dialog first, then runs the
 * activity's performConfirmedAction.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
	
	final ManageSpaceActivity activity;
	
	ConfirmDialogClickListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();	
		activity.performConfirmedAction();	
	}
}
