/*
 * Handler that ignores message contents and calls MapActivity.onIdle for every message it
 * receives.
 */
package org.cyvaro.avigenie.ngapi;

import android.os.Handler;
import android.os.Message;

import org.cyvaro.avigenie.activity.MapActivity;

final class MapHandler extends Handler{
	
	
	@Override
	public final void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		MapActivity.onIdle();
		
	}

}
