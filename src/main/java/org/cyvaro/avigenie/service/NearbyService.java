/*
 * Runs a background service that turns location fixes and orientation-sensor readings into spoken
 * or notified announcements about nearby places. Fixes arrive through onFix and are queued on
 * mainHandler. When tracking isn't suspended and the compass isn't active, they go through
 * sendLocation to the LocationTracker, whose results come back through onResult to the listeners
 * and to announceChanges. Orientation readings passed to handleOrientation drive two hand-pose
 * modes, compass and geobeam, each switched on and off by a four-reading debounce. The static
 * helpers let other classes act on a given instance, and startTracking registers for location and
 * sensors. Text goes to the app's speech engine when selfVoicing is set, and into the notification
 * otherwise.
 */
package org.cyvaro.avigenie.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.ToneGenerator;
import org.cyvaro.avigenie.activity.NearbyActivity;
import org.cyvaro.avigenie.errors.ParseException;
import org.cyvaro.avigenie.errors.ServiceException;
import org.cyvaro.avigenie.geo2.FixListener;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.LocationHistory;
import org.cyvaro.avigenie.geo2.LocationSource;
import org.cyvaro.avigenie.listeners.SpeechListener;
import org.cyvaro.avigenie.navigation.KeyValue;
import org.cyvaro.avigenie.navigation.LocationTracker;
import org.cyvaro.avigenie.navigation.LocationFix;
import org.cyvaro.avigenie.navigation.ResultCallback;
import org.cyvaro.avigenie.places.Poi;

public class NearbyService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
	SpeechListener, ResultCallback, FixListener {
	private final String tag = "NearbyService";

	/**
	 * Static, so every instance shares it; each onCreate replaces it, and onFix and resume post
	 * fixes to it as message code 1.
	 */
	static Handler mainHandler = null;
	private NotificationManager notificationManager;
	/**
	 * A partial wake lock that onCreate makes non-reference-counted, so a single release frees it
	 * however many times startTracking or resume acquired it.
	 */
	PowerManager.WakeLock wakeLock;

	LocationTracker nearbyEngine = null;
	/**
	 * Set true only in onCreate when initGeocoders succeeds; cleared by clearEngineReady, by a
	 * failed initialization, and when a test-flag run releases the engine in handleFix.
	 */
	boolean engineReady = false;
	AVIGenieApplication app = null;
	final private int notificationId = R.id.nearby_service_id;

	/**
	 * Suspension depth: suspend adds one and resume subtracts one, never going below zero.
	 * handleFix, startTracking and the replay in resume act only at zero.
	 */
	int activeCount = 0;
	private boolean errorShown = false;
	/**
	 * Keys whose values buildAnnouncement may speak; setSelectedKeys replaces the whole set.
	 */
	HashSet selectedKeys = new HashSet();

	private boolean locationPaused = false;
	boolean registeredForLocation = false;
	boolean shouldAnnounce = true;
	/**
	 * NearbyListener instances without duplicates, because addListener checks contains first;
	 * created in onCreate, so the static helpers need a created service.
	 */
	ArrayList listeners = null;
	TelephonyManager telephonyManager = null;
	PhoneStateListener phoneListener = null;
	/**
	 * Read once at creation. Compass activation, geobeam activation and announceChanges act only
	 * while it equals CALL_STATE_IDLE.
	 */
	int callState = 0;
	
	SensorManager sensorManager = null;
	boolean compassMode = false;
	boolean geobeamMode = false;
	boolean compassActive = false;
	boolean sensorGate = true;
	int compassAccuracy = -1;
	boolean needsCalibrationHint = false;
	boolean calibrationHinted = false;
	long lastHintTime = 0;
	/**
	 * Counts readings within 10 degrees of lastHeading; a bearing announcement fires only when it
	 * reaches exactly 4.
	 */
	int steadyCount = 0;
	boolean sensorsRegistered = false;
	float lastHeading = 0;
	/**
	 * Debounce counters for the compass and geobeam poses; four readings on one side flip the
	 * state.
	 */
	int compassHitCount = 0;
	int compassMissCount = 0;
	int geoHitCount = 0;
	int geoMissCount = 0;
	/**
	 * Counts compass activation attempts so listeners are polled only on every eighth one; reset
	 * when the compass stops.
	 */
	private int stepCount = 0;
	boolean bearingOverride = false;
	boolean geobeamActive = false;
	private boolean geobeamSilent = false;
	boolean oldOrientation = false;

	private boolean selfVoicing = false;

	private HashMap utteranceParams = null;
	HashMap utteranceParamsAlt = null;
	private final String primaryUtteranceId = "1";
	private final String secondaryUtteranceId = "2";
	/**
	 * True while an utterance with the secondary id is being spoken, as reported by onSpeechStart
	 * and onSpeechEnd.
	 */
	private boolean secondaryAnnouncing = false;
	
	/**
	 * Last geobeam message spoken, kept so the same text isn't repeated while the beam stays on
	 * target; cleared after 2 seconds off target.
	 */
	String lastAnnouncement = null;
	long lastAnnouncementTime = 0;
	/**
	 * Distance span mapped onto the tone table; the geobeam tone index splits it into 30 steps.
	 */
	int distanceRange = 0;
	
	final private int historySize = 30;
	/**
	 * Tone frequencies indexed by geobeam distance step; filled at the end of onCreate.
	 */
	float[] distanceThresholds = new float[historySize];

	/**
	 * Marks the engine as uninitialized without releasing it.
	 */
	static void clearEngineReady(NearbyService service) {
		service.engineReady = false;
	}

	@Override
	public void onCreate() {
		// Created first so the list exists before any callback registered below can iterate over
		// it.
		listeners = new ArrayList();

		app = (AVIGenieApplication)getApplicationContext();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// Not reference-counted, so one release undoes any number of acquires.
		wakeLock.setReferenceCounted(false);
		
		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		phoneListener = new CallStateListener(this);
		// Initial call state; the call-state listener is attached only at the end of onCreate.
		callState = telephonyManager.getCallState();
		
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		mainHandler = new NearbyHandler(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		utteranceParams = new HashMap();
		// The two parameter maps differ only in utterance id, which lets onSpeechStart and
		// onSpeechEnd tell geobeam speech (id 2) from ordinary speech (id 1).
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, primaryUtteranceId); 
		utteranceParamsAlt = new HashMap();
		utteranceParamsAlt.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, secondaryUtteranceId);

		app.addSpeechListener(this);
		selfVoicing = app.getBooleanPref(getResources().getString(R.string.settings_key_self_voicing));
		oldOrientation = app.getBooleanPref(getResources().getString(R.string.settings_key_old_orientation));
		// Registered so that changes to the self-voicing, mode, orientation and provider settings
		// take effect while the service runs.
		app.getPreferences().registerOnSharedPreferenceChangeListener(this);
	
		IntentFilter filter = new IntentFilter();
		filter.addAction("NACTION_NG_DEALLOC");
		// Local broadcast receiver for the dealloc action; unregistered in onDestroy.
		LocalBroadcastManager.getInstance(app).registerReceiver(deallocReceiver, filter);

		nearbyEngine = new LocationTracker(getApplicationContext(), this);
		// The engine starts in every case; geocoders are initialized below only when map data
		// exists and the test flag is off.
		nearbyEngine.start();

		if (app.hasMapData()){

			ParseException parseException = null;
			ServiceException serviceException = null;
			String errorString = null;

			if (engineReady) {
				nearbyEngine.release();
			}
            if (!app.isTestFlag()) {
                try {
                    // Either exception leaves the engine unusable: its message is posted as a
                    // notification, the engine is released and engineReady stays false.
                    nearbyEngine.initGeocoders();
                } catch (ParseException pe) {
                    parseException = pe;
                } catch(ServiceException se) {
                    serviceException = se;
                }

                if (parseException != null) {
                    errorString = parseException.getMessage();
                } else if (serviceException != null) {
                    errorString = serviceException.getMessage();
                }

                if (errorString != null) {
                    if (app.hasMapData()) {
                        showNotification(errorString);
                    }
                    nearbyEngine.release();
                    engineReady = false;
                } else {
                    engineReady = true;
                }
            }
        }
	
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// tone pitches, each step 9% above the previous one
		float n = 150.0f;
		// With 30 entries the table runs from 150 up to about 1826 (150 times 1.09 to the 29th
		// power).
		for (int i=0; i<distanceThresholds.length; i++) {
			distanceThresholds[i] = n;
			n *= 1.09f;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not used.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Phone, speech, preference, location, sensor and broadcast callbacks are detached before
		// the engine is released, stopped and set to null.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		app.removeSpeechListener(this);
		app.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		setLocationUpdates(false);
		setSensorsEnabled(false);

		LocalBroadcastManager.getInstance(app).unregisterReceiver(deallocReceiver);
		
		nearbyEngine.release();
		nearbyEngine.stop();
		nearbyEngine = null;
		clearNotification();
		stopForeground(true);
		wakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a NearbyServiceBinder that wraps this instance.
		return binder;
	}

	static void toggleLocationUpdates(NearbyService service, boolean enabled) {
		service.setLocationUpdates(enabled);
	}
	
	/**
	 * Idempotent: registeredForLocation keeps this listener from being added to or removed from
	 * the location provider twice.
	 */
	private void setLocationUpdates(boolean enabled) {
		final LocationSource ls = app.getLocationProvider();
		if (enabled) {
			if (!registeredForLocation) {
				ls.addListener(this);
				registeredForLocation = true;
			}
		} else {
			if (registeredForLocation) {
				ls.removeListener(this);
				registeredForLocation = false;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(String message) {
		// Built with the deprecated constructor and setLatestEventInfo. Tapping it opens
		// NearbyActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is reused.
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, NearbyActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		notification.setLatestEventInfo(this, getText(R.string.nearby_service_label), message, pi);
		return notification;
	}
	
	private void showNotification(String message) {
		// Uses the same id as startForeground, so it replaces the foreground notification's text.
		notificationManager.notify(R.id.nearby_service_id, buildNotification(message));
	}

	@Override
	public final void onFix(LocationHistory lh) {
		// Does no work on the caller's thread; the history is queued to mainHandler as message
		// code 1, the same code that resume uses.
		Message msg = mainHandler.obtainMessage(1, lh);
		mainHandler.sendMessage(msg);
	}

	static void handleFix(NearbyService service, LocationHistory lh) {
		// Fixes are dropped while suspended.
		if (service.activeCount == 0) {
			// In test-flag runs the engine is released on the first fix handled.
			if (service.engineReady && service.app.isTestFlag()) {
				service.nearbyEngine.release();
				service.engineReady = false;
			}
			Location loc = lh.getCurrent();
			// While the compass is active, location reaches the engine only through
			// announceBearing, with the heading set as the bearing.
			if (!service.compassActive) {
				service.sendLocation(loc, false);
			}
		}
	}

	static void suspend(NearbyService service) {
		// Each suspend needs a matching resume. The wake lock is released here and reacquired only
		// when resume brings the count back to zero.
		service.activeCount++;
		service.app.stopSpeaking();
		service.wakeLock.release();
	}

	static void resume(NearbyService service) {
		if (service.activeCount != 0) {
			service.activeCount--;
		}
		if (service.activeCount == 0) {
			service.wakeLock.acquire();
			// Replays the latest fix so announcements catch up at once instead of waiting for the
			// next fix; skipped when no fix exists yet.
			LocationHistory lh = service.app.getLocationProvider().getHistory();
			if (lh.getCurrent() != null) {
				Message msg = mainHandler.obtainMessage(1, lh);
				mainHandler.sendMessage(msg);
			}
		}
	}

	static boolean isSuspended(NearbyService service) {
		return service.activeCount != 0;
	}

	static void setTargetLocation(NearbyService service, SuperLoc loc) {
		service.nearbyEngine.setTargetLocation(loc);
	}

	static void addListener(NearbyService service, NearbyListener listener) {
		if (!service.listeners.contains(listener)) {
			service.listeners.add(listener);
		}
	}

	static void removeListener(NearbyService service, NearbyListener listener) {
		if (service.listeners.contains(listener)) {
			service.listeners.remove(listener);
		}
	}

	static void startTracking(NearbyService service) {
		// Does nothing while suspended. Otherwise it keeps the CPU awake, registers for location,
		// reads both pose modes from preferences, and enables sensors only if either mode is on.
		if (service.activeCount == 0) {
			service.wakeLock.acquire();
			service.setLocationUpdates(true);
			service.compassMode = service.app.getBooleanPref(service.getResources().getString(R.string.settings_key_compass_mode));
			service.geobeamMode = service.app.getBooleanPref(service.getResources().getString(R.string.settings_key_geobeam_mode));
			if (service.compassMode || service.geobeamMode) {
				service.setSensorsEnabled(true);
			}
			// Promotes the service to the foreground with an empty message.
			service.startForeground(R.id.nearby_service_id, service.buildNotification(""));
		}
	}

	static String describePlace(NearbyService service) {
		String description = null;
		// Returns null unless a tracked location with an address exists. Otherwise it returns
		// address element 6, a space, then element 5 passed through cleanText and joined with
		// FileUtils.separator().
		final LocationFix record = service.nearbyEngine.getTrackedLocation();
		if (record != null) {
			if (record.hasAddress) {
				description = String.format("%s %s", record.addressParts[6],
						FileUtils.joinText(FileUtils.separator(), FileUtils.cleanText(record.addressParts[5])));
			}
		}
		return description;
	}
	
	/**
	 * Feeds sensor events back to this service; registered and unregistered only through
	 * setSensorsEnabled.
	 */
	private final SensorEventListener sensorListener = new CompassListener(this);

	/**
	 * Returns a fresh copy, so callers such as announceBearing can change the bearing without
	 * altering the engine's Location. Returns null when paused or when no location is known.
	 */
	final Location getCurrentLocation() {
		Location copy = null;
		if (!locationPaused) {
			Location loc = nearbyEngine.getLocation();
			if (loc != null) {
				copy = new Location(loc);
			}
		}
		return copy;
	}

	static void setDestination(NearbyService service, SuperLoc loc) {
		service.nearbyEngine.setDestination(loc);
	}

	final void clearNotification() {
		showNotification("");
		notificationManager.cancel(R.id.nearby_service_id);
	}

	static void deliverLocation(NearbyService service, Location loc, boolean force) {
		service.sendLocation(loc, force);
	}

	private void setSensorsEnabled(boolean enabled) {
		if (enabled) {
			if (!sensorsRegistered) {
				final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				final Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				// All three sensors must exist. If any is missing nothing is registered and
				// sensorsRegistered stays false, which also makes handleOrientation ignore every
				// reading.
				if (magnetometer != null && accelerometer != null && orientation != null) {
					// 1000000 / 20 microseconds is a 50 ms sampling period, about 20 readings a
					// second.
					sensorManager.registerListener(sensorListener, magnetometer, 1000000 / 20);
					sensorManager.registerListener(sensorListener, accelerometer, 1000000 / 20);
					sensorManager.registerListener(sensorListener, orientation, 1000000 / 20);
					sensorsRegistered = true;
				}
			}
		} else {
			if (sensorsRegistered) {
				sensorManager.unregisterListener(sensorListener);
				sensorsRegistered = false;
			}
		}
	}

	private void announceBearing(float heading) {
		// With bearingOverride set, the heading replaces the fix's bearing and the result goes to
		// the engine as a normal location update.
		if (bearingOverride) {
			final Location loc = getCurrentLocation();
			if (loc != null) {
				Location copy = new Location(loc);
				copy.setBearing(heading);

				app.stopSpeaking();

				// Blocks the calling thread for 50 ms between stopping speech and sending the
				// update.
				SystemClock.sleep(50L);
				sendLocation(copy, false);
			}
		} else {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				i.next();
			}
		}
	}

	static void stopCompass(NearbyService service) {
		service.setCompassActive(false, 0);
	}
	
	/**
	 * Turning on needs idle call state, no location pause and a ready listener. Turning off clears
	 * the fake compass, tells listeners, and resets stepCount and bearingOverride.
	 */
	private void setCompassActive(boolean active, float heading) {
		if (active) {
			if (!compassActive && !locationPaused) {
				boolean ready = false;
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
					// stepCount values 1 to 7 skip the check and the 8th (8 % 8 == 0) polls
					// listeners. So once the four-reading debounce passes, activation can take up
					// to eight more readings.
					if (++stepCount % 8 == 0) {
						for (Iterator i = listeners.iterator(); i.hasNext();) {
							final NearbyListener lst = (NearbyListener)i.next();
							if (lst.isReady()) {
								ready = true;
								break;
							}
						}
					}
				}

				if (ready) {
					compassActive = true;
					app.stopSpeaking();
					FileUtils.playSound(this, R.raw.compass_on);

					// With bearingOverride set, the engine's notifications are refreshed for keys
					// 6 and 9 before the first bearing is announced.
					if (bearingOverride) {
						HashSet keySet = new HashSet();
						keySet.add(6);
						keySet.add(9);
						pushSelection(keySet);
					}

					// The engine switches to compass handling before the triggering heading is
					// announced.
					nearbyEngine.setFakeCompass(true);
					announceBearing(heading);
				}
			}
		} else {
			if (compassActive) {
				app.stopSpeaking();
				nearbyEngine.setFakeCompass(false);
				notifyCompassStopped();
				compassActive = false;
				stepCount = 0;
				bearingOverride = false;
				FileUtils.playSound(this, R.raw.compass_off);
			}
		}
	}

	private void notifyCompassStopped() {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			final NearbyListener lst = (NearbyListener)i.next();
			lst.onUpdate();
		}
	}

	static void enableBearingOverride(NearbyService service) {
		service.bearingOverride = true;
	}

	/**
	 * Stops the compass only if it is active; setGeobeamActive checks geobeamActive itself.
	 */
	final void stopAllFeedback() {
		if (compassActive) {
			setCompassActive(false, 0);
		}
		setGeobeamActive(false, false);
	}
	
	/**
	 * Returns false when updateLocation throws either exception. Listeners get the fix's provider
	 * name through onMessage before the engine sees the fix, even if the update then fails.
	 */
	private boolean sendLocation(Location loc, boolean force) {
		boolean success = true;
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			final NearbyListener lst = (NearbyListener)i.next();
			lst.onMessage(loc.getProvider());
		}
		String errorString = null;

		ParseException pe = null;
		ServiceException se = null;
		try {
			nearbyEngine.updateLocation(loc, force);
			// Reached only when updateLocation returns normally.
			errorShown = false;
		}
		catch (ParseException d){
			pe = d;
		}
		catch (ServiceException s){
			se = s;
		}

		if (pe != null) {
			errorString = pe.getMessage();
			success = false;
		}
		else if (se != null) {
			errorString = se.getMessage();
			success = false;
		}

		// errorShown makes each failure spoken only once. It resets only after a successful
		// updateLocation, so a run of failures produces a single message.
		if (errorString != null && !errorShown) {
			speak(errorString);
			errorShown = true;
		}
		return success;
	}

	static void clearGuidanceTarget(NearbyService service) {
		service.nearbyEngine.clearGuidanceTarget();
	}

	static void setCoordinateFormat(NearbyService service, boolean minutes, int precision) {
		service.nearbyEngine.setCoordinateFormat(minutes, precision);
	}

	static void silence(NearbyService service) {
		service.app.stopSpeaking();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch reloads one setting. Turning self-voicing on removes the notification,
		// because text then goes to the speech engine instead.
		if (key.equals(getString(R.string.settings_key_self_voicing))) {
			selfVoicing = app.getBooleanPref(key);
			if (selfVoicing) {
				clearNotification();
			}
		} else if (key.equals(getString(R.string.settings_key_compass_mode))) {
				compassMode = app.getBooleanPref(key);
		} else if (key.equals(getString(R.string.settings_key_geobeam_mode))) {
			geobeamMode = app.getBooleanPref(key);
		} else if (key.equals(getString(R.string.settings_key_old_orientation))) {
			oldOrientation = app.getBooleanPref(key);
		} else if (key.equals(getString(R.string.settings_key_rg_provider))) {
			// A provider change re-sends the current location so that results reflect it at once.
			Location loc = getCurrentLocation();
			if (loc != null) {
				sendLocation(loc, false);
			}
		}

		// Turning off both modes unregisters the sensors and tears down any active compass or
		// geobeam feedback.
		final boolean enabled = compassMode || geobeamMode;
		// Sensor registration is reconciled on every preference change, not only on the two mode
		// keys.
		setSensorsEnabled(enabled);
		if (!enabled) {
			if (compassActive) {
				// Same teardown as deactivating through setCompassActive, except that speech is
				// not stopped.
				nearbyEngine.setFakeCompass(false);
				bearingOverride = false;
				notifyCompassStopped();
				compassActive = false;
				stepCount = 0;
				FileUtils.playSound(this, R.raw.compass_off);
			}
			if (geobeamActive) {
				setGeobeamActive(false, false);
			}
		}
	}

	static void setSearchRadius(NearbyService service, int radius) {
		service.nearbyEngine.setSearchRadius(radius);
	}
	
	@Override
	public final void onResult(LinkedHashMap result, long expired){
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			final NearbyListener lst = (NearbyListener)i.next();
			lst.onDataReceived(result, expired);
		}
		if (shouldAnnounce){
			announceChanges(result);
		}
	}

	static void announce(NearbyService service, LinkedHashMap newSet) {
		service.announceChanges(newSet);
	}

	private void announceChanges(LinkedHashMap newSet) {
		// Nothing is spoken while a call is ringing or active.
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			app.isSpeaking();
			final Integer key1 = 11;
			final Integer key2 = 12;
			final LinkedHashMap same = new LinkedHashMap();
			final LinkedHashMap diff = new LinkedHashMap();

			// Works on a shallow copy, so removing keys 11 and 12 leaves the caller's map, which
			// listeners already received, unchanged.
			final LinkedHashMap cloned = (LinkedHashMap)newSet.clone();
			// entries under these two keys are spoken after the rest
			final boolean separate =
				(cloned.containsKey(key1) && ((KeyValue)cloned.get(key1)).value.length() > 0) ||
				(cloned.containsKey(key2) && ((KeyValue)cloned.get(key2)).value.length() > 0);

			// Example: with key 3 holding A and key 11 holding B, both selected, A is spoken first
			// and B second. If neither 11 nor 12 has text, all keys stay in a single utterance.
			if (separate) {
				KeyValue kv1 = (KeyValue)cloned.get(key1);
				if (kv1 != null) {
					same.put(key1, kv1);
					cloned.remove(key1);
				}
				KeyValue kv2 = (KeyValue)cloned.get(key2);
				if (kv2 != null) {
					same.put(key2, kv2);
					cloned.remove(key2);
				}
			}

			final String ds = buildAnnouncement(cloned);
			if (ds.length() > 0) {
				speak(ds);
			}

			if (separate) {
				final String ds2 = buildAnnouncement(same);
				if (ds2.length() > 0) {
					speak(ds2);
				}
			}
		}
	}

	static String composeAnnouncement(NearbyService service, LinkedHashMap ds) {
		return service.buildAnnouncement(ds);
	}
	
	private String buildAnnouncement(LinkedHashMap ds) {
		// Keeps map order. Only selected keys with non-empty values contribute, separated by
		// single spaces, and the trailing space is dropped. Example: 1 North, 2 empty, 3 Cafe, all
		// selected, gives "North Cafe"; no match gives an empty string.
		final StringBuilder builder = new StringBuilder(80);
		for (Iterator i = ds.keySet().iterator(); i.hasNext();) {
			final int key = (Integer)i.next();
			if (selectedKeys.contains(key) && ((KeyValue)ds.get(key)).value.length() > 0) {
				builder.append(((KeyValue)ds.get(key)).value).append(' ');
			}
		}
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

	static void setSelectedKeys(NearbyService service, HashSet keys) {
		// Stores the caller's set itself, so later changes to that set change what is spoken; the
		// engine is told the same keys.
		service.selectedKeys = keys;
		service.nearbyEngine.setEnabledNotifications(keys);
	}

	static HashSet copySelectedKeys(NearbyService service) {
		// Returns a new set, so callers cannot change selectedKeys through it.
		return new HashSet(service.selectedKeys);
	}

	static void applySelection(NearbyService service, HashSet keySet) {
		service.pushSelection(keySet);
	}

	private void pushSelection(HashSet keySet) {
		nearbyEngine.refreshNotifications(keySet);
	}

	static void stopGeobeam(NearbyService service) {
		service.setGeobeamActive(false, false);
	}

	/**
	 * Activation needs idle call state and a listener whose shouldIntercept returns true; every
	 * listener is asked, because the loop doesn't break.
	 */
	private void setGeobeamActive(boolean active, boolean silent) {
		if (active) {
			if (!geobeamActive) {
				boolean ready = false;
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
					for (Iterator i = listeners.iterator(); i.hasNext();) {
						if (((NearbyListener)i.next()).shouldIntercept(silent)) {
							ready = true;
						}
					}
				}

				if (ready) {
					geobeamActive = true;
					// silent is true for the flat pose; it suppresses the on and off sounds and
					// the location resend.
					geobeamSilent = silent;
					nearbyEngine.setFakeGeobeam(true, silent);
					for (Iterator i = listeners.iterator(); i.hasNext();) {
						((NearbyListener)i.next()).onGeobeamStart(geobeamSilent);
					}
					if (!geobeamSilent) {
						FileUtils.playSound(this, R.raw.geobeam_on);
					}
					Location loc = getCurrentLocation();
					if (!geobeamSilent && loc != null) {
						sendLocation(loc, false);
					}
				}
			}
		} else {
			if (geobeamActive) {
				// Only geobeam speech, marked by the secondary utterance id, is cut off.
				if (secondaryAnnouncing) {
					app.stopSpeaking();
				}
				for (Iterator i = listeners.iterator(); i.hasNext();) {
					((NearbyListener)i.next()).onGeobeamStop();
				}
				nearbyEngine.setFakeGeobeam(false, false);
				if (!geobeamSilent) {
					FileUtils.playSound(this, R.raw.geobeam_off);
				}
				// Unless silent, the engine gets a fresh update once the fake geobeam is cleared.
				Location loc = getCurrentLocation();
				if (!geobeamSilent && loc != null) {
					sendLocation(loc, false);
				}
				geobeamActive = false;
				geobeamSilent = false;
			}
		}
	}

	/**
	 * Uses the primary utterance id.
	 */
	final boolean speak(String ds) {
		return speakWithParams(ds, utteranceParams);
	}

	static boolean speakWith(NearbyService service, String ds, HashMap params) {
		return service.speakWithParams(ds, params);
	}

	/**
	 * Returns true only when self-voicing is on and app.speak reports success. Otherwise the text
	 * becomes the notification message and false is returned.
	 */
	private boolean speakWithParams(String ds, HashMap params) {
		boolean processed = false;
		if (!selfVoicing) {
			showNotification(ds);
		} else {
			processed = app.speak(ds, params);
		}
		return processed;
	}

	static void handleCallState(NearbyService service, int state) {
		// Any state other than idle, that is ringing or off-hook, ends compass and geobeam
		// feedback.
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			service.stopAllFeedback();
			service.setGeobeamActive(false, false);
		}
	}

	/**
	 * values holds azimuth, pitch and roll in degrees, as the orientation sensor delivers them.
	 * Nothing happens unless sensors are registered; sensorGate gates the pose checks but not the
	 * calibration hint.
	 */
	static void handleOrientation(NearbyService service, float[] values) {
		if (service.sensorsRegistered) {
			if (service.sensorGate) {
				// phone held upright, pointing ahead
				final boolean upright = values[1] >= -120.0f && values[1] <= -60.0f;
				final float pitch = Math.abs(values[1]);
				// phone level and rolled onto its side
				final boolean raised = pitch <= 25.0f && values[2] >= -115.0 && values[2] <= -65.0f;
				// phone lying flat
				final boolean flat = pitch <= 25.0f && Math.abs(values[2]) <= 25.0f;

				if (service.compassMode) {
					if (upright) {
						service.compassHitCount++;
						// Four upright readings bring compassHitCount to 4. Each later upright
						// reading calls setCompassActive again, which returns at once when already
						// active. Resetting compassMissCount means four non-upright readings after
						// the last hit turn the compass off.
						if (service.compassHitCount >= 4) {
							service.setCompassActive(true, values[0]);
							service.compassMissCount = 0;
							final float heading = values[0];
							final float delta = Math.abs(heading - service.lastHeading);
							// Example: with lastHeading 90, readings of 95, 96, 97 and 98 stay
							// within 10 degrees, and steadyCount reaches 4 on 98 with delta 8, so
							// 98 is announced and stored. A jump of more than 10 degrees resets
							// the count and becomes the new reference.
							if (delta > 10.0f) {
								service.steadyCount = 0;
								service.lastHeading = heading;
							} else {
								service.steadyCount++;
								if (service.steadyCount == 4 && delta >= 3.0f) {
									service.announceBearing(heading);
									service.lastHeading = heading;
								}
							}
						}
					} else {
						service.compassMissCount++;
						// The check is for exactly 4, so shutdown runs once per run of misses;
						// resetting the hit count means reactivation needs four new upright
						// readings.
						if (service.compassMissCount == 4) {
							service.setCompassActive(false, 0);
							service.compassHitCount = 0;
						}
					}
				}

				if (service.geobeamMode) {
					// A reading that is neither raised nor flat counts as a miss; four misses stop
					// geobeam.
					if (!raised && !flat) {
						service.geoMissCount++;
						if (service.geoMissCount == 4) {
							service.setGeobeamActive(false, false);
							service.geoHitCount = 0;
						}
					} else {
						service.geoHitCount++;
						if (service.geoHitCount >= 4) {
							// The flat pose selects silent mode and the route target; the raised
							// pose selects the nearest waypoint toward the heading.
							service.setGeobeamActive(true, flat);
							if (service.geobeamActive) {
								final float heading = values[0];
								final Location loc = service.getCurrentLocation();
								SuperLoc target = null;
								if (loc != null) {
									// Raised pose: the engine's nearest waypoint for the heading,
									// tagged with its name.
									if (!flat) {
										final Poi poi = service.nearbyEngine.findNearestWaypoint(heading);
										if (poi != null) {
											target = new SuperLoc(poi.toLocation());
											target.setTag(poi.getName());
										}
									} else {
										// Flat pose: the explicit target, then the destination,
										// then the guidance target, whichever is first non-null.
										target = service.nearbyEngine.getTargetLocation();
										if (target == null) {
											target = service.nearbyEngine.getDestination();
										}
										if (target == null) {
											target = service.nearbyEngine.getGuidanceTarget();
										}
									}

									if (target != null) {
										// Speaks only when the heading is within 4 degrees of the
										// bearing to the target. Otherwise, after 2 seconds off
										// target, lastAnnouncement is cleared so the same text can
										// be spoken again.
										if (GeoUtils.angleDifference(GeoUtils.normalizeBearing(heading),
												GeoUtils.normalizeBearing(loc.bearingTo(target))) <= 4.0f) {
											final float distance = loc.distanceTo(target);
											SystemClock.sleep(50L);
											final StringBuilder builder = new StringBuilder();
											// The message is the target's tag, if it has one,
											// followed by the formatted distance.
											if (target.getTag() != null) {
												builder.append(target.getTag()).append(' ');
											}
											final String message = builder.append(GeoUtils.formatDistance(distance)).toString();
											if (service.lastAnnouncement == null || !service.lastAnnouncement.equals(message)) {
												service.app.stopSpeaking();
												// nearer targets get higher tones
												final int index = 29 - Math.min(Math.round(distance / (service.distanceRange / 30.0f)), 29);
												FileUtils.playTone(ToneGenerator.generateSquareWave(service.distanceThresholds[index], 0.03f, -12.0f));
												// Uses the secondary utterance id. onSpeechStart and
												// onSpeechEnd then track secondaryAnnouncing, which
												// lets geobeam shutdown stop only its own speech.
												service.speakWithParams(message, service.utteranceParamsAlt);
												service.lastAnnouncement = message;
											}
											// Refreshed on every on-target reading, even when the
											// message is unchanged, so the 2-second clear counts
											// from the last time on target.
											service.lastAnnouncementTime = System.currentTimeMillis();
										} else if (System.currentTimeMillis() - service.lastAnnouncementTime >= 2000L) {
											service.lastAnnouncement = null;
										}
									}
								}
							}
							service.geoMissCount = 0;
						}
					}
				}
			}

			// A pending calibration hint is spoken at most once every 20 seconds, and only while
			// some listener is active.
			if (service.needsCalibrationHint && service.anyListenerReady()) {
				final long now = System.currentTimeMillis();
				if (now - service.lastHintTime >= 20000L) {
					// MEDIUM accuracy picks the compass_fair text; any other value picks
					// compass_shake.
					service.speak(service.compassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
							? service.getResources().getString(R.string.compass_fair)
							: service.getResources().getString(R.string.compass_shake));
					service.lastHintTime = now;
					service.needsCalibrationHint = false;
					service.calibrationHinted = true;
				}
			}
		}
	}

	/**
	 * Uses isActive, unlike setCompassActive, which asks isReady; every listener is visited.
	 */
	final boolean anyListenerReady() {
		boolean ready = false;
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			if (((NearbyListener)i.next()).isActive()) {
				ready = true;
			}
		}
		return ready;
	}

	static void setHeadingMode(NearbyService service, int level) {
		service.nearbyEngine.setHeadingMode(level);
	}

	static int getHeadingMode(NearbyService service) {
		return service.nearbyEngine.getHeadingMode();
	}

	static void setOffRoadIndicated(NearbyService service, boolean indicated) {
		service.nearbyEngine.setOffRoadIndicated(indicated);
	}

	static boolean isOffRoadIndicated(NearbyService service) {
		return service.nearbyEngine.isOffRoadIndicated();
	}

	static LocationFix getTrackedLocation(NearbyService service) {
		return service.nearbyEngine.getTrackedLocation();
	}
	
	final boolean isSelfVoicing() {
		return selfVoicing;
	}

	final void setSelfVoicing(boolean enable) {
		selfVoicing = enable;
	}

	@Override
	public final void onSpeechStart(String utteranceId) {
		// Only the secondary id, which geobeam uses, is tracked.
		if (utteranceId.equals(secondaryUtteranceId)) {
			secondaryAnnouncing = true;
		}
	}

	@Override
	public final void onSpeechEnd(String utteranceId) {
		if (utteranceId.equals(secondaryUtteranceId)) {
			secondaryAnnouncing = false;
		}
	}
	
	final void setClockDirections(boolean value){
		nearbyEngine.setClockDirections(value);
		
	}
	
	public final boolean isClockDirections(){
		return nearbyEngine.isClockDirections();
		
	}

	/**
	 * Registered in onCreate for the dealloc action and unregistered in onDestroy.
	 */
	BroadcastReceiver deallocReceiver = new DeallocReceiver(this);

	private final IBinder binder = new NearbyServiceBinder(this);

}
