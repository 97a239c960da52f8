/*
 * Holds shared string constants: a documentation address, a version string and a download type.
 */
package org.cyvaro.avigenie;

public final class AppConstants {

	public static final String documentation_path = "http://maps.example/";
	
	public static String version = "20130702";
	public static String downloadType = "map_download";
}
