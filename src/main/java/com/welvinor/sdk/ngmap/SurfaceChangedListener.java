/*
 * Callback that NGMapView runs after its GL surface is created or resized.
 */
package com.welvinor.sdk.ngmap;

public interface SurfaceChangedListener {
	
	public void onChanged();
}
