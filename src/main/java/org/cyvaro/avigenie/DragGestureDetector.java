/*
 * Turns hover events into a drag: hover enter starts it, hover moves are reported only after a
 * pause and a large enough step, and hover exit reports the final point. A Timer ticks every 100
 * ms through DragTimerTask, which posts to DragTimeoutHandler. That handler reads state, timedOut
 * and lastEventTime from this class and fires onLongPress once the pointer has stayed still for
 * 3000 ms. setSize gives the screen size used for the step test.
 */
package org.cyvaro.avigenie;

import android.os.Handler;
import android.view.MotionEvent;

import java.util.Timer;

public final class DragGestureDetector {

	final long longPressDelay = 300;
	final long longPressTimeout = 3000;
	
	
	/**
	 * Minimum step as a fraction of the smaller screen side; on 480x800 that is 24 pixels in x or
	 * y.
	 */
	final float dragTolerance = 0.05f;

	final int initialDelay = 0;
	
 	Timer timer = null;
	DragTimerTask timerTask = null;
	
	Handler handler = null;
	
	DragState state = DragState.neutral;
	
	DragListener listener = null;

	long lastEventTime = 0;

	TouchPoint lastPoint;

	
	boolean timedOut = false;
	
	int width;
	int height;


	public DragGestureDetector(DragListener listener) {

		
		this.listener = listener;

		this.timer = new Timer();
		
		this.resetState();

		this.handler = new DragTimeoutHandler(this);

	}


	public final boolean handleEvent(MotionEvent event) {

		boolean result = true;
		
		switch (this.state) {

			case neutral:{
	
				switch (event.getActionMasked()) {
	
					case MotionEvent.ACTION_HOVER_ENTER:{

						if (this.timerTask == null) {
							
						 	this.timerTask = new DragTimerTask(this);
							
						 	// Ticks start at once and repeat every 100 ms until resetState cancels
						 	// the task.
						 	this.timer.schedule(this.timerTask, 0, 100);
						}
	
						this.state = DragState.dragging;
	
						this.lastPoint = new TouchPoint(this, event.getX(), event.getY());

	
						this.listener.onDragStart();
						
						// The start point goes to the listener at once, with accept false.
						this.dispatchMove(this.lastPoint.x, this.lastPoint.y, false);


						this.lastEventTime = event.getEventTime();
						
						break;
					}

				}
				
				break;
			}

			
			case dragging:{
	
				switch (event.getActionMasked()) {
	
					case MotionEvent.ACTION_HOVER_MOVE:{
						
						TouchPoint currentPoint = new TouchPoint(this, event.getX(), event.getY());

						// A move counts only 300 ms or more after the last reported one; earlier
						// moves are dropped, not queued.
						if (event.getEventTime() - this.lastEventTime >= this.longPressDelay) {

							boolean hasChanged = false;
							
							TouchPoint delta = this.delta(this.lastPoint, currentPoint);
							
							// If width or height is still zero, the float division gives infinity
							// for any nonzero step, so every step counts.
							if(Math.abs(delta.x) / Math.min(this.width, this.height) >=dragTolerance 
									|| Math.abs(delta.y) / Math.min(this.width, this.height) >= dragTolerance)
							{
								hasChanged = true;
							}
							
							
							if (hasChanged) {
								
								this.dispatchMove(currentPoint.x, currentPoint.y, false);

								
								this.lastEventTime = event.getEventTime();
								
								
								this.lastPoint = currentPoint;

								
								// Clearing timedOut lets another long press fire after the next
								// still period.
								this.timedOut = false;
							}
						}

						break;
					}

					
					case MotionEvent.ACTION_HOVER_EXIT:{

						// The exit point is reported with accept true, then the task stops and the
						// state returns to neutral.
						this.dispatchMove(event.getX(), event.getY(), true);

						this.resetState();

						break;
					}
				}
				
				break;
			}
	
			default:{
				result = false;
			}
		}
		
		return result;
	}
	

	/**
	 * Also cancels the Timer, which cannot be restarted.
	 */
	public final void cancelTimers() {

		this.resetState();

		if (this.timerTask != null) {
			
			this.timerTask.cancel();
			
			this.timerTask = null;
		}

		if (this.timer != null) {
			this.timer.cancel();
			
			this.timer = null;
		}
	}


	private void resetState() {

		if (this.timerTask != null) {

			this.timerTask.cancel();
			this.timerTask = null;
		}

		this.timedOut = false;
		
		this.state = DragState.neutral;
	}

	
	private void dispatchMove(float srcX, float srcY, boolean accept) {

		this.listener.onDragMove(srcX, srcY, accept);
	}


	
	private TouchPoint delta(TouchPoint pt1, TouchPoint pt2) {

		float deltaX = pt2.x - pt1.x;
		float deltaY = pt2.y - pt1.y;

		return new TouchPoint(this, deltaX, deltaY);
	}

	
	public final void setSize(int w, int h) {

		this.width = w;
		this.height = h;
	}
	
	
}
