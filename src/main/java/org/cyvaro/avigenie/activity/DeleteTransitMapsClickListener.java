/*
 * Click handler that calls ManageSpaceActivity.performAction with the delete-transit-maps button
 * id, so the activity picks the action from that id.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

import org.cyvaro.avigenie.R;

final class DeleteTransitMapsClickListener implements View.OnClickListener {
	
	final ManageSpaceActivity activity;
	
	DeleteTransitMapsClickListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.performAction(R.id.delete_transit_maps_button);
	}
}
