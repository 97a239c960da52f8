/*
 * View click handler that forwards the default-settings button's resource id to
 * ManageSpaceActivity.performAction, where actions are dispatched by id.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

import org.cyvaro.avigenie.R;

final class DefaultSettingsClickListener implements View.OnClickListener {
	
	final ManageSpaceActivity activity;
	
	DefaultSettingsClickListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		 activity.performAction(R.id.default_settings_button);
	}
}
