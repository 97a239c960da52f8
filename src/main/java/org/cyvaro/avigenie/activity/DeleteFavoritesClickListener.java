/*
 * Forwards a click to ManageSpaceActivity.performAction with the delete-favorites button id,
 * letting one method handle every button by id.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

import org.cyvaro.avigenie.R;

final class DeleteFavoritesClickListener implements View.OnClickListener {
	
	final ManageSpaceActivity activity;
	
	DeleteFavoritesClickListener(ManageSpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.performAction(R.id.delete_favorites_button);
	}
}
