/*
 * Map surface backed by a native renderer. resume binds the native map to this view at a start
 * position before the base view resumes, and pause stops the base view before freeing the native
 * side. Native code reports taps through mapClickCallback, which wraps the coordinates in a
 * Location and posts it to the static MapHandler; that handler only calls MapActivity.onIdle.
 * viewToLocation and the camera-distance methods forward to native calls, passing this view as the
 * map object.
 */
package org.cyvaro.avigenie.ngapi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvinor.sdk.ngmap.NGMapView;
import com.welvinor.sdk.ngmap.SurfaceChangedListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cyvaro.avigenie.R;

public class MapView extends NGMapView implements SurfaceChangedListener{
	/**
	 * Created when the class loads, so it uses the looper of the thread that first loads MapView.
	 */
	private static Handler handler = new MapHandler();
	
    static Context context;
    
	public MapView(Context context){
	
		super(context);
		// Static, so each new instance replaces the context used by every instance for string
		// lookups.
		MapView.context = context;

		
	}
	
	public final void resume(Location initialLocation) {
	   init(this, initialLocation.getLatitude(), initialLocation.getLongitude());
	   
	   super.onResume();
	   
	   Log.v("Map", "resume (" + initialLocation.getLatitude() +
		           ", " + initialLocation.getLongitude() + ")");
	}	

	public final void pause() {
	   super.onPause();
	   dealloc();
	}
	
	/**
	 * Takes longitude first and is not called from Java here. The message uses what 0, with the
	 * Location as its object.
	 */
	private void  mapClickCallback(double lon, double lat) {

	    Location lmap = new Location(context.getString(R.string.fake_provider_virtual));

	    lmap.setLatitude(lat);
	    lmap.setLongitude(lon);

	    final Message m = handler.obtainMessage(0, lmap);

	    handler.sendMessage(m);
	}	
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){

		Log.v("Map", "onMapSurfaceCreated");
		super.onSurfaceCreated(gl, config);
	}
	@Override
	public final void onChanged(){
		
		Log.v("Map", "onSurfaceChanged()");
	}
	//overridden callback
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height){

		super.onSurfaceChanged(gl, width, height);
		Log.v("Map", "onSurfaceChanged(...)");
	}
	
	public void showLonLat(double lont, double lat){
		Log.v("Map", "showLonLat");
	}
	private native void init(NGMapView mapObj, double initLatitude, double initLongitude);
	private native void dealloc();
    
    private native Location viewToWorld(NGMapView obj, int x, int y);
    
    public final Location viewToLocation(int x, int y) {

        // The native result is stamped with the virtual provider name and the current wall-clock
        // time.
        final Location returnValue = viewToWorld(this, x, y);
        returnValue.setProvider(context.getString(R.string.fake_provider_virtual));
        returnValue.setTime(System.currentTimeMillis());
        return returnValue;
    }
    
    private native double mvGetCameraDistance(NGMapView obj);
    private native void mvSetCameraDistance(NGMapView obj, double d);
    
    public final float getCameraDistance() {
        
        // The native double is narrowed to float here, although the setter accepts a double.
        return (float) mvGetCameraDistance(this);
    }
    
    public final void setCameraDistance(double d) {
        
    	mvSetCameraDistance(this, d);
    }
	
	
}
