/*
 * States of DragGestureDetector: idle, or a drag in progress.
 */
package org.cyvaro.avigenie;

enum DragState {
	
	neutral,
	
	dragging
}
