/*
 * Holds an x,y pair, used both for positions and for the delta between two positions.
 */
package org.cyvaro.avigenie;

final class TouchPoint {

	final DragGestureDetector owner;
	
	float x;
	float y;

	TouchPoint(DragGestureDetector owner, float x, float y) {
		this.owner = owner;
		this.x = x;
		this.y = y;
	}
	
	
}
