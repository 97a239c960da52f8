package org.cyvaro.avigenie.ngapi;

/**
 * Side of the road on which the arrival point lies.
 */
public enum RoadSide {

	/**
	 * Default when parity probing cannot decide.
	 */
	side_unknown,
	side_left,
	side_right
}
