/*
 * On the thread whose looper built it, checks whether a drag has stayed still for the long-press
 * timeout. If so, it calls onLongPress once, until the next accepted move resets timedOut.
 */
package org.cyvaro.avigenie;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class DragTimeoutHandler extends Handler {

	final DragGestureDetector owner;
	
	DragTimeoutHandler(DragGestureDetector owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		
		switch (msg.what) {
			
			case 0:{
				
				if (this.owner.state == DragState.dragging) {
		
					if (this.owner.timedOut == false) {
				
						// MotionEvent times use the uptimeMillis clock, so the two compare
						// directly.
						if (SystemClock.uptimeMillis() - this.owner.lastEventTime >= this.owner.longPressTimeout) {
		
							this.owner.listener.onLongPress();
			
							this.owner.timedOut = true;
						}
					}
				}
				
				break;
			}
		}
	}

	
}
