/*
 * Maps the tapped dialog row back to its action id through the task's actions list, whose order
 * matches the dialog labels, then performs that action on the landmark.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.places.Place;

final class MapSearchLandmarkActionClickListener implements DialogInterface.OnClickListener {
	final MapSearchLandmarkActionsTask task;
	private final Place landmark;

	MapSearchLandmarkActionClickListener(MapSearchLandmarkActionsTask task, Place landmark) {
		this.task = task;
		this.landmark = landmark;
	}

	@Override
	public final void onClick(DialogInterface dialog, int optionIndex) {
		this.task.activity.performAction(((Integer) this.task.actions.get(optionIndex)), this.landmark);
	}
}
