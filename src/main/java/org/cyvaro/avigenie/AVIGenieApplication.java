/*
 * Application object that prepares shared state for the rest of the app. It fills missing
 * preference defaults, chooses the storage root that holds map data, and loads one of two native
 * map libraries depending on the map version text. It then starts location tracking and
 * text-to-speech, and on first start writes a data file from a raw resource. Other components call
 * it for typed preference access, map paths and sizes, and the search radius, which is an index
 * into paired imperial and metric distance tables held in a ValueHolder. Speaking requests
 * transient audio focus, and per-id utterance counts decide when that focus is released.
 */
package org.cyvaro.avigenie;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.LocationService;
import org.cyvaro.avigenie.geo2.LocationSource;
import org.cyvaro.avigenie.listeners.SpeechListener;
import org.cyvaro.avigenie.service.MapDownloadAndUnzipService;

public class AVIGenieApplication extends Application
implements android.speech.tts.TextToSpeech.OnInitListener
{

	public static boolean isDemo() {
		return false;
	}

	public static boolean isTestBuild() {
		return false;
	}

	/**
	 * Takes the usa_can and data folder paths built in onCreate. It is called only in the branch
	 * that loads ngapi2_4, after that library is loaded.
	 */
	private native void ngInit(String usaPath, String dataPath);

	/**
	 * Called from releaseNative, only after the dealloc broadcast has been delivered to its
	 * receivers.
	 */
	private native void ngDealloc();

	@Override
	protected void finalize() {
		// ttsReady is true only after onInit reported success, so shutdown is called only on an
		// engine that finished initializing.
		if (ttsReady) {
			tts.shutdown();
			tts = null;
			ttsReady = false;
		}
		try {
			super.finalize();
		} catch (Throwable e) {}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//Set Android speech synth capabilities
		utteranceProgressSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		//string key to label
		labelKeys.put(6, getString(R.string.loc_key_heading));
		labelKeys.put(7, getString(R.string.loc_key_streetnum));
		labelKeys.put(8, getString(R.string.loc_key_streetname));
		labelKeys.put(9, getString(R.string.loc_key_approaching));
		labelKeys.put(10, getString(R.string.loc_key_guidance));
		labelKeys.put(4, getString(R.string.loc_key_city));
		labelKeys.put(3, getString(R.string.loc_key_county));
		labelKeys.put(2, getString(R.string.loc_key_state));
		labelKeys.put(1, getString(R.string.loc_key_country));
		labelKeys.put(11, getString(R.string.loc_key_nearby));
		labelKeys.put(12, getString(R.string.loc_key_nearby_distance));
		labelKeys.put(14, getString(R.string.loc_key_speed));
		labelKeys.put(15, getString(R.string.loc_key_latitude));
		labelKeys.put(16, getString(R.string.loc_key_longitude));
		labelKeys.put(17, getString(R.string.loc_key_altitude));
		labelKeys.put(18, getString(R.string.loc_key_accuracy));
		labelKeys.put(19, getString(R.string.loc_key_numsats));
		labelKeys.put(0, getString(R.string.loc_key_source));
		labelKeys.put(13, getString(R.string.loc_key_watch));
		labelKeys.put(5, getString(R.string.loc_key_zipcode));
		// prefKeys starts as a copy of all twenty ids (0 to 19) and keeps the thirteen left after
		// these removals. These thirteen become the announce toggles that initAnnounceKeys writes.
		prefKeys.putAll(labelKeys);
		prefKeys.remove(0);//  GPS, etc.
		prefKeys.remove(6);//  Heading
		prefKeys.remove(9);//  Approaching
		prefKeys.remove(10);// Guidance
		prefKeys.remove(14);// Speed
		prefKeys.remove(17);// Altitude
		prefKeys.remove(19);// Num Sats
		// preferences must be assigned before initDefaultPreferences, because that method reads
		// and writes it and may call resolveSdCardPath, which also uses it.
		preferences = getApplicationContext().getSharedPreferences(getPrefsName(), MODE_PRIVATE);
		initDefaultPreferences();
		// The storage root is re-resolved only when neither map_version location exists under the
		// stored path and isStorageValid also rejects that path. A valid path without map data is
		// kept as it is.
		if( !(new File(getSdCardPath(), "/welvinor_sdk/data/map_version")).exists() && !(new File(getSdCardPath(), "map_version")).exists() && !isStorageValid(getSdCardPath()) ) {
			resolveSdCardPath();
		}
		// Version text starting with "2013" selects ngapi2_4 and runs the native init on
		// <root><suffix>/usa_can/ and <root><suffix>/data/. Any other text, including the empty
		// string returned when no map_version file exists, loads ngapi1_4 and skips ngInit.
		if (getMapVersion().startsWith("2013")){ //NAVSDK 2.4
			String path = (new StringBuilder(String.valueOf(getSdCardPath()))).append(getDataFolderSuffix()).toString();
			String usaPath = (new StringBuilder(String.valueOf(path))).append("/usa_can/").toString();
			String dataPath = (new StringBuilder(String.valueOf(path))).append("/data/").toString();
			usaPath = FileUtils.resolvePath(usaPath);
			dataPath = FileUtils.resolvePath(dataPath);
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("ngapi2_4");
			ngInit(usaPath, dataPath);
			// Records in FileUtils which library branch was taken.
			FileUtils.setNativeMode(true);	
		}
		else{
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("ngapi1_4");
			FileUtils.setNativeMode(false);
		}
		mLocSrc = new LocationService(this);
		// Reads back the index saved by saveRadius, or the default written by
		// initDefaultPreferences on first run. It must lie in 0..18, because distanceAt and
		// formatDistance index the tables with it directly.
		mDistVal.value = getIntPref(getResources().getString(R.string.settings_key_places_radius));
		GeoUtils.init(this);
		//A debuggable application must have a "debuggable" attribute in its ApplicationInfo object, 
		//that is set to "true".
		debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		FileUtils.initFiles();
		isReady();
		// The target is <appDir>/<product_code>.dat, and it is written only when it does not exist
		// yet. If the resource is missing or the read returns nothing, no file is created and the
		// copy is tried again on the next start.
		String generatedDataFilePath = (new StringBuilder(String.valueOf(getAppDirectory()))).append("/").append(getString(R.string.product_code)).append(".dat").toString();
		File generatedData = new File(generatedDataFilePath);
		if (!generatedData.exists()) {
			InputStream inStream = null;
			try {
				inStream = getResources().openRawResource(R.raw.ne);
			} catch (android.content.res.Resources.NotFoundException e1) {}
			int inStreamLength = 0;
			if (inStream != null) {
				// A single read into a 1024-byte buffer is done. Only the bytes that this one read
				// returns are copied.
				byte inData[] = new byte[1024];
				try {
					inStreamLength = inStream.read(inData);
				} catch (IOException e) {}
				try {
					inStream.close();
				} catch (IOException e) {}
				RandomAccessFile outStream = null;
				if (inStreamLength > 0) {
					try {
						// Mode "rw" creates the file when it is missing.
						outStream = new RandomAccessFile(generatedData, "rw");
					} catch (Exception e) {}
					if (outStream != null) {
						try {
							outStream.write(inData, 0, inStreamLength);
							outStream.close();
						} catch (Exception e) {}
					}
				}
			}
		}
		// onInit arrives later. Until it reports success, ttsReady stays false, so speak returns
		// false and isSpeaking returns false.
		tts = new TextToSpeech(this, this);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		FileUtils.setVibrator((Vibrator)getSystemService(VIBRATOR_SERVICE));
	}



	public final LocationSource getLocationProvider() {
		return mLocSrc;
	}

	/**
	 * Each default is written only when its key is absent, so values the user chose survive both
	 * onCreate and resetAllPreferences. The one exception is beta_expired, which is written every
	 * time.
	 */
	private void initDefaultPreferences()
	{
		Resources r = getResources();
		SharedPreferences prefs = preferences;
		android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
		String prefKey = null;
		prefKey = r.getString(R.string.settings_key_version);
		if (!prefs.contains(prefKey))
			prefsEditor.putInt(prefKey, 0);
		prefKey = r.getString(R.string.settings_key_self_voicing);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_pedestrian_mode);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_network);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_heading_guidance);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_include_address);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_compass_mode);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_geobeam_mode);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_startup_lat);
		// Both coordinates are written based only on whether the latitude key is present. If a
		// latitude is stored without a longitude, the longitude stays unset and
		// applyStartupLocation does nothing.
		if (!prefs.contains(prefKey))
		{
			prefsEditor.putString(prefKey, String.valueOf(DEFAULT_LATITUDE));
			prefKey = r.getString(R.string.settings_key_startup_lon);
			prefsEditor.putString(prefKey, String.valueOf(DEFAULT_LONGITUDE));
		}
		prefKey = r.getString(R.string.settings_key_continuous_update_approaching);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_dmf_minutes);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_dmf_decimal_places);
		if (!prefs.contains(prefKey))
			prefsEditor.putInt(prefKey, 3);
		prefKey = r.getString(R.string.settings_key_places_radius);
		// On first run this stores the initial index of mDistVal. When reached from
		// resetAllPreferences, it stores whatever index the live holder has at that moment.
		if (!prefs.contains(prefKey))
			prefsEditor.putInt(prefKey, mDistVal.value);
		prefKey = r.getString(R.string.settings_key_disclaimer_accepted);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_lat_lon_walker_index);
		if (!prefs.contains(prefKey))
			prefsEditor.putInt(prefKey, 2);
		prefKey = r.getString(R.string.settings_key_sd_card_path);
		// resolveSdCardPath commits through its own editor right away. That key is not touched by
		// prefsEditor, so both sets of writes persist.
		if (!prefs.contains(prefKey))
			resolveSdCardPath(); 
		prefKey = r.getString(R.string.settings_key_old_orientation);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_route_optimization_index);
		if (!prefs.contains(prefKey))
			prefsEditor.putString(prefKey, "1");
		prefKey = r.getString(R.string.settings_key_route_highways);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_route_unpaved);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_route_toll_roads);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_route_ferries);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);
		prefKey = r.getString(R.string.settings_key_online_addresses);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_metric);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_heading_type_index);
		if (!prefs.contains(prefKey))
			prefsEditor.putInt(prefKey, 0);			
		prefKey = r.getString(R.string.settings_key_indicate_off_road);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, true);	
		prefKey = r.getString(R.string.settings_key_follow_roads);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);	
		prefKey = r.getString(R.string.settings_key_beta_expired);
		prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_feet);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		prefKey = r.getString(R.string.settings_key_rg_provider);
		if (!prefs.contains(prefKey))
			prefsEditor.putString(prefKey, "0");
		prefKey = r.getString(R.string.settings_key_poi_clock_face);
		if (!prefs.contains(prefKey))
			prefsEditor.putBoolean(prefKey, false);
		// This commit happens before the announce files are filled, and those files use separate
		// SharedPreferences instances.
		prefsEditor.commit();
		// By the ids set in onCreate, the near band enables country, state, county, city, street
		// name and nearby. The far band enables the same ids without street name (8).
		// getAnnouncePrefsName picks file 0 or 1 by distance.
		Integer[] nearBandKeys = { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(8), Integer.valueOf(11) };
		Integer[] farBandKeys = { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(11) };
		this.initAnnounceKeys(nearBandKeys, getSharedPreferences((new StringBuilder(String.valueOf(getAnnouncePrefix()))).append("0").toString(), MODE_PRIVATE));
		this.initAnnounceKeys(farBandKeys, getSharedPreferences((new StringBuilder(String.valueOf(getAnnouncePrefix()))).append("1").toString(), MODE_PRIVATE));
	}

	public final SharedPreferences getPreferences()
	{
		return preferences;
	}

	/**
	 * An absent key reads as false here, as null in getStringPref and as 0 in getIntPref.
	 */
	public final boolean getBooleanPref(String key)
	{
		return preferences.getBoolean(key, false);
	}

	public final String getStringPref(String key) {
		return preferences.getString(key, null);
	}

	public final int getIntPref(String key) {
		return preferences.getInt(key, 0);
	}

	/**
	 * For example, a package named a.b gives the settings file name a.b_settings.
	 */
	public final String getPrefsName() {
		String pName = getApplicationContext().getApplicationInfo().packageName;
		return (new StringBuilder(String.valueOf(pName))).append("_settings").toString();
	}

	/**
	 * commit writes synchronously, so the value is on disk when these setters return.
	 */
	public final void setBooleanPref(String key, boolean value) {
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public final void setIntPref(String key, int value) {
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Coordinates are stored as text through String.valueOf. applyStartupLocation parses them back
	 * with Double.parseDouble, so the values round-trip exactly.
	 */
	public final void setStartupLocation(double latitude, double longitude) {
		Resources resources = getResources();
		String keyLat = resources.getString(R.string.settings_key_startup_lat);
		String keyLon = resources.getString(R.string.settings_key_startup_lon);
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.putString(keyLat, String.valueOf(latitude));
		editor.putString(keyLon, String.valueOf(longitude));
		editor.commit();
	}

	/**
	 * Unlike the other map paths, this one ignores getDataFolderSuffix and always looks under
	 * welvinor_sdk/data below the storage root.
	 */
	public final String getDataSourcePath() {
		return (new StringBuilder(String.valueOf(getSdCardPath()))).append("/welvinor_sdk/data/datasource.xml").toString();
	}

	public final boolean hasMapData() {
		// True only when getMapVersion finds a map_version file whose trimmed contents are
		// non-empty.
		return !getMapVersion().isEmpty();
	}


	public final boolean isMapServiceRunning() {
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		boolean isRunning=false;
		// Asking for Integer.MAX_VALUE entries lists every running service. The loop compares
		// canonical class names and stops at the first match.
		for (android.app.ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (!MapDownloadAndUnzipService.class.getCanonicalName().equals(service.service.getClassName())){
				 
				  continue;
			}
			else{
				 isRunning=true;
				 break;
			}
		}
		return isRunning;
	}

	public final void applyStartupLocation() {
			Resources resources = getResources();
			String keyLat = resources.getString(R.string.settings_key_startup_lat);
			String keyLon = resources.getString(R.string.settings_key_startup_lon);
			String lat = getStringPref(keyLat);
			String lon = getStringPref(keyLon);
			// Does nothing unless both coordinate strings are stored. The Location gets the
			// current time and the provider name from fake_provider_virtual before it is pushed
			// into the LocationService.
			if (lat != null && lon != null)
	        {
				Location location = new Location("");
				location.setTime(System.currentTimeMillis());
				location.setLatitude(Double.parseDouble(lat));
				location.setLongitude(Double.parseDouble(lon));
				location.setProvider(getResources().getString(R.string.fake_provider_virtual));
				mLocSrc.updateLocation(location);
	        }
	    }
	    
	    /**
	     * The path is the external storage root plus /NearbyExplorer. mkdirs runs on every call,
	     * and its result is not checked before the path is returned.
	     */
	    public static String getAppDirectory() {
	    	File externalStorageDir = Environment.getExternalStorageDirectory();
	    	String appDataPath = (new StringBuilder(String.valueOf(externalStorageDir.getAbsolutePath()))).append("/NearbyExplorer").toString();
	    	File appDataDir = new File(appDataPath);
	    	appDataDir.mkdirs();
	        return appDataPath;
	    }
	    
	    public final boolean isReady() {
	    	if (hasMapData()) {
	    	}
	    	return false;
	    }

		    
		    public static boolean isAnteroDevice() {
		        String prop = null;
		        try {
		            // android.os.SystemProperties is reached by reflection, and get(key, default)
		            // is called with the ro.hardware property. Any reflection failure leaves prop
		            // null, so the method returns false.
		            Class systemHandle = Class.forName("android.os.SystemProperties");
		            prop = (String)systemHandle.getMethod("get", new Class[] {
		                java.lang.String.class, java.lang.String.class
		            }).invoke(systemHandle, new Object[] {
		                "ro.hardware", ""
		            });
		        }
		        catch(Exception e) { }
		        return prop != null ? prop.equals("antero") : false;
		    }
		    
		    /**
		     * Gives the radius for the shared setting in mDistVal, using the same unit whichever
		     * table is active.
		     */
		    public final int getDistanceValue() {
		    	return distanceAt(mDistVal);
		    }
		    
		    /**
		     * The table is chosen from the metric preference. Imperial entries are yards
		     * (formatDistance counts 1760 as one mile), and they are divided by the factor and
		     * rounded with Math.rint so their unit matches the metric table. Metric entries are
		     * returned unchanged. Example at index 11: imperial 1760 / 1.0936 ≈ 1609.34 → 1609;
		     * metric gives 1500.
		     */
		    public final int distanceAt(ValueHolder index) {
				int distances[];
				boolean metric = getBooleanPref(getString(R.string.settings_key_metric));
				if(!metric) {
					distances = imperialDistances;
				} else {
					distances = metricDistances;
				}
			    int distance = distances[index.value];
			    if(!metric) {
			    	distance = (int)Math.rint(distance / 1.0936132983333333D);
			    } 
		    	return distance;
		    }
		    
		    /**
		     * Returns the live holder, not a copy, so changes made through it alter the app-wide
		     * radius right away.
		     */
		    public final ValueHolder getDistanceSetting() {
		    	return mDistVal;
		    }
		    
		    public final boolean stepDistance(boolean isUp) {
		    	return stepDistance(isUp, mDistVal);
		    }
		    
		    /**
		     * Moves the index by one and undoes the step when it leaves 0..18, returning false.
		     * Example: 18 stepped up becomes 19, which equals the length, so it goes back to 18
		     * and the method returns false. Nothing is persisted until saveRadius.
		     */
		    public final boolean stepDistance(boolean isUp, ValueHolder distanceValue) {
		    	if(isUp) {
		    		if(++distanceValue.value == imperialDistances.length) {
		    			distanceValue.value--;
		    			return false;
		    		}
		    	} else if(--distanceValue.value < 0) {
		    		distanceValue.value++;
		    		return false;
		    	}
		    	return true;
		    }
		    
		    public final String getDistanceLabel() {
		    	return formatDistance(mDistVal);
		    }
		    
		    /**
		     * Metric values go unchanged to GeoUtils.formatDistance. Imperial values below 1760
		     * are shown as yards, or as feet times three when the feet preference is set. Exactly
		     * 1760 gives "1 mile", and larger values give whole miles by integer division.
		     * Example: 300 → "900 feet" or "300 yards", 35200 → "20 miles".
		     */
		    public final String formatDistance(ValueHolder prefVal) {
				int distances[];
				boolean metric = getBooleanPref(getString(R.string.settings_key_metric));
				if(!metric) {
					distances = imperialDistances;
				} else {
					distances = metricDistances;
				}
				boolean feet = getBooleanPref(getString(R.string.settings_key_feet));
			    int distance = distances[prefVal.value];
				String distanceLabel = "";
				if(metric) {
				      distanceLabel = GeoUtils.formatDistance(distance);
				} else {
					int unitRes = R.string.yards;
					int multiplier = 1;
					if(feet) {
						unitRes = R.string.feet;
						multiplier = 3;
					}
				    // Every imperial entry above 1760 is a multiple of 1760, so the integer
				    // division in the miles branch drops no remainder.
				    if(distance < 1760)
				    	distanceLabel = String.format(Locale.getDefault(), "%d %s", 
				    			new Object[]{(multiplier * distance), getResources().getString(unitRes)});
				    else if(distance == 1760)
				    	distanceLabel = String.format(Locale.getDefault(), "1 %s", new Object[]{getResources().getString(R.string.mile)});
				    else
				    	distanceLabel = String.format(Locale.getDefault(), "%d %s", 
				    			new Object[]{distance / 1760, getResources().getString(R.string.miles)});
				}
		        return distanceLabel;
		    }
		    
		    public final ValueHolder newMaxDistanceSetting() {
		        // Holder for the last table index, which is 18 for both nineteen-entry tables.
		        return new ValueHolder(this, imperialDistances.length - 1);
		    }
		    
		    public final void resetDistance(boolean max) {
		    	resetDistance(max, mDistVal);
		    }
		    
		    /**
		     * false resets to the shortest distance (index 0), true to the longest (the last
		     * index).
		     */
		    public final void resetDistance(boolean max, ValueHolder dValue) {
		        if(!max)
		        	dValue.value = 0;
		        else
		        	dValue.value = imperialDistances.length - 1;
		    }
		    
		    public final void setDistanceSetting(ValueHolder distVal) {
		    	// Replaces the holder, so getDistanceValue, stepDistance, saveRadius and
		    	// getDistanceLabel all act on the new one afterward.
		    	mDistVal = distVal;
		    }
		    
		    public final void saveRadius() {
		    	// Stores the index, not a distance, so the saved value stays correct when the
		    	// metric preference changes.
		    	setIntPref(getString(R.string.settings_key_places_radius), mDistVal.value);
		    }
		    
		    public final ValueHolder newDistanceSetting(int layer) {
		        return new ValueHolder(this, layer);
		    }
		    
		    public final void acceptDisclaimer() {
				setBooleanPref(getString(R.string.settings_key_disclaimer_accepted), true);
			}
		    
		    public final String getDataFolderSuffix() {
		    	// Needs the card path preference to be set. initDefaultPreferences ensures this
		    	// through resolveSdCardPath. For example, a root of /storage/x gives
		    	// /NearbyExplorer.
		    	String sdCardPath = getSdCardPath();
		    	
		    	// A storage path containing "org.cyvaro" is the app's own external files dir, where
		    	// data sits at the root; otherwise the data lives in a NearbyExplorer subfolder.
		    	return (-1 == sdCardPath.indexOf("org.cyvaro") ? "/NearbyExplorer": "");
		    }
		    
		    public final String getTransitPath() {
		    	String rootPath = getSdCardPath();
		    	// Same test as getDataFolderSuffix. An app-owned root gets a /transit subfolder,
		    	// while any other root shares the NearbyExplorer folder.
		    	if(-1 == rootPath.indexOf("org.cyvaro"))
		    		rootPath += "/NearbyExplorer";
		    	else
		    		rootPath += "/transit";
		    	return rootPath;
		    }
		    
		    public final String getSdCardPath() {
		    	// Read on every call and not cached, so setSdCardPath takes effect at once for
		    	// every path built from it.
		    	return getStringPref(getString(R.string.settings_key_sd_card_path));
		    }
		    
		    public final boolean isStorageValid(String path) {
		        StatFs statfs = null;
		        boolean isValid = true;
	            File externalStorage = Environment.getExternalStorageDirectory();
	            // The external storage root and the app's external files dir are accepted without
	            // checks. Any other path is valid only if StatFs opens on the external root and
	            // FileUtils.findStorageDir returns non-null for that path.
	            if (!path.equals(externalStorage.getAbsolutePath()) && 
	            		!path.equals(getExternalFilesDir(null).getAbsolutePath()) ) {
		            try {
		                statfs = new StatFs(externalStorage.getAbsolutePath());
		            }
		            catch(Exception exception) {
		            }
		            if( statfs != null) {
		                File dataFile = new File(path);
		                if (FileUtils.findStorageDir(dataFile, statfs) == null) {
		                	isValid = false;
		                }
		            }
		            else{
		                isValid = false;
		            }
	            }

	        return isValid;
		    }
		    
		    public final void setSdCardPath(String path) {
		    	android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
		    	prefsEditor.putString(getString(R.string.settings_key_sd_card_path), path);
		    	prefsEditor.commit();

		    }
		    
		    private void resolveSdCardPath() {
		      		// Checks only the root of the files dir for map_version, not its
		      		// welvinor_sdk/data subfolder. The chosen root is committed at once.
		      		File externalFilesDir = getExternalFilesDir(null);
		      		String finalPath;
		            File mapVersionFile = new File (externalFilesDir,  "map_version");
		            // Use the app's files dir when it already holds map data, else the external storage root
		            if( mapVersionFile.exists() && mapVersionFile.isFile()) {
		            	finalPath = externalFilesDir.getAbsolutePath();
		            }
		            else {
		            	finalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		            }
		            android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
		            prefsEditor.putString(getString(R.string.settings_key_sd_card_path), finalPath);
		            prefsEditor.commit();
		        
		    }
		    
		    @Override
		    public void onInit(int status) {
		    	
		        // ttsReady is set only while the engine still exists. The progress listener is
		        // installed only from API 15 on, as decided in onCreate.
		        if(tts != null) {
		        	ttsReady = status == TextToSpeech.SUCCESS;
		        	if(ttsReady) { 
		        		if(utteranceProgressSupported)
		        			tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
						String enginePackage = getStringPref(getString(R.string.settings_key_choose_synth));
						// An empty stored package, which is the value of the default entry from
						// getTtsEngines, leaves the engine that the constructor picked.
						if (enginePackage != null && !enginePackage.equals(""))
							this.tts.setEngineByPackageName(enginePackage);
		        	}
		        }
		    }
		    
		    public final boolean speak(String text, HashMap speechParams) {
		    	boolean result = false;
		        if(this.ttsReady) {
		        	// Focus is requested for every call, and audioFocusHeld is overwritten with
		        	// the latest result. QUEUE_ADD appends the text behind any speech already
		        	// queued.
		        	this.audioFocusHeld = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
					result = this.tts.speak(text, TextToSpeech.QUEUE_ADD
							, speechParams) == TextToSpeech.SUCCESS;
					// When speak fails, focus is released at once. Otherwise it is kept until
					// notifySpeechEnd finds no utterances outstanding, or until stopSpeaking.
					if(!result && audioFocusHeld){ 
						audioManager.abandonAudioFocus(null);
						audioFocusHeld = false;
					}
		        } 
		        return result;
		    }
			
		    public final void stopSpeaking() {
		        if(ttsReady) {
		        	tts.stop();
		        	// All counts are cleared, so a later end notification for a stopped id finds
		        	// no entry and cannot keep focus held.
		        	utteranceCounts.clear();
		        	if(audioFocusHeld) {
		        		audioManager.abandonAudioFocus(null);
		        		audioFocusHeld = false;
		        	}
		        }
		    }
		    
		    public final boolean isSpeaking() {
		       return ttsReady ? tts.isSpeaking() : false;
		    }
		    
		    public final void addSpeechListener(SpeechListener listener) {
		        // Duplicates, as judged by equals, are ignored. Listeners are notified in the
		        // order they were added.
		        if(!speechListeners.contains(listener))
		        	speechListeners.add(listener);
		    }
		    
		    public final void removeSpeechListener(SpeechListener listener) {
		        if(speechListeners.contains(listener))
		        	speechListeners.remove(listener);
		    }
		    
		    /**
		     * values holds engine package names and items the matching display labels, index for
		     * index. When the default engine is found, an entry with an empty package name is
		     * inserted at 0, which setTtsEngine maps back to the default engine.
		     */
		    public final ListHolder getTtsEngines() {
		    	ListHolder output = new ListHolder(this);
		    	output.items = new ArrayList();
		    	output.values = new ArrayList();
		    	// From API 14 on, getEngines gives package names and labels. Earlier versions
		    	// query activities that handle START_TTS_ENGINE and use each activity's package
		    	// name and loaded label.
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    		List engineList = tts.getEngines();
		    		for(Iterator iterator = engineList.iterator(); iterator.hasNext();) {
		    			EngineInfo engineInfo = (EngineInfo)iterator.next();
		    			output.values.add(engineInfo.name);
		    			output.items.add(engineInfo.label);
		    		}
		     
		    	} else {
		    		Intent intent = new Intent("android.intent.action.START_TTS_ENGINE");
		    		ResolveInfo files[] = new ResolveInfo[0];
		    		PackageManager pm = getPackageManager();
		    		files = pm.queryIntentActivities(intent, 0).toArray(files);
		    		for(int i = 0; i < files.length; i++) {
		    			String packageName = files[i].activityInfo.packageName;
		    			output.items.add(files[i].loadLabel(pm).toString());
		    			output.values.add(packageName);
		    		}
		    
		    	}
		    	// Example: engines a and b with b as default give values ["", a, b] and items
		    	// ["<default name> (b's label)", a's label, b's label]. A default that is not in
		    	// the list adds no entry.
		    	String defaultEngine = tts.getDefaultEngine();
		    	int defaultIndex = output.values.indexOf(defaultEngine);
		    	if(defaultIndex != -1) {
		    		StringBuilder builder = (new StringBuilder(String.valueOf(getString(R.string.default_engine_name)))).append(" (").append((String)output.items.get(defaultIndex)).append(")");
		    		output.values.add(0, "");
		    		output.items.add(0, builder.toString());
		    	}
		      return output;
		    }
		    
		    public final boolean setTtsEngine(String key) {
		        int status = -1;
		        String ttsEngine = "";
		        if(this.tts != null){
		        	// The key must be non-null. The empty key from the default entry maps to the
		        	// engine's current default package.
		        	if (key.equals(""))
		        		ttsEngine = (this.tts.getDefaultEngine());
		        	else
		        		ttsEngine = key;
		        	status = tts.setEngineByPackageName(ttsEngine);
		        }
		        // status stays -1 when tts is null, so the method returns false both then and when
		        // the engine switch fails.
		        return status == TextToSpeech.SUCCESS;
		    }
		    
		    /**
		     * Looks first under the data folder, then under welvinor_sdk/data; returns an empty
		     * string when neither file exists or reading fails, which hasMapData treats as no map.
		     */
		    public final String getMapVersion() {
				File mapVersionLocation1 = new File(getSdCardPath() + getDataFolderSuffix(), "map_version");
				File mapVersionLocation2 = new File(getSdCardPath() + "/welvinor_sdk/data/", "map_version");
				File mapVersionFile = null;
				if (mapVersionLocation1.isFile()) {
					mapVersionFile = mapVersionLocation1;
				}else{
					if (mapVersionLocation2.isFile()){
					mapVersionFile = mapVersionLocation2;
					}
				}
				String mapVersion = "";
				if (mapVersionFile != null) {
					// Only the first 256 bytes are read, and the String is built from the whole
					// buffer. Unread bytes stay zero, and trim strips those zeros along with
					// whitespace. Example: a file holding "ABC\n" yields "ABC".
					byte[] buffer = new byte[256];
					try {
						FileInputStream inputStream = new FileInputStream(
								mapVersionFile);
						inputStream.read(buffer, 0, 256);
						inputStream.close();
						String mapVersionStr = new String(buffer, 0, 256);
						mapVersion = mapVersionStr.trim();
					} catch (Exception e) {
					}
				}
		        return mapVersion;
		    }
		    
		    public final void setTestFlag() {
		    	testFlag = true;
		    }
		    
		    public final boolean isTestFlag() {
		        return testFlag;
		    }
		    
		    /**
		     * Clears the main settings but keeps the card path, so resolveSdCardPath is not run
		     * again. initDefaultPreferences then refills every default and both announce files.
		     */
		    public final void resetAllPreferences() {
				String cardPathKey = getString(R.string.settings_key_sd_card_path);
				String cardPath = getStringPref(cardPathKey);
				boolean betaExpired = getBooleanPref(getString(R.string.settings_key_beta_expired));
				android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.clear();
				prefsEditor.putString(cardPathKey, cardPath);
				prefsEditor.putBoolean(getString(R.string.settings_key_beta_expired), betaExpired);
				prefsEditor.commit();
				
				// package + "_preferences" is the default name that PreferenceManager uses, so
				// settings-screen values are cleared as well.
				SharedPreferences normalPrefs = getApplicationContext().getSharedPreferences((new StringBuilder(String.valueOf(getApplicationContext().getApplicationInfo().packageName))).append("_preferences").toString(), MODE_PRIVATE);
				android.content.SharedPreferences.Editor normalPrefsEditor = normalPrefs.edit();
				normalPrefsEditor.clear();
				normalPrefsEditor.commit();
				
				SharedPreferences downloadPrefs = getApplicationContext().getSharedPreferences(AppConstants.downloadType, MODE_PRIVATE);
				android.content.SharedPreferences.Editor downloadPrefsEditor = downloadPrefs.edit();
				downloadPrefsEditor.clear();
				downloadPrefsEditor.commit();
				
				SharedPreferences announcePrefs0 = getApplicationContext().getSharedPreferences((new StringBuilder(String.valueOf(getAnnouncePrefix()))).append("0").toString(), MODE_PRIVATE);
				android.content.SharedPreferences.Editor announcePrefsEditor0 = announcePrefs0.edit();
				announcePrefsEditor0.clear();
				announcePrefsEditor0.commit();
				
				SharedPreferences announcePrefs1 = getApplicationContext().getSharedPreferences((new StringBuilder(String.valueOf(getAnnouncePrefix()))).append("1").toString(), MODE_PRIVATE);
				android.content.SharedPreferences.Editor announcePrefsEditor1 = announcePrefs1.edit();
				announcePrefsEditor1.clear();
				announcePrefsEditor1.commit();
		    	
				SharedPreferences activityPrefs = getApplicationContext().getSharedPreferences("activity.NearbyActivity", MODE_PRIVATE);
				android.content.SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
				activityPrefsEditor.clear();
				activityPrefsEditor.commit();
				initDefaultPreferences();
			
		    }
		    
		    private String getAnnouncePrefix() {
		        // For example, a package named a.b gives the prefix a.b_map_announce_, and the
		        // files a.b_map_announce_0 and a.b_map_announce_1.
		        String pName = getApplicationContext().getApplicationInfo().packageName;
		        return (new StringBuilder(String.valueOf(pName))).append("_map_announce_").toString();
		    }
		    
		    public final String getAnnouncePrefsName(float distance) {
		    	String prefs = getAnnouncePrefix();
		    	// Example: 5000 gives file 0 and 10000 gives file 1. A value exactly at the
		    	// threshold goes to file 1.
		    	if(distance < 8046.720000032187D) //5 miles in meters
		    		prefs = (new StringBuilder(String.valueOf(prefs))).append("0").toString();
		    	else
		    		prefs = (new StringBuilder(String.valueOf(prefs))).append("1").toString();
		    	return prefs;
		    }
		    
		    /**
		     * Writes one boolean for each of the thirteen prefKeys entries that is not stored yet.
		     * It is true when the entry's id is in keys. The keys are localized label strings, so
		     * a device language change adds new entries and leaves the old ones in place.
		     */
		    private void initAnnounceKeys(Integer keys[], SharedPreferences prefs) {
		    	java.util.Map.Entry entry;
		    	Iterator iterator = prefKeys.entrySet().iterator();
		    	HashSet keyList = new HashSet();
		    	keyList.addAll(Arrays.asList(keys));
		    	android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
		    	String prefKey = null;
		    	do {
		    		if(!iterator.hasNext())
		    			break;
		    		entry = (java.util.Map.Entry)iterator.next();
		    		int key = ((Integer)entry.getKey()).intValue();
		    		prefKey = (String)entry.getValue();
		    		if(!prefs.contains(prefKey)) {
		    			boolean status = keyList.contains(Integer.valueOf(key));
		    			prefsEditor.putBoolean(prefKey, status);
		    		}
		    	} while(true);
		    	prefsEditor.commit();
		    }
		    
		    /**
		     * Returns the live map, not a copy.
		     */
		    public final HashMap getLabelKeys() {
		    	return labelKeys;
		    }
		    
		    private void handleError(String errorType, String errorDescription) {
		    }
		    
		    public final long getMapSize() {
		    	// Returns 0 when the map_size file is missing, unreadable or not a number.
		    	long mapSize=0l;
		    	String mapVersion = getMapVersion();
		    	// This one version string is answered with a fixed byte count. Every other version
		    	// reads map_size under the data folder, using the same 256-byte read and trim as
		    	// getMapVersion.
		    	if(mapVersion.equals("5600100")){
		    		
		    		mapSize = 2985002270l;
		    	}
		    	else{
					File mapSizeFile = new File(getSdCardPath() + getDataFolderSuffix(), "map_size");
					byte[] buffer = new byte[256];
					try {
						FileInputStream fileinputstream = new FileInputStream(mapSizeFile);
						fileinputstream.read(buffer, 0, 256);
						fileinputstream.close();
						String sizeString = new String(buffer, 0, 256);
						sizeString = sizeString.trim();
						mapSize = Long.valueOf(sizeString);
					} catch (Exception ex) {
					}
		    	}
				return mapSize;
			}
		    
		    public final void releaseNative() {
		    	if(FileUtils.isNativeLoaded()) {
		    		// sendBroadcastSync runs every matching local receiver before it returns. This
		    		// lets receivers finish their dealloc handling before ngDealloc frees the
		    		// native state.
		    		Intent intent = new Intent("NACTION_NG_DEALLOC");
		    		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		    		bcm.sendBroadcastSync(intent);
		    		ngDealloc();
		    	}
		    }
		    
		    final void notifySpeechStart(String utteranceId) {
		        // Counts starts per id, so an id queued twice needs two end notifications before
		        // it is cleared.
		        if(!utteranceCounts.containsKey(utteranceId))
		        	utteranceCounts.put(utteranceId, Integer.valueOf(1));
		        else
		        	utteranceCounts.put(utteranceId, 
		        	Integer.valueOf(((Integer)utteranceCounts.get(utteranceId)).intValue() + 1));
		        for(Iterator iterator = speechListeners.iterator(); iterator.hasNext(); )
		        	((SpeechListener)iterator.next()).onSpeechStart(utteranceId);
		    }
		    
		    final void notifySpeechEnd(String utteranceId) {
		       // Example: id a started twice has count 2. The first end leaves 1 and keeps focus.
		       // The second end removes a, and if no other ids remain, focus is abandoned.
		       if(utteranceCounts.containsKey(utteranceId)) {
		            int count = ((Integer)utteranceCounts.get(utteranceId)).intValue();
		            if(--count != 0)
		            	utteranceCounts.put(utteranceId, Integer.valueOf(count));
		            else
		            	utteranceCounts.remove(utteranceId);
		        }
		        // Listeners are told of every end, including ids that have no count entry, such as
		        // ids whose counts stopSpeaking cleared.
		        for(Iterator iterator = speechListeners.iterator(); iterator.hasNext(); )
		        	((SpeechListener)iterator.next()).onSpeechEnd(utteranceId);
		        if(utteranceCounts.isEmpty() && audioFocusHeld) {
		           audioManager.abandonAudioFocus(null);
		            audioFocusHeld = false;
		        }
		    }
		    
		    final void notifySpeechStop(String utteranceId) {
		        // A stop is handled exactly like an end, so it also decrements the count and may
		        // release focus.
		        notifySpeechEnd(utteranceId);
		    }
		    private LocationSource mLocSrc;
		    /**
		     * Set in onCreate from FLAG_DEBUGGABLE in the ApplicationInfo flags.
		     */
		    public boolean debuggable;
		    final int mode_none = 0;
		    final int mode_mid = 1;
		    final int mode_full = 2;
		    Handler messageHandler;
		    /**
		     * Maps integer ids (0 to 19) to localized label strings filled in onCreate. The
		     * announce preference files use these labels as their keys.
		     */
		    private HashMap labelKeys;
			/**
			 * The thirteen ids of labelKeys that have announce toggles.
			 */
			private HashMap prefKeys;
			/**
			 * Written as text as the startup location on first run.
			 */
			private final double DEFAULT_LATITUDE = 38.25623691D;
			private final double DEFAULT_LONGITUDE = -85.71433861D;
			private SharedPreferences preferences;
			/**
			 * Yards, nineteen entries. The index in mDistVal is shared with metricDistances, so
			 * both arrays must keep the same length: stepDistance bounds it by this array, while
			 * distanceAt may index either one.
			 */
			private final int imperialDistances[] = {
				25, 50, 75, 100, 150, 175, 300, 400, 500, 750, 
				1000, 1760, 3520, 5280, 7040, 8800, 17600, 35200, 52800
			};
			/**
			 * Meters, nineteen entries matching imperialDistances index for index.
			 */
			private final int metricDistances[] = {
				25, 50, 75, 100, 150, 175, 300, 400, 500, 750, 
				1000, 1500, 3000, 5000, 7500, 10000, 15000, 30000, 50000
			};
			private ValueHolder mDistVal;
			private TextToSpeech tts;
			private boolean ttsReady;
			ArrayList speechListeners;
			private boolean testFlag;
			AudioManager audioManager;
			boolean audioFocusHeld;
			boolean utteranceProgressSupported;
			/**
			 * Utterance id → number of starts not yet matched by an end. notifySpeechEnd releases
			 * audio focus when the map becomes empty.
			 */
			HashMap utteranceCounts;
			{
		    // The instance initializer runs before onCreate, so every collection and the holder
		    // exist when onCreate fills them. The initial index of mDistVal is the radius default
		    // stored on first run.
		    messageHandler = new AppMessageHandler(this);
		    labelKeys = new HashMap();
			prefKeys = new HashMap();
			preferences = null;
			mDistVal = new ValueHolder(this);
			tts = null;
			ttsReady = false;
			speechListeners = new ArrayList();
			testFlag = false;
			audioManager = null;
			audioFocusHeld = false;
			utteranceProgressSupported = false;
			utteranceCounts = new HashMap();
		}
}
