/*
 * Runs on the Timer thread and only posts message 0 to the detector's handler, so the long-press
 * check runs on that handler's thread.
 */
package org.cyvaro.avigenie;

import android.os.Message;

import java.util.TimerTask;

final class DragTimerTask extends TimerTask {

	final DragGestureDetector owner;
	
	DragTimerTask(DragGestureDetector owner) {
		super();
		this.owner = owner;
	}

	
	@Override
	public final void run() {
		Message message = this.owner.handler.obtainMessage(0);
		
		this.owner.handler.sendMessage(message);
	}

}
