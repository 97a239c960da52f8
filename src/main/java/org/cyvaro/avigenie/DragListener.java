/*
 * Callbacks from DragGestureDetector for drag start, moves and a long press.
 */
package org.cyvaro.avigenie;

public interface DragListener {
	
	public void onDragStart();
	
	public void onDragMove(float x, float y, boolean touchEnd);
	
	public void onLongPress();
	
}
