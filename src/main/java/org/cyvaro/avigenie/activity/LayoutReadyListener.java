package org.cyvaro.avigenie.activity;

import android.view.View;
import android.view.ViewTreeObserver;

final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final MapActivity activity;
	
	private final View view;
	
	LayoutReadyListener(MapActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public void onGlobalLayout() {
		// this is the callback that is called when the layout
	    // has been invalidated, as it is called after a layout is done.
	    // This means we can just get the height here and a valid value.
        activity.updateMapBounds();
        // Called after updateMapBounds, so the width read next reflects the laid-out view.
        MapActivity.warmUp();
        // Sets the zoom from the width in meters of the fresh bounds.
        activity.setZoomForWidth(activity.getMapWidthMeters());
        
        // Remove it, otherwise it will keep getting
	    // called (and wasting clock cycles) on every layout
        view.getViewTreeObserver().
        removeGlobalOnLayoutListener(this);
	}
	
}
