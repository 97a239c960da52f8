/*
 * Hosts a MapView in the map container and binds to NearbyService on each resume, releasing the
 * binding, speech listener and view on each pause. Touches inside the computed map bounds are
 * counted by pointer. A one-finger gesture re-centres the service's tracked location. A two-finger
 * gesture that changes the camera distance by at least 10% speaks the new width, resets the
 * service radius and reloads the announcement preferences for that width. Drag and long-press
 * callbacks from DragGestureDetector move the tracked location and record an area name. The bounds
 * fields stay zero until updateMapBounds runs on window focus, so until then no touch counts as
 * inside the map.
 */
package org.cyvaro.avigenie.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.cyvaro.avigenie.DragGestureDetector;
import org.cyvaro.avigenie.DragListener;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.listeners.SpeechListener;
import org.cyvaro.avigenie.navigation.KeyValue;
import org.cyvaro.avigenie.navigation.LocationFix;
import org.cyvaro.avigenie.ngapi.MapView;
import org.cyvaro.avigenie.service.NearbyListener;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.avigenie.service.NearbyServiceBinder;

/****
 * Implemented program logic for the map and announcement views
 */
public class MapActivity extends AbstractPositionListenerActivity implements 
    SpeechListener, 
    DragListener, 
    NearbyListener 
{
	
	/**
	 * Converts raw motion events into the onDragStart, onDragMove and onLongPress callbacks below;
	 * its timers are cancelled in onDestroy.
	 */
	private DragGestureDetector gestureHandler;
	
	/** View for the current map */
	private MapView mapView; 
	
	/** connection to the announement service */
	private ServiceConnection serviceConnection; 
	
	/** Current screen orientation */
	private int orientation; 
	
	/** Width of the view in pixels */
	private int viewWidth;
	
	/** Height of the view in pixels */
	private int viewHeight;
	
	/** Map window X offset to screen origin */
	private int viewScreenX;
	
	/** Map window Y offset to screen origin */
	private int viewScreenY;
	
    /** compass setting handed to the service on pause */
    boolean selfVoicingWasOn;    
    
    /**
     * Utterance id for the width announcement; onSpeechStart and onSpeechEnd compare against it to
     * toggle suppressAnnounce.
     */
    final String mapWidthKey = "MapWidth";
    
    /** announcement service binding */
    NearbyServiceBinder navigationService = null;
    	
	/** enables announcement of active preference labels via key input*/
	private boolean keyAnnouncementEnabled = false;
	
	/** state passed with the last enable notification; when set, volume keys go to the system */
	private boolean keyAnnouncementFocus = false;
	
	/** holds the last area name set by a long press */
	private String lastAnnounced = ""; 
	
	/** holds the location info last returned by the service */	
	LocationFix pendingInfo = null; 
	
	/** enables setting the area name on a long press */
	boolean longPressEnabled = false; 
	
	/** number of pointers in the current motion event */
	int pointerCount = 0; 
	
	/** maximum number of pointers in the current motion event */
	int maxPointers = 0; 
	
	/** initial zoom of a drag sequence */
	double startZoom = 0.0; 
	
	/** current camera distance of the map */
	double zoom = 1000.0; 
	
	/** location selected by the user via touch */
	Location selectedLocation = null; 
	
	/** time stamp of the last received entries */
	long lastUpdateTime = 0L; 
	
	/** announcement preferences for the current map width */
	SharedPreferences prefs = null; 
	
	/** true while the map width is being spoken */
	boolean suppressAnnounce = false; 
	
    
    /****
     * Initializes the views for this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapview);
    	this.setTitle(R.string.title_map_view);
        mapView = new MapView(this);
        gestureHandler = new DragGestureDetector(this);
        
        orientation = getResources().getConfiguration().orientation;
    }
    
    /****
     * Called when this activity is being terminated
     */
    @Override
    protected void onDestroy() {
    	gestureHandler.cancelTimers();
    	super.onDestroy();
    }
    
    /****
     * Responsible for starting running sub-services
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// initialize the client-server connection
        serviceConnection = new MapServiceConnection(this);            
        Intent startupIntent = new Intent(this, NearbyService.class);
        bindService(startupIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	
        LinearLayout layout = (LinearLayout)findViewById(R.id.map_view_container);
    	// Restores the centre location and camera distance saved by the previous onPause.
    	mapView.resume(location);
    	mapView.setCameraDistance(zoom);
    	layout.addView(mapView);
    	app.addSpeechListener(this);
    } 
    
    /****
     * Handles actions to be performed when the window closes
     */
    @Override
    protected void onPause() {
    	// The centre and zoom are read before mapView.pause so the next onResume can reopen the
    	// map at the same place and scale.
    	location = mapView.viewToLocation(viewWidth/2, viewHeight/2);
    	zoom = mapView.getCameraDistance();
    	mapView.pause();
    	app.removeSpeechListener(this);
		if (navigationService != null) {
			navigationService.stopAllFeedback();
			// The service stops calling back into this activity before the binding is released
			// below.
			navigationService.removeListener(this);
			navigationService.setSelfVoicing(selfVoicingWasOn);
		}
		unbindService(serviceConnection);
		serviceConnection = null;

    	LinearLayout layout = (LinearLayout)findViewById(R.id.map_view_container);
    	// Detaches the MapView so that addView in the next onResume does not add a view that
    	// already has a parent, which Android rejects.
    	layout.removeAllViews();
        super.onPause();	
    }
    
    /****
     * Handles actions to be performed when 
     * another activity requests using this one
     */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent.hasExtra(this.getString(R.string.key_iac_goto_location))) {
			SuperLoc loc = (SuperLoc) intent.getParcelableExtra(this.getString(R.string.key_iac_goto_location));
			// selectedLocation shares this same Location object, so menu actions open at the
			// requested place.
			super.location = new Location(loc);
			this.selectedLocation = super.location;        	
		}
	}	
	
	protected final void showMessage(String title, String message) {

		FileUtils.showMessage(this, title, message, null);		
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	protected final void onError(String message) {
	    
		this.runOnUiThread(new ShowErrorRunnable(this, message));		
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapview_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean networkAvailable = app.getBooleanPref(getString(R.string.settings_key_network));
		// Country search is offered only while the network setting is on; onKeyDown applies the
		// same check to the 'c' key.
		menu.findItem(R.id.country_search).setEnabled(networkAvailable);
		return true;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
	    switch (item.getItemId()) {
	    
	    	case R.id.settings:
	        	openSettings();
	        	break;
	    	case R.id.favorites:
	    		openFavorites();	    	
	    		break;
	    	case R.id.map_search:
	    	    openMapSearch();
	            break;
	    	case R.id.country_search:
	    	    openCountrySearch();
	            break;	    	    	
	    	case R.id.announcement_settings:
	            openAnnouncementSettings();
	    	    break;	    	    	
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	public static void onIdle() {
		
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean result;
		
    	int type = event.getActionMasked(); 
    	// HOVER_EXIT goes to the gesture handler even outside the map, so a hover leaving the map
    	// still reaches it.
    	boolean inside = 
			(type == MotionEvent.ACTION_HOVER_EXIT) ||	
			this.isInsideMap(event.getX(), event.getY());    	
    	
    	if (inside) {
    		result = gestureHandler.handleEvent(event);
    		// When the handler does not consume an event inside the map, false is returned and the
    		// event never reaches the superclass.
    		if (!result) {
    			return result;
    		}
    	}
    	result = super.dispatchGenericMotionEvent(event);
    	return result;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
    	boolean isUp = false;
    	boolean inside = this.isInsideMap(event.getX(), event.getY());    	
    	
    	// Touches outside the map bounds bypass the pointer bookkeeping entirely.
    	if (!inside) {
    		return super.dispatchTouchEvent(event);
    	}

    	switch (event.getActionMasked()) {
    		
    		case MotionEvent.ACTION_CANCEL:
				pointerCount = 0;
	    		// A cancelled gesture is rewritten as an up, so both the superclass and the isUp
	    		// handling below treat it as finished.
	    		event.setAction(MotionEvent.ACTION_UP);
	    		isUp = true;
    			break;
    			
	    	case MotionEvent.ACTION_DOWN:
	    		pointerCount = 1;
	    		maxPointers = 1;
	    	    // The distance at the start of the gesture is the baseline for the 10% zoom test
	    	    // on release.
	    	    startZoom = mapView.getCameraDistance();
	    		break;
	    		
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		// A repeated pointer-down with an unchanged count returns false without
	    		// dispatching to the superclass.
	    		if (pointerCount == event.getPointerCount()) {
	    			return result;
	    		}
	    			
	    		pointerCount = event.getPointerCount();
	    		maxPointers = Math.max(pointerCount, maxPointers);
	    		break;
	    		
	    	case MotionEvent.ACTION_POINTER_UP:
	    		pointerCount--;
	    		break;

	    	case MotionEvent.ACTION_UP:
	    		isUp = true;
	    		pointerCount = 0;
	    		break;
    	}
    	
    	result = super.dispatchTouchEvent(event);
    	
    	if (isUp) {
    		// maxPointers records the most fingers seen during the gesture, so a pinch that ends
    		// with one finger still counts as two.
    		if (maxPointers == 1) {
    			moveMapTo(mapView.viewToLocation(viewWidth/2, viewHeight/2));
    			this.selectedLocation = mapView.viewToLocation(viewWidth/2, viewHeight/2);
    		}
    		else if ((maxPointers == 2)) {
    			// Relative zoom change, for example startZoom 1000 and a final distance 850 give
    			// 0.15, which passes; 950 gives 0.05, which does not.
    			double factor = Math.abs(mapView.getCameraDistance() - startZoom)/startZoom; 
    			if ((factor >= .10) && (navigationService != null)) {
    		    	navigationService.clearPoints();
    		    	float meters = this.getMapWidthMeters();
    				HashMap<String,String> paramMap = new HashMap<String,String>();
    				// The utterance id lets onSpeechStart recognise this width announcement
    				// and set suppressAnnounce.
    				paramMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.mapWidthKey);
    				navigationService.speakWithParams("width " + GeoUtils.formatDistance(meters), paramMap);
    				this.setZoomForWidth(meters);
    		        this.loadPreferences();
    			}
    		}		
    	}
    	
    	return result;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void onDataReceived(LinkedHashMap entries, long time) {

	   	 // Entry key 8 is the only entry edited; a value beginning with "Unknown" is blanked
	   	 // before the announcement is composed.
	   	 if (entries.containsKey(8)) {
	   		 KeyValue kv = (KeyValue)entries.get(8);
	   		 if (kv.value.startsWith("Unknown")) {
	   			 kv.value = "";
	   		 }
	   	 }
		
		if (navigationService.composeAnnouncement(entries).length() > 0) {
			
			// Points are cleared only once per new batch time, and not while the width is being
			// spoken, so a repeated batch or a width announcement is not cut off.
			if (time != lastUpdateTime) {
				if (!suppressAnnounce) {
					navigationService.clearPoints();					
				}
				lastUpdateTime = time;
			}
			navigationService.announce(entries);
		}
	}
		
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isReady() {
		return false;
	}	
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public final void onUpdate() {
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public final boolean shouldIntercept(boolean found) {
		// Intercepts only when nothing was found and this window has focus.
		return (found) ? false : this.hasWindowFocus();
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isActive() {
		return this.hasWindowFocus();
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
    public final void onGeobeamStart(boolean active) {
		this.keyAnnouncementEnabled = true;
		this.keyAnnouncementFocus = active;		
	}

	/**  
	 * {@inheritDoc}
	 */
	@Override
    public final void onGeobeamStop() {
		this.keyAnnouncementEnabled = false;
		this.keyAnnouncementFocus = false;		
	}

	/**  
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean result = true;
		
		switch(event.getKeyCode()) {
			// Volume keys step the announcement distance only on key-down, after onGeobeamStart
			// and while its flag was false; otherwise they reach the system.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyAnnouncementEnabled) && 
						(!this.keyAnnouncementFocus)) {
					// navigationService is not null-checked here, so this relies on
					// onGeobeamStart only arriving while the service is bound.
					navigationService.clearPoints();
					this.speakWidth(true);
				} else {
					result = super.dispatchKeyEvent(event);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyAnnouncementEnabled) && 
						(!this.keyAnnouncementFocus)) {
					navigationService.clearPoints();
					this.speakWidth(false);
				} else {
					result = super.dispatchKeyEvent(event);
				}
				break;
			default:
				result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Only acts when the network setting is on and the service is bound. When stepDistance refuses
	 * the step, a limit sound plays instead, chosen by direction. Otherwise the new distance
	 * becomes the service radius and its label is spoken.
	 */
	private void speakWidth(boolean increase) {
		
    	if (app.getBooleanPref(getString(R.string.settings_key_network))) {
    		if (navigationService != null) {
    			if (!app.stepDistance(increase)) {
    				if (!increase)
    					FileUtils.playLowerLimit();
    				else
    					FileUtils.playUpperLimit();
    				
    			} else {
        			navigationService.setRadius(app.getDistanceValue());
        			navigationService.speak(app.getDistanceLabel());        				
	    		}
			}
		}
	}

	@Override
	public final void onMessage(String uid) {
		
	}
    
    /**  
	 * {@inheritDoc}
	 */
	@Override
    public final void onDragStart() {
		if (navigationService != null) {
			HashSet<Integer> labels = new HashSet<Integer>();
			labels.add(8);
			// A drag restores the point set to label key 8 alone.
			navigationService.restorePointSet(labels);
		}
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
    public final void onDragMove(float x, float y, boolean isFinal) {
		
		boolean refresh = true;
		if (navigationService != null) {
			// Intermediate positions move the tracked location under the finger; only the final
			// position becomes selectedLocation.
			if (!isFinal) {
				moveMapTo(screenToLocation(x,y));
				LocationFix fix = navigationService.getTrackedLocation();
				// A fix that is not locked to an intersection, not snapped and has an address
				// becomes pendingInfo, the candidate for onLongPress.
				if (!fix.intersectionLock && !fix.isSnapped && fix.hasAddress){
					pendingInfo = fix;
					// When the area part equals the one last set by a long press,
					// FileUtils.feedback(3000L) replaces the click.
					if (lastAnnounced.equals(fix.addressParts[5])) {
						FileUtils.feedback(3000L);
						refresh = false;
					}
				}
			} else {
				this.selectedLocation = screenToLocation(x, y);
			}
			if (refresh)
				FileUtils.click();
		}
	}	    
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
    public final void onLongPress() {
		// Needs longPressEnabled from loadPreferences and a pendingInfo from an earlier drag;
		// "Unknown" or an unchanged value sets nothing.
		if (longPressEnabled && (pendingInfo != null)) {
			String value = pendingInfo.addressParts[5];
			if (!value.equals("Unknown") && !value.equals(lastAnnounced)) {
				lastAnnounced = value;
				FileUtils.feedback(100L);
				if (navigationService != null) {
					navigationService.speak(getString(R.string.set));
				}
			}
		}
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int newOrientation = newConfig.orientation;
		// Only a real orientation change registers the listener, which receives the container's
		// next global layout so work can follow the new measurements.
		if (newOrientation != orientation) {
			orientation = newOrientation;
			View view = findViewById(R.id.map_view_container);
			view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, view));
		}
	}	
	
	/**  
	 * Performs screen coordinate and map window size calculations 
	 */
	final void updateMapBounds() {

        // compute the on-screen bounds for the map
		View view = findViewById(R.id.map_view_container);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		viewScreenX = location[0];
		viewScreenY = location[1];     
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		Display display = getWindowManager().getDefaultDisplay();
        // The gesture detector is given the whole display size, not the map container size.
        gestureHandler.setSize(display.getWidth(), display.getHeight());
	}
	
	/**  
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

	      // On gaining focus, bounds come first because the width, radius and preference file
	      // below all depend on viewWidth and viewHeight.
	      if (hasFocus) {
		      	this.updateMapBounds();
		        this.getMapWidthMeters();
		        this.setZoomForWidth(this.getMapWidthMeters());
		        this.loadPreferences();
	      }
	}
	
	/**
	 * Converts screen coordinates to a map Location  
	 * @param x screen x 
	 * @param y screen y
	 * @return Location at the given screen coordinate
	 */
	private Location screenToLocation(float x, float y) {
		// Subtracts the container's screen offset because the MapView works in its own view
		// coordinates.
		return mapView.viewToLocation(((int)x) - viewScreenX, ((int)y) - viewScreenY);
	}
	
	/**
	 * Computes the width of the current map in meters
	 * @return the current map's width in meters
	 */
	final float getMapWidthMeters() {
        
        // Measures the ground distance between the left and right edge pixels across the vertical
        // centre.
        int y = viewHeight/2;
        Location left = mapView.viewToLocation(0, y);
        Location right = mapView.viewToLocation(this.viewWidth -1, y);
        return left.distanceTo(right);
	}
	
	private void openMapSearch() {
	    this.startActivityWithLocation(this.selectedLocation, MapSearchActivity.class);
	}
	
	private void openFavorites() {
		this.startActivityWithLocation(this.selectedLocation, FavoritesActivity.class);
	}

	@SuppressWarnings("rawtypes")
	private void startActivityWithLocation(Location loc, Class targetClass) {
		Intent intent = new Intent();
		intent.setClass(this, targetClass);
		// The location extra is added only when non-null; every target also receives this class
		// name under the goto-class key.
		if (loc != null)
			intent.putExtra(this.getString(R.string.key_iac_review_location), loc);
		intent.putExtra(this.getString(R.string.key_iac_goto_class), MapActivity.class.getName());
		this.startActivity(intent);
	}
	
    private void openAnnouncementSettings() {
		
		Intent prefIntent = new Intent();
		prefIntent.setClass(this, MapAnnouncementSettingsActivity.class);
		// Passes the current width so the settings screen edits the same width-specific preference
		// file that loadPreferences reads.
		prefIntent.putExtra(getString(R.string.key_iac_map_width), this.getMapWidthMeters());
		this.startActivity(prefIntent);
		
	}

	private void openSettings() {
	    this.startActivityWithLocation(this.selectedLocation, SettingsActivity.class);
	}
	
	private void openCountrySearch() {
	    this.startActivityWithLocation(null, CountrySearchActivity.class);
	}
	
	/**
	 * Utility to determine if a given coordinate is inside the current viewable area of the map
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @return true if the coordinates are within the current map
	 */
	private boolean isInsideMap(float x, float y) {
		int ix = (int)x;
		int iy = (int)y;
		// Right and bottom edges are exclusive, for example with viewScreenX 0 and viewWidth 480,
		// x 479.9 truncates to 479 and is inside, while 480 is outside.
		return
			(ix >= viewScreenX) && (ix < (viewScreenX + viewWidth)) &&
    		(iy >= viewScreenY) && (iy < (viewScreenY + viewHeight)); 
	}

	final void setZoomForWidth(float meters) {
		if (navigationService != null) {
			// The radius is half the width, capped at 25000: a 3000 m width gives 1500, and 120000
			// m is clamped to 50000 and gives 25000.
			meters = Math.min(meters, 50000);
			float value = meters/2;
			navigationService.setRadius((int)value);
		}
	}	

	private void loadPreferences() {

		// The preference file name depends on the current map width, so zooming can switch to a
		// different set of announcement choices.
		String announcePrefsName = app.getAnnouncePrefsName(this.getMapWidthMeters());          
	    Context context = getApplicationContext();

	    prefs = context.getSharedPreferences(announcePrefsName, android.content.Context.MODE_PRIVATE);         
		if ((prefs != null) && (navigationService != null)) {
			
			HashMap<Integer,String> preferenceLabels = app.getLabelKeys();
			HashSet<Integer> defaultSet = new HashSet<Integer>();
			Set<Integer> labels = preferenceLabels.keySet();
	        for (Integer item : labels) {
	        	int key = item.intValue();
	        	 String labelKey = preferenceLabels.get(key);
	        	 // Every label whose preference is true joins the point set; a missing preference
	        	 // counts as false.
	        	 if (prefs.getBoolean(labelKey, false)) {
	        		 defaultSet.add(key);
	        	 }
	        }
	        navigationService.setPointSet(defaultSet);
	        String tempKey = preferenceLabels.get(8);
	        // Label key 8's preference also controls whether a long press can set the area name.
	        longPressEnabled = prefs.getBoolean(tempKey, false);				        	
		}
	}
	
	static void warmUp() {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		int value = event.getUnicodeChar();	    
	    // Keys with no Unicode character, and characters needing two UTF-16 units, fall through to
	    // the superclass.
	    if (value != 0) {
	    	char[] chars = Character.toChars(value);
	    	if (chars.length == 1) {
			    // Lower-casing makes shortcuts case-insensitive, so 'A' also opens announcement
			    // settings.
			    chars[0] = Character.toLowerCase(chars[0]);
			    switch(chars[0]) {	    		
		    		case 'a':
		    			// announcement settings
		    			this.openAnnouncementSettings(); 
		    			break;
		    		case 's':
		    			// app settings
		    			this.openSettings(); 
		    			break;		    			
		    		case 'f':
		    			// favorites  
		    			this.openFavorites();
		    			break;
		    		case 'c':
	    				// country  
		    			if (app.getBooleanPref(this.getString(R.string.settings_key_network))) {
		    				this.openCountrySearch();
		    			}    			
		    			break;	
			    	default:
			    		result = false;
			    		break;
			    }
	    	} else {
	    		result = false;
	    	}
	    } else {
	    	result = false;
	    }
	    // Keys consumed here return true; the rest go to the superclass.
	    return (result) ? result : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		this.openMapSearch();
		return true;
	}

	private void moveMapTo(Location location) {
		if (navigationService != null)
			navigationService.updateLocation(location, false);
	}

	@Override
	public final void onSpeechStart(String utteranceId) {
		// While the width utterance is playing, onDataReceived skips clearing points so the width
		// is not cut off.
		if (utteranceId.equals(mapWidthKey))
			suppressAnnounce = true;
	}

	@Override
	public final void onSpeechEnd(String utteranceId) {
		if (utteranceId.equals(mapWidthKey))
			suppressAnnounce = false;	
	}

}
