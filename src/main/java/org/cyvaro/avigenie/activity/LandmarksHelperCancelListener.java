/*
 * When the load dialog is cancelled, asks the AbstractLandmarksActivityHelper to stop its current
 * load through cancelLoad.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class LandmarksHelperCancelListener implements DialogInterface.OnCancelListener {  
	
	final AbstractLandmarksActivityHelper helper;
	
	LandmarksHelperCancelListener(AbstractLandmarksActivityHelper helper) { 
		this.helper = helper;
	}  
	
	@Override  
	public void onCancel(final DialogInterface dialog) {
		helper.cancelLoad();   
	}
}
