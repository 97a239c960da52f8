/*
 * Runs the main nearby screen: a list of checkbox rows whose summaries come from a bound
 * navigation service, plus menus, dialogs and keys that steer that service. onCreate maps the rows
 * into prefs and restores saved state, and the first onResume binds the service; after that most
 * paths go through navigator and test it for null. The service calls back through the listener
 * methods: onDataReceived caches row summaries and repaints them under a time throttle, and
 * isReady and onUpdate hand a location over in two steps. onPause writes the watch target, hidden
 * rows and service toggles back to preferences.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppConstants;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.ValueHolder;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.dialog.MovementDialog;
import org.cyvaro.avigenie.dialog.PromptCallback;
import org.cyvaro.avigenie.dialog.PromptDialog;
import org.cyvaro.avigenie.dialog.RadiusControlCallback;
import org.cyvaro.avigenie.dialog.RadiusDialog;
import org.cyvaro.avigenie.dialog.RadiusPickerBuilder;
import org.cyvaro.avigenie.dialog.RadiusPickerCallback;
import org.cyvaro.avigenie.errors.ParseException;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.PlaceParser;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.navigation.KeyValue;
import org.cyvaro.avigenie.navigation.LocationFix;
import org.cyvaro.avigenie.ngapi.Geocode;
import org.cyvaro.avigenie.ngapi.ReverseGeocode;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.service.NearbyListener;
import org.cyvaro.avigenie.service.NearbyService;
import org.cyvaro.avigenie.service.NearbyServiceBinder;

/**
 * Implements the radius picker and radius control callbacks from the radius dialogs, the prompt
 * callbacks from the favorite name prompt, and NearbyListener, whose methods the navigation
 * service calls and from which onDestroy removes this activity.
 */
public class NearbyActivity extends PreferenceActivity
implements RadiusPickerCallback, RadiusControlCallback, PromptCallback, NearbyListener {
	/**
	 * Fixed indexes into prefs that tell rows apart in menus, clicks and key handling; rows 13, 15
	 * and 16 are referred to by bare numbers instead.
	 */
	private final int prefPosition1 = 1;
	private final int prefPosition2 = 2;
	private final int prefPosition3 = 3;
	private final int prefPosition4 = 4;
	private final int prefPosition5 = 5;
	private final int prefPosition6 = 6;
	private final int prefPosition7 = 7;
	private final int prefPosition8 = 8;
	private final int prefPosition9 = 9;
	private final int prefPosition10 = 10;
	private final int prefPosition11 = 11;
	private final int prefPosition12 = 12;
	private final int dmfMode0 = 0;
	private final int dmfMode1 = 1;
	private final int dmfMode2 = 2;
	private final int dmfMode3 = 3;
	private final int headingMode1 = 1;
	private final int headingMode2 = 2;
	private final int headingMode0 = 0;
	/**
	 * Used by findStreetAhead when rgc finds nothing at a probe point; it is split on '^' the same
	 * way as a geocoder record, and its sixth field becomes the place name.
	 */
	private final String unknownPlaceToken = "^^^^^Unknown^0";
	/**
	 * Minimum gap between summary repaints in onDataReceived: 15 * 10^9 nanoseconds, which is 15
	 * seconds.
	 */
	private final long dwellTimeNanos = 15 * 1000L * 1000L * 1000L;

	AVIGenieApplication app = null;

	int walkerIndex;
	/**
	 * Row preferences indexed by the integer keys from app.getLabelKeys(); several loops run over
	 * all 20 slots and cast each one to CheckBoxPreference, so every slot must be filled by that
	 * map.
	 */
	Preference[] prefs = new Preference[20];
	/**
	 * Summaries received from the service since the last repaint, keyed by row index; a later
	 * value for the same row replaces the earlier one before it is shown.
	 */
	private LinkedHashMap summaryCache = new LinkedHashMap();
	private boolean firstWindowFocus = true;
	private boolean hasFocus = false;
	/**
	 * Set when a menu, dialog or started activity takes focus from this window; a focus loss while
	 * it is set suspends the service, and onDialogDismissed and onStop clear it.
	 */
	boolean menuDirty = false;
	boolean stopped = false;
	private boolean resumeFirst = true;
	/**
	 * While true, onWindowFocusChanged ignores focus changes; set when dialog 11 is prepared and
	 * cleared in onDialogDismissed.
	 */
	boolean suppressFocus = false;
	boolean navigationPaused = false;
	private boolean navigationMode = false;
	/**
	 * Movement step choices read from resources; they are divided by yards per metre to get
	 * metres, so they are in yards, and walkerIndex picks one.
	 */
	private int[] walkerOffsets;
	/**
	 * System.nanoTime of the last summary repaint; 0 forces the next onDataReceived call to
	 * repaint at once.
	 */
	private long lastUpdateNanos = 0;
	private String lastProvider = "";

	SuperLoc targetLocation = null;
	ArrayList placeList = null;
	GeoPoint explorePlace = null;
	String exploreTitle = "";
	ArrayList exploreItems = null;
	int exploreSkipCount = 0;
	int exploreMode = 0;
	String[] exploreZoomLabels = null;
	/**
	 * Start offset in metres for each street search, indexed by exploreMode: 0 for modes 0 and 1,
	 * one mile (1609.344 m) for mode 2 and ten miles for mode 3.
	 */
	private final float[] radiusSteps = {
		0, 0, 1609.344F, 16093.4F,
	};
	Location exploreOrigin = null;
	/**
	 * Binder for the navigation service; null until the service is bound, so most methods test it
	 * before use.
	 */
	NearbyServiceBinder navigator = null;
	boolean serviceBound = false;
	/**
	 * Set by isReady and consumed by onUpdate, so one accepted interruption pushes the location
	 * once.
	 */
	private boolean pendingUpdate = false;
	boolean screenOff = false;
	/**
	 * gpsPrompt is true between onGeobeamStart and onGeobeamStop, and gpsPromptNetwork holds the
	 * screen-off flag passed to onGeobeamStart; volume keys step the radius only while the first
	 * is set and the second is not.
	 */
	private boolean gpsPrompt = false;
	private boolean gpsPromptNetwork = false;
	/**
	 * Walk step in metres, derived from walkerOffsets[walkerIndex] by applyWalkerStep.
	 */
	private float walkerStepMeters = 0.0F;
	/**
	 * Degrees moved per nudge on rows 15 and 16, set by updateDmfPrecision from the coordinate
	 * display format.
	 */
	private double moveStepDegrees;
	KeyguardManager keyguardManager = null;
	private SuperLoc pendingFavorite = null;
	private SuperLoc directionsTarget = null;
	ArrayList recentList = null;
	SuperLoc externalLocation = null;
	boolean externalPending = false;
	private ServiceConnection serviceConnection = new NearbyServiceConnection(this);
	BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
	private ErrorListener geocodeListener = new NearbyErrorListener(this);
	private DialogInterface.OnDismissListener dismissListener = new NearbyDismissListener(this);
	private Handler delayHandler = new NotificationHandler(this);

	/**
	 * Guarded by serviceBound so a repeat call from onResume or onActivityResult does not bind a
	 * second time; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	private void bindNavigationService() {
		if (!serviceBound) {
			Intent navigate = new Intent(this, NearbyService.class);
			bindService(navigate, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without an accepted disclaimer the disclaimer screen is started and finish is called;
		// finish only takes effect after onCreate returns, so the setup below still runs.
		super.onCreate(savedInstanceState);

		app = (AVIGenieApplication)getApplication();

		Resources res = getResources();
		String disclaimerKey = getString(R.string.settings_key_disclaimer_accepted);
		if (!app.getBooleanPref(disclaimerKey)) {
			Intent intent = new Intent();
			intent.setClass(this, DisclaimerActivity.class);
			startActivity(intent);
			finish();
		}

		addPreferencesFromResource(R.xml.main_preferences);
		PreferenceScreen root = getPreferenceScreen();
		HashMap preferenceNames = app.getLabelKeys();
		Set keys = preferenceNames.keySet();
		int ix = 0;
		// Each map key is a row index and its value the preference key; the row found on the
		// screen under that key is stored at that index of prefs.
		for (Iterator i = keys.iterator(); i.hasNext(); ++ix) {
			ix = (Integer)i.next();
			prefs[ix] = root.findPreference((CharSequence)preferenceNames.get(ix));
		}
		app.applyStartupLocation();
		exploreZoomLabels = res.getStringArray(R.array.explore_zoom_levels);
		walkerOffsets = res.getIntArray(R.array.lat_lon_walker_offsets);
		// Must come after prefs is filled: it removes rows saved as hidden by onPause and then
		// writes the shown-out-of-total summary.
		removeHiddenPrefs();
		// Watch target written by onPause; a null name means there is none, so the coordinates are
		// parsed only when a name exists.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		String latString = prefs.getString(getString(R.string.nba_key_target_lat), "0.0");
		String lonString = prefs.getString(getString(R.string.nba_key_target_lon), "0.0");
		String targetName = prefs.getString(getString(R.string.nba_key_target_name), null);
		if (targetName != null) {
			targetLocation = new SuperLoc("");
			targetLocation.setLatitude(Double.parseDouble(latString));
			targetLocation.setLongitude(Double.parseDouble(lonString));
			targetLocation.setTag(targetName);
		}
		// Row 13 is enabled only when a watch target was restored.
		updateWatchPrefEnabled();
		// initState true only scans the boxes; navigator is still null here because binding starts
		// in onResume.
		syncCheckedPrefs(true);
		registerForContextMenu(getListView());
		boolean minutes = app.getBooleanPref(getString(R.string.settings_key_dmf_minutes));
		int decimalPlaces = app.getIntPref(getString(R.string.settings_key_dmf_decimal_places));
		// Sets moveStepDegrees from the saved coordinate format before any nudge key can arrive.
		updateDmfPrecision(minutes, decimalPlaces);
		walkerIndex = app.getIntPref(getString(R.string.settings_key_lat_lon_walker_index));
		// Turns the saved walker index into walkerStepMeters.
		applyWalkerStep();
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// Screen on and off broadcasts go to screenReceiver, which onDestroy unregisters.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nearby_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Items depend on live state, so they are recomputed each time the menu opens; the return
	 * assigns true to menuDirty and returns it, so the menu is shown and the focus loss it causes
	 * suspends the service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem latLonOffsetItem = menu.findItem(R.id.nearby_set_lat_lon_offset);
		MenuItem pauseItem = menu.findItem(R.id.pause);
		MenuItem resumeItem = menu.findItem(R.id.resume);
		MenuItem exploreItem = menu.findItem(R.id.explore);
		Location currentLocation = getCurrentLocation();
		latLonOffsetItem.setVisible(navigationMode);
		pauseItem.setVisible(!navigationPaused);
		resumeItem.setVisible(navigationPaused);
		exploreItem.setEnabled(app.hasMapData() && (currentLocation != null));
		MenuItem mapviewItem = menu.findItem(R.id.mapview);
		mapviewItem.setEnabled(canOpenMap());
		mapviewItem.setVisible(!AVIGenieApplication.isAnteroDevice());
		MenuItem mapDownloadItem = menu.findItem(R.id.map_download);
		MenuItem mapDownloadStopItem = menu.findItem(R.id.map_download_stop);
		app.isReady();
		AVIGenieApplication.isDemo();
		// Download is offered only when there is no map data and no download is running; stop is
		// offered whenever one is running.
		mapDownloadItem.setVisible(!app.isMapServiceRunning() && !app.hasMapData());
		mapDownloadStopItem.setVisible(app.isMapServiceRunning());
		return menuDirty = true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nearby_context, menu);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// The long-pressed list position is mapped to a prefs index because hidden rows shift
		// positions; -1 leaves the inflated menu as it is.
		int position = findPrefIndex(info.position);
		if (position != -1) {
			MenuItem updateApproaching = menu.findItem(R.id.nearby_continuous_update_approaching);
			if (position != prefPosition9) {
				updateApproaching.setVisible(false);
			} else {
				String key = getString(R.string.settings_key_continuous_update_approaching);
				updateApproaching.setChecked(app.getBooleanPref(key));
			}
			MenuItem setRadius = menu.findItem(R.id.nearby_set_radius);
			setRadius.setVisible((position == prefPosition12) &&
					app.getBooleanPref(getString(R.string.settings_key_network)));
			MenuItem getDirections = menu.findItem(R.id.nearby_get_directions);
			getDirections.setVisible((position == prefPosition10) && (directionsTarget != null));
			MenuItem routeSettings = menu.findItem(R.id.nearby_route_settings);
			routeSettings.setVisible((position == prefPosition10) && (directionsTarget != null));
			MenuItem recentDestinations = menu.findItem(R.id.nearby_recent_destinations);
			// The destinations table is opened just to count rows, so recent destinations appear
			// only when at least one is stored.
			LandmarksDbAdapter destinations = new LandmarksDbAdapter(this);
			destinations.open();
			int destinationsCount = destinations.countDestinations();
			destinations.close();
			recentDestinations.setVisible((position == prefPosition10) &&
					app.hasMapData() && (destinationsCount > 0));
			MenuItem watchDestination = menu.findItem(R.id.nearby_set_watch_as_dest);
			// Watch-as-destination stays only on row 13 with a bound service, a watch target and
			// map data.
			if ((position != 13) || (navigator == null) ||
					!hasWatchTarget() || !app.hasMapData()) {
				watchDestination.setVisible(false);
			}
			MenuItem navigationModeItem = menu.findItem(R.id.nearby_navigation_mode);
			navigationModeItem.setChecked(navigationMode);
			MenuItem dmfPrecision = menu.findItem(R.id.nearby_set_dmf_precision);
			// The precision choice appears only on rows 15 and 16, the rows that nudgeLocation
			// changes, and stays disabled until the service is bound.
			if ((position != 15) && (position != 16)) {
				dmfPrecision.setVisible(false);
			} else {
				dmfPrecision.setEnabled(navigator != null);
			}
			MenuItem headingReportType = menu.findItem(R.id.nearby_heading_report_type);
			if (position != prefPosition6) {
				headingReportType.setVisible(false);
			}
			MenuItem offRoad = menu.findItem(R.id.nearby_off_road);
			if (position != prefPosition8) {
				offRoad.setVisible(false);
			} else {
				if (navigator != null) {
					offRoad.setChecked(navigator.isOffRoadIndicated());
				}
			}
			MenuItem savePlace = menu.findItem(R.id.nearby_save_place_as_favorite);
			if ((position != prefPosition11) || (navigator == null)) {
				savePlace.setVisible(false);
			}
			MenuItem clockFace = menu.findItem(R.id.nearby_poi_clock_face);
			if (position != prefPosition12) {
				clockFace.setVisible(false);
			} else {
				if (navigator != null) {
					clockFace.setChecked(navigator.isClockFace());
				} else {
					clockFace.setChecked(false);
				}
			}
			// Saving and setting as watch need a location from the service; without one they stay
			// visible but disabled, with the disabled text added to their titles.
			MenuItem saveFavorite = menu.findItem(R.id.nearby_save_favorite);
			if ((navigator == null) || (getCurrentLocation() == null)) {
				disableMenuItem(saveFavorite);
			}
			MenuItem setAsWatch = menu.findItem(R.id.nearby_set_as_watch);
			if ((navigator == null) || (getCurrentLocation() == null)) {
				disableMenuItem(setAsWatch);
			}
			MenuItem clearWatch = menu.findItem(R.id.nearby_clear_watch);
			clearWatch.setVisible((position == 13) && hasWatchTarget());
			menuDirty = true;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case R.id.nearby_save_favorite:
			Location currentLocation = getCurrentLocation();
			if (currentLocation != null && navigator != null) {
				String description = navigator.getPlaceDescription();
				// Without a place description the formatted coordinates become the default
				// favorite name and no label is kept.
				if (description == null) {
					String coord = GeoUtils.formatCoordinates(currentLocation);
					saveFavorite(currentLocation, coord, null);
				} else {
					saveFavorite(currentLocation, description, description);
				}
			}
			return true;

		case R.id.nearby_set_radius:
			showDialog(5);
			return true;

		case R.id.nearby_set_watch_as_dest:
			if (navigator != null) {
				// A copy of the watch target becomes the route destination, and checkWatchPref
				// checks row prefPosition10 and pushes it to the service.
				navigator.setDestination(new SuperLoc(targetLocation));
				checkWatchPref();
			}
			return true;

		case R.id.nearby_clear_watch:
			if (navigator != null) {
				// After the target is cleared the current location is sent again so the service
				// processes it without a watch target.
				navigator.setWatchTarget(null);
				currentLocation = getCurrentLocation();
				if (currentLocation != null) {
					navigator.updateLocation(currentLocation, false);
				}
			}
			targetLocation = null;
			updateWatchPrefEnabled();
			return true;

		case R.id.nearby_get_directions:
			currentLocation = getCurrentLocation();
			if (currentLocation != null) {
				openDirections(currentLocation, directionsTarget);
			}
			return true;

		case R.id.nearby_route_settings:
			intent.setClass(this, RouteSettingsActivity.class);
			startActivity(intent);
			return true;

		case R.id.nearby_set_dmf_precision:
			showDialog(2);
			return true;

		case R.id.nearby_heading_report_type:
			showDialog(7);
			return true;

		case R.id.nearby_navigation_mode:
			// Toggles navigation mode without a spoken confirmation.
			setNavigationMode(false);
			return true;

		case R.id.nearby_off_road:
			if (navigator != null) {
				navigator.setOffRoadIndicated(!navigator.isOffRoadIndicated());
			}
			return true;

		case R.id.nearby_poi_clock_face:
			if (navigator != null) {
				navigator.setClockFace(!navigator.isClockFace());
			}
			return true;

		case R.id.nearby_save_place_as_favorite:
			LocationFix locationFix = navigator.getTrackedLocation();
			if ((locationFix.routeInfo != null) && (locationFix.routeInfo.getId() != -1)) {
				GeoUtils.saveItem(locationFix.routeInfo);
			}
			return true;

		case R.id.nearby_continuous_update_approaching:
			SharedPreferences sharedPreferences = app.getPreferences();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String key = getString(R.string.settings_key_continuous_update_approaching);
			// A missing value counts as true before the flip, so the first toggle stores false.
			editor.putBoolean(key, !sharedPreferences.getBoolean(key, true));
			editor.commit();
			return true;

		case R.id.nearby_set_as_watch:
			currentLocation = getCurrentLocation();
			// The service's place description names the new watch target; with no description
			// nothing changes.
			String descriptor = navigator.getPlaceDescription();
			if (descriptor != null) {
				targetLocation = new SuperLoc(currentLocation, descriptor);
				((CheckBoxPreference)prefs[13]).setChecked(true);
				updateWatchPrefEnabled();
				navigator.setWatchTarget(targetLocation);
				syncCheckedPrefs(false);
				navigator.updateLocation(getCurrentLocation(), false);
			}
			return true;

		case R.id.nearby_recent_destinations:
			showDialog(6);
			return true;

		case R.id.nearby_uncheck_all:
			uncheckAll();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Disabled items keep their place in the menu, with the disabled string added after a space so
	 * the title itself says the item is disabled.
	 */
	private void disableMenuItem(MenuItem item) {
		if (item != null) {
			item.setEnabled(false);
			StringBuilder builder = new StringBuilder(item.getTitle());
			builder.append(' ').append(getString(R.string.disabled));
			item.setTitle(builder.toString());
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean handled = super.onPreferenceTreeClick(preferenceScreen, preference);
		if (navigator != null) {
			// Every row click calls clearPoints first, the same call that key presses use to cut
			// speech.
			navigator.clearPoints();
		}
		// Unchecking the nearby row also unchecks row prefPosition12 before the checked set is
		// synced below.
		if (preference.getKey().equals(getString(R.string.loc_key_nearby))) {
			boolean checked = ((CheckBoxPreference)preference).isChecked();
			if (!checked) {
				((CheckBoxPreference)prefs[prefPosition12]).setChecked(false);
			}
		}
		// show hide
		if (preference.getKey().equals(getString(R.string.loc_key_show_hide))) {
			// The show/hide row opens the multi-choice row dialog instead of syncing; every other
			// click pushes the checked set to the service.
			showDialog(12);
		} else {
			syncCheckedPrefs(false);
		}
		// guidance
		if (preference.getKey().equals(getString(R.string.loc_key_guidance))) {
			// Clearing the throttle lets the next summaries show at once; turning guidance off
			// also sends the location again so the service processes it afresh.
			lastUpdateNanos = 0;
			boolean checked = ((CheckBoxPreference)preference).isChecked();
			if (!checked) {
				Location location = getCurrentLocation();
				if (location != null) {
					navigator.updateLocation(location, false);
				}
			}
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding and handling the launch intent happen only on the first resume; later URIs
		// arrive through onNewIntent.
		if (resumeFirst) {
			app.isReady();
			bindNavigationService();
			Intent intent = getIntent();
			handleUriIntent(intent);
			resumeFirst = false;
		}
		if (navigator != null) {
			// On each resume the radius is applied again: the distance setting normally, or the
			// larger of it and the walk step in navigation mode.
			if (!navigationMode) {
				navigator.setRadius(app.getDistanceValue());
			} else {
				updateHeading();
			}
			navigator.setAnnouncing(true);
		}
		// Forces the first summaries after resuming to repaint without waiting for the dwell time.
		lastUpdateNanos = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (targetLocation != null) {
			editor.putString(getString(R.string.nba_key_target_lat),
					String.valueOf(targetLocation.getLatitude()));
			editor.putString(getString(R.string.nba_key_target_lon),
					String.valueOf(targetLocation.getLongitude()));
			editor.putString(getString(R.string.nba_key_target_name),
					targetLocation.getTag());
		} else {
			// Writing a null name is what onCreate tests, so coordinates left in the file from an
			// earlier target are ignored.
			editor.putString(getString(R.string.nba_key_target_name), null);
		}
		editor.commit();
		app.saveRadius();
		app.setIntPref(getString(R.string.settings_key_lat_lon_walker_index), walkerIndex);
		prefs = getPreferences(MODE_PRIVATE);
		editor = prefs.edit();
		PreferenceScreen root = getPreferenceScreen();
		// Each row's presence on the screen is stored under its own key; removeHiddenPrefs reads
		// these with true as default, so rows never saved stay visible.
		for (Preference preference : this.prefs) {
			boolean present = root.findPreference(preference.getKey()) != null;
			editor.putBoolean(preference.getKey(), present);
		}
		editor.commit();
		// The off-road and clock-face toggles live in the service, so they are copied into the app
		// settings here.
		if (navigator != null) {
			app.setBooleanPref(getString(R.string.settings_key_indicate_off_road),
					navigator.isOffRoadIndicated());
			app.setBooleanPref(getString(R.string.settings_key_poi_clock_face),
					navigator.isClockFace());
		}
		Location currentLocation = getCurrentLocation();
		if (currentLocation != null) {
			// The last known location is stored as the startup location that onCreate applies on
			// the next launch.
			app.setStartupLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stopped tells the screen on and off handlers that the activity is not visible; menuDirty
		// is reset so no earlier menu counts toward the next focus loss.
		menuDirty = false;
		stopped = true;
	}

	@Override
	protected void onDestroy() {
		// Drops a pending message 0 posted by onWindowFocusChanged so it is not handled after
		// teardown.
		delayHandler.removeMessages(0);
		if (serviceBound) {
			// The listener is removed before unbinding, while navigator still refers to the bound
			// service.
			navigator.removeListener(this);
			unbindService(serviceConnection);
			serviceConnection = null;
			serviceBound = false;
		}
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case R.id.about:
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			return true;

		case R.id.settings:
			openSettings();
			return true;

		case R.id.favorites:
			openFavorites();
			return true;

		case R.id.map_search:
			openMapSearch();
			return true;

		case R.id.nearby_set_lat_lon_offset:
			showDialog(4);
			return true;

		case R.id.pause:
			setPaused(true);
			return true;

		case R.id.resume:
			// Resuming from the menu also leaves navigation mode, silently, before live updates
			// restart.
			if (navigationMode) {
				setNavigationMode(false);
			}
			setPaused(false);
			return true;

		case R.id.explore:
			openExplore();
			return true;

		case R.id.transit:
			openTransit();
			return true;

		case R.id.mapview:
			openMapView();
			return true;

		case R.id.map_download:
			intent.setClass(this, MapDownloadActivity.class);
			startActivity(intent);
			return true;

		case R.id.map_download_stop:
			intent.setClass(this, MapDownloadNotificationActivity.class);
			startActivity(intent);
			return true;

		case R.id.whats_new:
			openUrl(AppConstants.documentation_path + "ne_new.htm");
			return true;

		case R.id.help:
			openUrl(AppConstants.documentation_path + "ne_doc.htm");
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private boolean hasWatchTarget() {
		return targetLocation != null;
	}

	@Override
	public void onWindowFocusChanged(boolean focusState) {
		super.onWindowFocusChanged(focusState);
		if (suppressFocus) {
			return;
		}
		hasFocus = focusState;
		// One-time work on the first focus: select the row at prefPosition8 if it is shown, check
		// the map data version and offer GPS settings.
		if (focusState && firstWindowFocus) {
			boolean ready = true;
			PreferenceScreen root = getPreferenceScreen();
			String preferenceKey = prefs[prefPosition8].getKey();
			int selection = -1;
			// The row is found by key because hidden rows shift list positions.
			if (root.findPreference(preferenceKey) != null) {
				for (int i = 0; i < root.getPreferenceCount(); ++i) {
					if (root.getPreference(i).getKey().equals(preferenceKey)) {
						selection = i;
						break;
					}
				}
			}
			if (selection != -1) {
				this.getListView().setSelection(selection);
			}
			AVIGenieApplication.isDemo();
			// Ready when a map download runs or the map version matches; a present but different
			// version posts message 0 to the handler after two seconds; an empty version opens the
			// download screen and skips the GPS check.
			if (app.isMapServiceRunning()) {
				ready = true;
			} else {
				app.isReady();
				String extendedVersion = app.getMapVersion();
				if (extendedVersion.equals(AppConstants.version)) {
					ready = true;
				} else {
					if (!extendedVersion.isEmpty()) {
						delayHandler.sendEmptyMessageDelayed(0, 2000L);
						ready = true;
					} else {
						AVIGenieApplication.isDemo();
						Intent intent = new Intent();
						intent.setClass(this, MapDownloadActivity.class);
						startActivity(intent);
						ready = false;
					}
				}
			}
			// Dialog 3 asks about GPS receivers when no GPS provider is counted.
			if (ready && (GeoUtils.countGpsProviders() == 0))
				showDialog(3);
			menuDirty = false;
			firstWindowFocus = false;
		}
		// Regaining focus resumes a service suspended by a menu or another screen, unless the user
		// paused navigation, and repaints the cached summaries.
		if (focusState) {
			if (!navigationPaused) {
				if ((navigator != null) && navigator.isSuspended()) {
					navigator.resume();
				}
			}
			screenOff = false;
			updatePrefSummaries();
		} else {
			// Focus lost with the screen off sets screenOff, which keeps isReady, shouldIntercept
			// and isActive accepting calls; focus lost to another window with the screen on stops
			// feedback instead.
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (powerManager.isScreenOn() == false) {
				screenOff = true;
			} else {
				if (navigator != null) {
					navigator.stopAllFeedback();
				}
			}
			if (menuDirty) {
				stopNavigatorUpdates();
			}
		}
	}

	/**
	 * Each dialog id is created once and reused by showDialog until removeDialog; data that
	 * changes between showings is filled in onPrepareDialog, and every dialog made here gets the
	 * shared dismiss listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources res = this.getResources();
		switch (id) {
		case 1:
			dialog = new ExploreDialog(this);
			dialog.setOnCancelListener(new NearbyCancelListener(this));
			break;
		case 2:
			String[] dmf_dlg_list = res.getStringArray(R.array.dmf_dlg_list);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dlg_title_precision);
			adb.setSingleChoiceItems(dmf_dlg_list, 0,
					new NearbyChoiceClickListener(this));
			dialog = adb.create();
			break;
		case 3:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dlg_title_gps_receivers);
			adb.setMessage(R.string.dlg_gps_receivers_prompt);
			adb.setPositiveButton(R.string.dlg_button_yes, new LocationSettingsListener(this));
			adb.setNegativeButton(R.string.dlg_button_no, new NearbyNoOpClickListener(this));
			dialog = adb.create();
			break;
		case 4:
			// Labels show each walker offset converted from yards to metres before formatting,
			// e.g. 20 yards gives about 18.3 m.
			String[] items = new String[walkerOffsets.length];
			for (int i = 0; i < walkerOffsets.length; ++i) {
				items[i] = GeoUtils.formatDistance(walkerOffsets[i] / 1.0936133F);
			}
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dlg_title_movement_distance);
			adb.setSingleChoiceItems(items, 0, new NearbyDialogClickListener(this));
			adb.setOnCancelListener(new NearbyDialogCancelListener(this));
			dialog = adb.create();
			break;
		case 5:
			dialog = new RadiusPickerBuilder(app, this, this).buildDialog();
			break;
		case 6:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dlg_title_recent_destinations);
			LandmarksDbAdapter landmarksDbAdapter = new LandmarksDbAdapter(this);
			landmarksDbAdapter.open();
			// The recent destinations are read into recentList when the dialog is built; each
			// label is the tag, plus ', ' and the label when one is set.
			recentList = landmarksDbAdapter.getDestinations();
			landmarksDbAdapter.close();
			int size = recentList.size();
			String[] labels = new String[size];
			for (int i = 0; i < size; ++i) {
				SuperLoc destination = (SuperLoc)recentList.get(i);
				StringBuilder builder = new StringBuilder(32);
				builder.append(destination.getTag());
				if ((destination.getLabel() != null) && (destination.getLabel().length() > 0)) {
					builder.append(", ").append(destination.getLabel());
				}
				labels[i] = builder.toString();
			}
			adb.setItems(labels, new NearbySuperLocClickListener(this));
			adb.setOnCancelListener(new NearbySuperLocCancelListener(this));
			dialog = adb.create();
			break;
		case 7:
			String[] heading_display_options = res.getStringArray(R.array.heading_display_options);
			adb = new AlertDialog.Builder(this);
			adb.setSingleChoiceItems(heading_display_options, 0, new NearbyDialogOptionListener(this));
			dialog = adb.create();
			break;
		case 8:
			String[] externalLocationOptions = res.getStringArray(R.array.external_location_options);
			adb = new AlertDialog.Builder(this);
			adb.setTitle(externalLocation.getTag());
			adb.setItems(externalLocationOptions, new NearbyDialogChoiceListener(this));
			adb.setOnCancelListener(new NearbyExternalLocationCancelListener(this));
			dialog = adb.create();
			break;
		case 9:
			dialog = new MovementDialog(this);
			dialog.setOnCancelListener(new NearbyMovementCancelListener(this));
			break;
		case 10:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.app_title);
			adb.setMessage(R.string.dlg_prompt_preexisting_maps);
			adb.setNeutralButton(R.string.ok_button_txt, new NearbyDialogFinishListener(this));
			// Not cancelable, so the neutral button is the only way to close it.
			adb.setCancelable(false);
			dialog = adb.create();
			break;
		case 11:
			dialog = new RadiusDialog(this);
			break;
		case 12:
			dialog = createWatchDialog();
			break;
		}
		if (dialog != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case 1:
			ExploreDialog exploreDialog = (ExploreDialog)dialog;
			exploreDialog.setTitle(FileUtils.formatText(FileUtils.getDefault(),
					FileUtils.cleanText(exploreTitle)));
			exploreDialog.setItems(exploreItems);
			// The first selection lands on the home intersection, which follows exploreSkipCount
			// earlier entries, clamped to the last item.
			exploreDialog.setSelectedPosition(Math.min(exploreItems.size() - 1, exploreSkipCount));
			exploreDialog.getListView().setOnItemClickListener(new NearbyItemClickListener(this, exploreDialog));
			Button modeButton = (Button)exploreDialog.findViewById(R.id.btn_explore_mode);
			// The mode button shows the label of the mode a press switches to; with four labels
			// and exploreMode 3, (3 + 1) % 4 picks label 0.
			int modeIndex = (exploreMode + 1) % exploreZoomLabels.length;
			modeButton.setText(exploreZoomLabels[modeIndex]);
			modeButton.setOnClickListener(new NearbyModeButtonListener(this, modeButton, exploreDialog));
			Button gotoButton = (Button)exploreDialog.findViewById(R.id.btn_explore_goto);
			gotoButton.setOnClickListener(new ResetLocationClickListener(this, exploreDialog));
			break;
		case 2:
			AlertDialog alertDialog = (AlertDialog)dialog;
			Resources res = this.getResources();
			String[] dmf_dlg_list = res.getStringArray(R.array.dmf_dlg_list);
			// Inverts setDmfPrecision: degrees select the last entry, minutes without decimals the
			// one before it, and n decimals select 4 - n; e.g. minutes with 3 decimals selects
			// entry 1.
			int selection = dmf_dlg_list.length - 1;
			boolean minutes = app.getBooleanPref(getString(R.string.settings_key_dmf_minutes));
			int decimalPlaces = app.getIntPref(getString(R.string.settings_key_dmf_decimal_places));
			if (minutes) {
				--selection;
			}
			if (decimalPlaces > 0) {
				selection = 4 - decimalPlaces;
			}
			ListView list = alertDialog.getListView();
			list.setSelection(selection);
			for (int i = 0; i < list.getCount(); ++i) {
				list.setItemChecked(i, (i == selection));
			}
			break;
		case 4:
			alertDialog = (AlertDialog)dialog;
			list = alertDialog.getListView();
			// Only the entry matching walkerIndex is checked.
			list.setSelection(walkerIndex);
			for (int i = 0; i < list.getCount(); ++i) {
				list.setItemChecked(i, (i == walkerIndex));
			}
			break;
		case 5:
			alertDialog = (AlertDialog)dialog;
			list = alertDialog.getListView();
			// The radius list is checked at the stored distance setting's value.
			selection = app.getDistanceSetting().getValue();
			list.setSelection(selection);
			for (int i = 0; i < list.getCount(); ++i) {
				list.setItemChecked(i, (i == selection));
			}
			break;
		case 7:
			if (navigator != null) {
				alertDialog = (AlertDialog)dialog;
				selection = navigator.getHeadingType();
				list = alertDialog.getListView();
				list.setSelection(selection);
				for (int i = 0; i < list.getCount(); ++i) {
					list.setItemChecked(i, (i == selection));
				}
			}
			break;
		case 9:
			MovementDialog movementDialog = (MovementDialog)dialog;
			Button north = (Button)movementDialog.findViewById(R.id.north_button);
			north.setOnClickListener(new NearbyNorthClickListener(this));
			Button south = (Button)movementDialog.findViewById(R.id.south_button);
			south.setOnClickListener(new NearbySouthClickListener(this));
			Button east = (Button)movementDialog.findViewById(R.id.east_button);
			east.setOnClickListener(new NearbyEastClickListener(this));
			Button west = (Button)movementDialog.findViewById(R.id.west_button);
			west.setOnClickListener(new NearbyWestClickListener(this));
			Button decrease = (Button)movementDialog.findViewById(R.id.btn_decrease_movement);
			decrease.setOnClickListener(new NearbyDecreaseMovementClickListener(this));
			CheckBox followRoads = (CheckBox)movementDialog.findViewById(R.id.cb_follow_roads);
			followRoads.setChecked(app.getBooleanPref(getString(R.string.settings_key_follow_roads)));
			followRoads.setOnCheckedChangeListener(new NearbyFollowRoadsCheckListener(this));
			Button increase = (Button)movementDialog.findViewById(R.id.btn_increase_movement);
			increase.setOnClickListener(new NearbyIncreaseMovementClickListener(this));
			break;
		case 11:
			// Focus changes are ignored while the radius control dialog is up, until
			// onDialogDismissed clears the flag.
			suppressFocus = true;
			break;
		case 12:
			// Marked dirty so the focus loss to the row dialog suspends the service.
			menuDirty = true;
			break;
		}
	}

	void onDialogDismissed() {
		try {
			// Undoes the dialog-time flags: focus handling is enabled again, screenOff is set if
			// the screen went off meanwhile, and menuDirty is cleared.
			suppressFocus = false;
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (!powerManager.isScreenOn()) {
				screenOff = true;
			}
		} catch (Exception e) {}
		menuDirty = false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		ListView listView = getListView();
		// The focused list position is turned into a prefs index so row-specific keys still work
		// when rows are hidden.
		int selection = listView.getSelectedItemPosition();
		if (selection != -1) {
			selection = findPrefIndex(selection);
		}
		// Any key press except volume and Alt combinations cuts the current speech.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (navigator != null) &&
				(event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN) &&
				(event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) &&
				!event.isAltPressed()) {
			navigator.clearPoints();
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			releaseNavigatorFocus();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// While gpsPrompt is set and the screen was on at its start, volume keys step the
				// announce radius instead of changing the volume.
				if (gpsPrompt && !gpsPromptNetwork) {
					navigator.clearPoints();
					applyNetworkStep(true);
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (gpsPrompt && !gpsPromptNetwork) {
					navigator.clearPoints();
					applyNetworkStep(false);
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// In navigation mode up and down walk north or south by one step; the key-up event is
			// consumed too, so list focus does not move.
			if (navigationMode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					walkLocation(true, 15);
					return true;
				}
				return true;
			}
			// else
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (navigationMode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					walkLocation(false, 15);
					return true;
				}
				return true;
			}
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				releaseNavigatorFocus();
				if (navigationMode) {
					walkLocation(false, 16);
					return true;
				}
				// Outside navigation mode left and right never move focus: rows 15 and 16 are
				// nudged by moveStepDegrees, and row prefPosition12 steps the radius, or with Alt
				// resets it.
				switch (selection) {
				case 15:
				case 16:
					nudgeLocation(false, selection);
					return true;
				case prefPosition12:
					if (event.isAltPressed()) {
						setOfflineMode(false);
					} else {
						applyNetworkStep(false);
					}
					return true;
				default:
					return true;
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				releaseNavigatorFocus();
				if (navigationMode) {
					walkLocation(true, 16);
					return true;
				}
				switch (selection) {
				case 15:
				case 16:
					nudgeLocation(true, selection);
					return true;
				case prefPosition12:
					if (event.isAltPressed()) {
						setOfflineMode(true);
					} else {
						applyNetworkStep(true);
					}
					return true;
				default:
					return true;
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Center in navigation mode plays a click and leaves the mode with speech.
			if (navigationMode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					listView.playSoundEffect(SoundEffectConstants.CLICK);
					setNavigationMode(true);
					return true;
				}
				return true;
			}
			return super.dispatchKeyEvent(event);
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void startActivity(Intent intent) {
		// Launching from a focused window marks menuDirty so the focus loss that follows suspends
		// the service; without focus the service is suspended at once.
		if (hasFocus) {
			menuDirty = true;
		} else {
			stopNavigatorUpdates();
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same rule as startActivity, for launches that expect a result.
		if (hasFocus) {
			menuDirty = true;
		} else {
			stopNavigatorUpdates();
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 1 results retry the service binding.
		case 1:
			bindNavigationService();
			break;
		default:
			break;
		}
	}

	private void stopNavigatorUpdates() {
		// Only a bound service that is not already suspended is suspended.
		if ((navigator != null) && !navigator.isSuspended()) {
			navigator.suspend();
		}
	}

	private void syncCheckedPrefs(boolean initState) {
		// Finds whether any of the 20 rows is checked; except at startup and with a service bound,
		// the checked set is pushed to the service, and its notification is cleared when nothing
		// is checked.
		boolean uncheckedOnly = true;
		for (int index = 0; index < 20; ++index) {
			CheckBoxPreference checkPreference = (CheckBoxPreference)prefs[index];
			if (checkPreference.isChecked()) {
				uncheckedOnly = false;
				break;
			}
		}
		if (!initState && (navigator != null)) {
			saveCheckedWatches();
			if (uncheckedOnly) {
				navigator.clearNotification();
			}
		}
	}

	private void uncheckAll() {
		for (int index = 0; index < 20; ++index) {
			CheckBoxPreference checkPreference = (CheckBoxPreference)prefs[index];
			checkPreference.setChecked(false);
		}
		// After all boxes are unchecked the sync clears the service's notification.
		syncCheckedPrefs(false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return; // ignore intent if retrieved from history
		}
		// Extras are tried in order: watch target, location to jump to, destination to route to,
		// and last a data URI.
		if (intent.hasExtra(getString(R.string.key_iac_target_location))) {
			targetLocation = (SuperLoc)intent.getParcelableExtra(
					getString(R.string.key_iac_target_location));
			// A null target leaves the checkbox as it was but still clears the service's watch
			// target below.
			if (targetLocation != null) {
				((CheckBoxPreference)prefs[13]).setChecked(true);
			}
			if (navigator != null) {
				navigator.setWatchTarget(targetLocation);
				syncCheckedPrefs(false);
				Location location = getCurrentLocation();
				if (location != null) {
					navigator.updateLocation(location, false);
				}
			}
			updateWatchPrefEnabled();
		} else if (intent.hasExtra(getString(R.string.key_iac_goto_location))) {
			SuperLoc location = (SuperLoc)intent.getParcelableExtra(
					getString(R.string.key_iac_goto_location));
			// The jump is tagged with the virtual provider, which onMessage treats as a reason to
			// repaint at once.
			location.setProvider(getString(R.string.fake_provider_virtual));
			moveToLocation(location);
		} else if (intent.hasExtra(getString(R.string.key_iac_destination_location))) {
			SuperLoc newDestination = (SuperLoc)intent.getParcelableExtra(
					getString(R.string.key_iac_destination_location));
			navigateToTarget(newDestination);
		} else if (intent.getData() != null) {
			handleUriIntent(intent);
		}
	}

	final void saveCheckedWatches() {
		// Brings the service's set of active rows in line with the boxes and passes only newly
		// added rows to restorePointSet; e.g. active {2, 5} with rows 5 and 7 checked becomes {5,
		// 7}, and the added set is {7}.
		HashSet activeSet = navigator.getPointSet();
		HashSet addedSet = new HashSet();
		for (int i = 0; i < 20; ++i) {
			if (((CheckBoxPreference)prefs[i]).isChecked()) {
				if (activeSet.add((Integer)i)) {
					addedSet.add((Integer)i);
				}
			} else {
				activeSet.remove((Integer)i);
			}
		}
		navigator.setPointSet(activeSet);
		navigator.restorePointSet(addedSet);
	}

	private boolean releaseNavigatorFocus() {
		if (navigator != null) {
			navigator.clearPoints();
		}
		// Returns false in every case; callers ignore the result.
		return false;
	}

	final Location getCurrentLocation() {
		return (navigator != null) ? navigator.getLocation() : null;
	}


	// reverse geocode in 20 yard steps, up to a mile, until a street not yet listed is reached
	private GeoPoint findStreetAhead(GeoPoint sourceLocation, ArrayList stopList, float direction, float increment) {
		// The geocoder is opened per call on the map data and deallocated before returning. Probes
		// move 18.288 m (20 yards) at a time after an optional jump of increment metres; distance
		// counts failed probes and the walk gives up with null once it reaches 1609.344 m, after
		// about 88 probes.
		ReverseGeocode reverseGeocoder = new ReverseGeocode();
		reverseGeocoder.init(app.getDataSourcePath());
		Location origin = sourceLocation.toLocation();
		if (increment != 0) {
			GeoUtils.moveLocation(origin, direction, increment);
		}
		double point[] = new double[2];
		float distance = 0;
		GeoPoint nearest = null;
		while (true) {
			if (distance >= 1609.344F) {
				nearest = null;
				break;
			}
			GeoUtils.moveLocation(origin, direction, 18.288F);
			nearest = null;
			String[] placeFields;
			try {
				// rgc does not declare ParseException
				if (false) {
					throw (ParseException)null;
				}
				String inputString = null;
				// When rgc finds nothing, the fixed unknown record and the probe's own coordinates
				// are used; otherwise rgc runs again on the point it returned, and that second
				// record is parsed.
				if (reverseGeocoder.rgc(origin.getLongitude(), origin.getLatitude(), point) == null) {
					inputString = unknownPlaceToken;
					point[0] = origin.getLongitude();
					point[1] = origin.getLatitude();
				} else {
					inputString = reverseGeocoder.rgc(point[0], point[1], point);
				}
				placeFields = inputString.split("\\^");
			} catch (ParseException parseException) {
				break;
			}
			// Field 5 of the record is the street name; point holds longitude first, then
			// latitude.
			nearest = new GeoPoint(placeFields[5], point[1], point[0]);
			// A hit on the source street or on one already in stopList counts as no new street, so
			// the walk goes on.
			if (!nearest.getName().equals(sourceLocation.getName())) {
				boolean listed = false;
				for (Iterator i = stopList.iterator(); i.hasNext();) {
					GeoPoint listItem = (GeoPoint)i.next();
					if (listItem.getName().equals(nearest.getName())) {
						listed = true;
						break;
					}
				}
				if (!listed) {
					break;
				}
			}
			distance += 18.288F;
		}
		reverseGeocoder.dealloc();
		return nearest;
	}

	boolean buildGeocodeList(Location currentLocation, String filter) {
		boolean isFiltered = true;
		// A null filter lists all intersections and titles the list with the current street; a
		// non-null filter becomes the title.
		if (filter == null) {
			filter = "";
			isFiltered = false;
		}
		exploreItems = new ArrayList();
		placeList = new ArrayList();
		boolean found = false;
		Geocode geocode = new Geocode(geocodeListener);
		geocode.initialize(app.getDataSourcePath());
		GeoPoint currentPlace = currentPlace(currentLocation);
		List places = null;
		try {
			// A NearbyException from the search leaves places null, so nothing is reported found.
			places = geocode.findIntersections(currentPlace.toLocation(), filter);
		} catch (NearbyException nearbyException) {}
		if ((places != null) && (places.size() > 0)) {
			GeoUtils.updateDistances(currentLocation, places);
			GeoUtils.sortItems(places);
			boolean first = true;
			// After sorting by distance the first place is the nearest and goes between the two
			// groups.
			GeoPoint homePlace = (GeoPoint)places.get(0);
			ArrayList beforeList = new ArrayList();
			ArrayList afterList = new ArrayList();
			for (Iterator i = places.iterator(); i.hasNext();) {
				GeoPoint place = (GeoPoint)i.next();
				if (first) {
					first = false;
					continue;
				}
				float bearing = GeoUtils.normalizeBearing(currentLocation.bearingTo(place.toLocation()));
				// Bearings in [45, 225) go after the home item and the rest before it; e.g. 90
				// goes after and 300 before.
				if ((bearing >= 45) && (bearing < 225)) {
					afterList.add(place);
				} else {
					beforeList.add(place);
				}
			}
			// The before group is added in reverse, so its nearest entries sit right above the
			// home item.
			for (int i = beforeList.size() - 1; i >= 0; --i) {
				addPlaceDescription(currentLocation, (GeoPoint)beforeList.get(i));
			}
			addPlaceDescription(currentLocation, homePlace);
			for (Iterator i = afterList.iterator(); i.hasNext();) {
				addPlaceDescription(currentLocation, (GeoPoint)i.next());
			}
			// exploreSkipCount equals the home item's index, used for the first selection in the
			// dialog.
			exploreSkipCount = beforeList.size();
			explorePlace = currentPlace;
			found = true;
			if (isFiltered) {
				exploreTitle = filter;
			} else {
				exploreTitle = currentPlace.getName();
			}
		}
		geocode.release();
		return found;
	}

	private void addPlaceDescription(Location location, GeoPoint place) {
		// Adds a text line and its place at the same index, so a selection in exploreItems indexes
		// placeList.
		float bearing = GeoUtils.normalizeBearing(location.bearingTo(place.toLocation()));
		StringBuilder builder = new StringBuilder(80);
		builder.append(FileUtils.formatText(FileUtils.getDefault(),
				FileUtils.cleanText(place.getName())));
		// A place at zero distance gets just its name, with no distance, direction or heading
		// text.
		if (place.getDistance() != 0.0d) {
			builder.append(' ');
			builder.append(GeoUtils.formatDistance(place.getDistance())).append(' ');
			builder.append(GeoUtils.compassPoint(location.bearingTo(place.toLocation())));
			Float[] rightLeft = GeoUtils.getBoundaryBearings(place, bearing);
			boolean rightHeading = rightLeft[0] != null;
			boolean leftHeading = rightLeft[1] != null;
			if (rightHeading || leftHeading) {
				if (rightHeading && leftHeading) {
					// When both boundary bearings exist they are swapped if the first lies in
					// [112.5, 292.5) or the second lies outside it; e.g. 200 and 20 become 20 and
					// 200, read as heading X and Y.
					if (((rightLeft[0] >= 112.5F) && (rightLeft[0] < 292.5F)) ||
							(rightLeft[1] < 112.5F) ||
							(rightLeft[1] >= 292.5F)) {
						Float tmp = rightLeft[0];
						rightLeft[0] = rightLeft[1];
						rightLeft[1] = tmp;
					}
				}
				builder.append(' ').append(getString(R.string.heading)).append(' ');
				if (rightHeading) {
					builder.append(GeoUtils.compassPoint(rightLeft[0]));
				}
				if (leftHeading) {
					if (rightHeading) {
						builder.append(' ').append(getString(R.string.and)).append(' ');
					}
					builder.append(GeoUtils.compassPoint(rightLeft[1]));
				}
			}
		}
		exploreItems.add(builder.toString());
		placeList.add(place);
	}

	boolean buildCompassList(Location location) {
		// Searches eight headings, 0 to 315 in 45-degree steps, each starting at
		// radiusSteps[exploreMode]; each street found joins compassPoints, so later headings skip
		// it.
		boolean found = false;
		exploreItems = new ArrayList();
		ArrayList compassPoints = new ArrayList();
		ArrayList foundList = new ArrayList();
		GeoPoint currentPlace = currentPlace(location);
		float heading = 0;
		for (int i = 0; i < 8; ++i, heading += 45) {
			GeoPoint place = findStreetAhead(currentPlace, compassPoints, heading, radiusSteps[exploreMode]);
			if (place != null) {
				compassPoints.add(place);
				foundList.add(true);
			} else {
				// With no new street within the search, a point one mile out on that heading is
				// named for the heading and marked not found, so its line omits distance and
				// bearing.
				Location dummyLocation = new Location(location);
				GeoUtils.moveLocation(dummyLocation, heading, 1609.344F);
				compassPoints.add(new GeoPoint("[no street " + GeoUtils.compassPoint(heading) + "]", dummyLocation.getLatitude(), dummyLocation.getLongitude()));
				foundList.add(false);
			}
		}
		// The loop above adds one entry per heading, eight in all, so this test passes and found
		// is true.
		if (compassPoints.size() > 0) {
			for (int i = 0; i < compassPoints.size(); ++i) {
				StringBuilder builder = new StringBuilder(80);
				builder.append(FileUtils.formatText(FileUtils.getDefault(),
						FileUtils.cleanText(((GeoPoint)compassPoints.get(i)).getName())));
				if ((Boolean)foundList.get(i)) {
					builder.append(' ');
					builder.append(GeoUtils.formatDistance(location.distanceTo(((GeoPoint)compassPoints.get(i)).toLocation()))).append(' ');
					builder.append(GeoUtils.compassPoint(location.bearingTo(((GeoPoint)compassPoints.get(i)).toLocation())));
				}
				exploreItems.add(builder.toString());
			}
			found = true;
			explorePlace = currentPlace;
			exploreTitle = currentPlace.getName();
		}
		// placeList holds the same eight points in heading order, matching exploreItems line for
		// line.
		placeList = compassPoints;
		return found;
	}

	private GeoPoint currentPlace(Location location) {
		// Names the street at the location; when rgc returns nothing, a record naming no current
		// street is parsed with the raw coordinates.
		ReverseGeocode reverseGeocoder = new ReverseGeocode();
		reverseGeocoder.init(app.getDataSourcePath());
		double point[] = new double[2];
		String inputString = null;
		try {
			// rgc does not declare ParseException
			if (false) {
				throw (ParseException)null;
			}
			if ((inputString = reverseGeocoder.rgc(location.getLongitude(), location.getLatitude(), point)) == null) {
				inputString = "^^^^^[no current street]^0";
				point[0] = location.getLongitude();
				point[1] = location.getLatitude();
			}
		} catch (ParseException parseException) {
			inputString = "^^^^^[no current street]^0";
			point[0] = location.getLongitude();
			point[1] = location.getLatitude();
		}
		reverseGeocoder.dealloc();
		String[] placeFields = inputString.split("\\^");
		return new GeoPoint(placeFields[5], point[1], point[0]);
	}

	// jumps to a location, pausing live updates first
	void moveToLocation(Location location) {
		if (navigator != null) {
			if (!navigationPaused) {
				setPaused(true);
			}
			navigator.updateLocation(location, false);
		}
	}

	@Override
	public final boolean isReady() {
		boolean result = false;
		// An interruption is accepted only while the activity is visible or the screen is off. The
		// location is held until onUpdate. That method depends on pendingUpdate, so it only
		// acts after a true return here.
		if (hasWindowFocus() || screenOff) {
			Location location = getCurrentLocation();
			if (location != null) {
				pendingUpdate = true;
				navigator.enableBearingOverride();
				lastUpdateNanos = 0;
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void onUpdate() {
		// Clearing lastUpdateNanos lets the summaries that follow this location repaint at once.
		if (pendingUpdate) {
			pendingUpdate = false;
			lastUpdateNanos = 0;
			navigator.updateLocation(getCurrentLocation(), false);
		}
	}

	@Override
	public final boolean shouldIntercept(boolean follow) {
		// The follow argument does not change the answer, which is the same test as isActive.
		return hasWindowFocus() || screenOff;
	}

	void onScreenOn() {
		// screenOff is cleared only when the keyguard is not up; a stopped activity that the user
		// has not paused turns location updates back on.
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			screenOff = false;
		}
		if (stopped && (navigator != null) && !navigationPaused) {
			navigator.setLocationEnabled(true);
		}
	}

	void onScreenOff() {
		// With the activity stopped and its service suspended, the screen going off turns location
		// updates off unless the user paused navigation.
		if (stopped && (navigator != null) && navigator.isSuspended() && !navigationPaused) {
			navigator.setLocationEnabled(false);
		}
	}

	private void setPaused(boolean paused) {
		// Pausing suspends the service, stops location, clears guidance and sends the last
		// location again tagged with the virtual provider, which onMessage treats as a reason to
		// repaint.
		if (navigator != null) {
			if (paused) {
				navigator.suspend();
				navigator.setLocationEnabled(false);
				navigator.clearGuidanceTarget();
				Location location = getCurrentLocation();
				if (location != null) {
					location.setProvider(getString(R.string.fake_provider_virtual));
					navigator.updateLocation(location, false);
				}
			} else {
				navigator.resume();
				navigator.setLocationEnabled(true);
			}
		}
		// The flag changes even when no service is bound.
		navigationPaused = paused;
	}

	void walkLocation(boolean forward, int key) {
		// Key 15 walks along a meridian (heading 0, or 180 backward) and key 16 along a parallel
		// (90 or 270) by walkerStepMeters; live updates are paused first.
		Location location = getCurrentLocation();
		if (location != null) {
			boolean newLocation = true;
			float heading = 0;
			Location walkedLocation = new Location(getString(R.string.fake_provider_virtual));
			walkedLocation.setTime(System.currentTimeMillis());
			walkedLocation.setLatitude(location.getLatitude());
			walkedLocation.setLongitude(location.getLongitude());
			if (!navigationPaused) {
				setPaused(true);
			}
			boolean updateLatitude = true;
			if (key == 16) {
				heading = 90;
				updateLatitude = false;
			}
			if (!forward) {
				heading += 180;
			}
			GeoUtils.moveLocation(walkedLocation, heading, walkerStepMeters);
			// For north and south moves the longitude is restored; a forward step ending at a
			// lower latitude, or a backward one at a higher, plays a limit sound and nothing is
			// sent.
			if (updateLatitude) {
				walkedLocation.setLongitude(location.getLongitude());
				if (forward && (walkedLocation.getLatitude() < location.getLatitude())) {
					FileUtils.playUpperLimit();
					newLocation = false;
				} else {
					if (!forward && (walkedLocation.getLatitude() > location.getLatitude())) {
						FileUtils.playLowerLimit();
						newLocation = false;
					}
				}
			} else {
				walkedLocation.setLatitude(location.getLatitude());
				// East and west moves beyond 180 degrees either way are refused with a limit
				// sound.
				double offset = walkedLocation.getLongitude();
				if (offset > 180.0) {
					FileUtils.playUpperLimit();
					newLocation = false;
				} else if (offset < -180.0) {
					FileUtils.playLowerLimit();
					newLocation = false;
				}
			}
			float bearing = location.bearingTo(walkedLocation);
			walkedLocation.setBearing(bearing);
			if (newLocation && (navigator != null)) {
				ListView listView = getListView();
				listView.playSoundEffect(SoundEffectConstants.CLICK);
				// The follow-roads setting is passed to the service with the walked point.
				navigator.updateLocation(walkedLocation, app.getBooleanPref(getString(R.string.settings_key_follow_roads)));
			}
		}
	}

	private void nudgeLocation(boolean forward, int key) {
		// Moves by moveStepDegrees in latitude for row 15 and longitude otherwise; past 90 or 180
		// degrees a limit sound plays and the unchanged copy is still sent. With minutes and 2
		// decimals each press moves 1/6000 degree.
		Location location = getCurrentLocation();
		if (location != null) {
			Location nudgedLocation = new Location(getString(R.string.fake_provider_virtual));
			nudgedLocation.setTime(System.currentTimeMillis());
			nudgedLocation.setLatitude(location.getLatitude());
			nudgedLocation.setLongitude(location.getLongitude());
			if (!navigationPaused) {
				setPaused(true);
			}
			boolean updateLatitude = (key == 15);
			double stepDegrees = moveStepDegrees;
			if (!forward) {
				stepDegrees *= -1;
			}
			if (updateLatitude) {
				double latitude = stepDegrees + location.getLatitude();
				if (latitude > 90) {
						FileUtils.playUpperLimit();
				} else if (latitude < -90) {
						FileUtils.playLowerLimit();
				} else {
					nudgedLocation.setLatitude(latitude);
					ListView listView = getListView();
					listView.playSoundEffect(SoundEffectConstants.CLICK);
				}
			} else {
				double longitude = stepDegrees + location.getLongitude();
				if (longitude > 180) {
					FileUtils.playUpperLimit();
				} else if (longitude < -180) {
					FileUtils.playLowerLimit();
				} else {
					nudgedLocation.setLongitude(longitude);
					ListView listView = getListView();
					listView.playSoundEffect(SoundEffectConstants.CLICK);
				}
			}
			float bearing = location.bearingTo(nudgedLocation);
			nudgedLocation.setBearing(bearing);
			if (navigator != null) {
				navigator.updateLocation(nudgedLocation, false);
			}
		}
	}

	void setDmfPrecision(int choice) {
		// Choices below 5 use minutes with 4 - choice decimals, e.g. 1 gives 3 and 4 gives 0; 5
		// and above use degrees with 0. navigator is used unchecked, so the service must be bound.
		boolean minutes = choice < 5;
		int decimalPlaces = Math.max(4 - choice, 0);
		SharedPreferences.Editor editor = app.getPreferences().edit();
		editor.putBoolean(getString(R.string.settings_key_dmf_minutes), minutes);
		editor.putInt(getString(R.string.settings_key_dmf_decimal_places), decimalPlaces);
		editor.commit();
		navigator.setCoordinateFormat(minutes, decimalPlaces);
		updateDmfPrecision(minutes, decimalPlaces);
	}

	final void updateDmfPrecision(boolean minutes, int decimalPlaces) {
		// Degrees mode nudges 1 degree; minutes mode nudges one unit of the last decimal of a
		// minute, 1 / (60 * 10^d), so d = 2 gives 1/6000 degree.
		if (!minutes) {
			moveStepDegrees = 1.0;
		} else {
			moveStepDegrees = 1.0 / (60.0 * Math.pow(10.0, decimalPlaces));
		}
	}

	private void updateWatchPrefEnabled() {
		CheckBoxPreference watchPreference = (CheckBoxPreference)prefs[13];
		boolean hasTarget = hasWatchTarget();
		watchPreference.setEnabled(hasTarget);
	}

	private void checkWatchPref() {
		// Checks row prefPosition10 and pushes the set only when it was unchecked, so repeat calls
		// change nothing.
		CheckBoxPreference watchPreference = (CheckBoxPreference)prefs[prefPosition10];
		if (!watchPreference.isChecked()) {
			watchPreference.setChecked(true);
			saveCheckedWatches();
		}
	}

	final void applyWalkerStep() {
		// Yards divided by yards per metre give metres, e.g. 50 yards is about 45.7 m; in
		// navigation mode the radius follows the new step.
		walkerStepMeters = (float)(walkerOffsets[walkerIndex] / 1.0936132983333333);
		if (navigationMode) {
			updateHeading();
		}
	}

	void setWalkerIndex(int index) {
		walkerIndex = index;
		applyWalkerStep();
	}

	final void setNavigationMode(boolean setSyncFlag) {
		// Toggles the mode, with setSyncFlag choosing whether the change is spoken. Entering
		// pauses live updates and widens the radius to the walk step, and without a QWERTY
		// keyboard opens the movement dialog; leaving restores the distance-setting radius but
		// leaves updates paused.
		navigationMode = !navigationMode;
		if (navigationMode) {
			if (!navigationPaused) {
				setPaused(true);
			}
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			if (setSyncFlag && (navigator != null)) {
				navigator.speak(getString(R.string.navigation_on));
			}
			updateHeading();
			// without a hardware keyboard, open the movement dialog right away
			if (config.keyboard < Configuration.KEYBOARD_QWERTY) {
				showDialog(9);
			}
		} else {
			if (setSyncFlag && (navigator != null)) {
				navigator.speak(getString(R.string.navigation_off));
			}
			navigator.setRadius(app.getDistanceValue());
		}
	}

	private void applyNetworkStep(boolean up) {
		// Acts only with the network setting on and a bound service; a step past the range plays
		// the limit sound for that direction, otherwise the new radius is applied and its label
		// spoken.
		if (app.getBooleanPref(getString(R.string.settings_key_network)) &&
				(navigator != null)) {
			if (!app.stepDistance(up)) {
				if (!up) {
					FileUtils.playLowerLimit();
				} else {
					FileUtils.playUpperLimit();
				}
			} else {
				ListView listView = getListView();
				listView.playSoundEffect(SoundEffectConstants.CLICK);
				navigator.setRadius(app.getDistanceValue());
				navigator.speak(app.getDistanceLabel());
			}
		}
	}

	private void setOfflineMode(boolean up) {
		// Calls app.resetDistance(up) and, with a bound service, applies and speaks the result;
		// unlike applyNetworkStep it does not check the network setting.
		app.resetDistance(up);
		if (navigator != null) {
			navigator.setRadius(app.getDistanceValue());
			navigator.speak(app.getDistanceLabel());
		}
	}

	/**
	 * Merges new summaries into the cache, then repaints when no repaint has happened yet, 15
	 * seconds have passed, or the platform allows every update: version below 18, above 19, or 19
	 * with release revision 3 or more. Version 18 is always throttled.
	 */
	@Override
	public final void onDataReceived(LinkedHashMap summaries, long flags) {
		long currentNanos = System.nanoTime();
		Set keySet = summaries.keySet();
		for (Iterator setIterator = keySet.iterator(); setIterator.hasNext();) {
			int key = (Integer)setIterator.next();
			summaryCache.put(key, (KeyValue)summaries.get(key));
		}
		boolean update = false;
		if ((lastUpdateNanos == 0) || (currentNanos >= (lastUpdateNanos + dwellTimeNanos))) {
			update = true;
		} else if (Build.VERSION.SDK_INT < 18) {
				update = true;
		} else if (Build.VERSION.SDK_INT == 19) {
			// The revision is the text after the last '.' of the release string: '4.4.2' gives 2
			// and keeps throttling, '4.4.4' gives 4; a parse failure leaves -1.
			int lastPeriod = Build.VERSION.RELEASE.lastIndexOf('.');
			int apiRevision = -1;
			try {
				apiRevision = Integer.valueOf(Build.VERSION.RELEASE.substring(lastPeriod + 1));
			} catch (Exception e) {}
			if (apiRevision >= 3) {
				update = true;
			}
		} else if (Build.VERSION.SDK_INT > 19) {
			update = true;
		}
		if (update) {
			updatePrefSummaries();
			// Cleared after repainting so each later repaint applies only rows changed since.
			summaryCache.clear();
			lastUpdateNanos = currentNanos;
		}
	}

	@Override
	public final void onMessage(String provider) {
		// A change of provider, or any virtual or compass location, clears the throttle so the
		// next summaries show at once.
		if (!provider.equals(lastProvider) ||
				provider.equals(getString(R.string.fake_provider_virtual)) ||
				provider.equals(getString(R.string.fake_provider_compass))) {
			lastUpdateNanos = 0;
		}
		lastProvider = provider;
		// An external target that arrived before the service was bound is acted on at the first
		// GPS fix. It is only acted on when the URI carried coordinates. The service tells its
		// listeners before it takes the fix, so the route is planned once it has.
		if ((navigator != null) && (externalLocation != null) && externalPending &&
				provider.equals("gps")) {
			externalPending = false;
			delayHandler.post(new NearbyNavigateRunnable(this, externalLocation));
		}
	}

	final void stepWalkerIndex(boolean forward) {
		// Moves one entry through walkerOffsets, playing the lower or upper limit sound at either
		// end and otherwise speaking the new step.
		int offsetsCount = walkerOffsets.length;
		int newIndex = walkerIndex + (forward ? 1 : -1);
		if (newIndex < 0) {
				FileUtils.playLowerLimit();
		} else if (newIndex >= offsetsCount) {
				FileUtils.playUpperLimit();
		} else {
			walkerIndex = newIndex;
			applyWalkerStep();
			if (navigator != null) {
				navigator.speak(GeoUtils.formatDistance(walkerStepMeters));
			}
		}
	}

	@Override
	public final void onRadiusSelected(int value) {
		// Removes dialog 5 so its next showing is rebuilt, then stores the picked value as the
		// distance setting and applies it.
		removeDialog(5);
		ValueHolder holder = app.newDistanceSetting(value);
		app.setDistanceSetting(holder);
		navigator.setRadius(app.getDistanceValue());
	}

	@Override
	public final void onCancelled() {
		removeDialog(5);
	}

	@Override
	public boolean onSearchRequested() {
		openMapSearch();
		return true;
	}

	private void openMapSearch() {
		Intent intent = new Intent();
		Location currentLocation = getCurrentLocation();
		intent.setClass(this, MapSearchActivity.class);
		releaseNavigatorFocus();
		// pass the location when paused
		if (navigationPaused && (currentLocation != null)) {
			intent.putExtra(getString(R.string.key_iac_review_location),
					currentLocation);
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Single-letter shortcuts, matched case-insensitively on the key's character; keys with no
		// character, or one outside the basic plane, go to the superclass. 'n' toggles navigation
		// mode with speech and clears the throttle.
		boolean dispatched = true;
		int unicodeChar = event.getUnicodeChar();
		if ((unicodeChar == 0) || (Character.toChars(unicodeChar).length != 1)) {
			dispatched = false;
		} else {
			char[] unicodeChars = Character.toChars(unicodeChar);
			unicodeChars[0] = Character.toLowerCase(unicodeChars[0]);
			switch (unicodeChars[0]) {
			case 'e':
				openExplore();
				break;
			case 'f':
				openFavorites();
				break;
			case 'm':
				showDialog(4);
				break;
			case 'n':
				setNavigationMode(true);
				lastUpdateNanos = 0;
				break;
			case 'r':
				Intent intent = new Intent();
				intent.setClass(this, RouteSettingsActivity.class);
				startActivity(intent);
				break;
			case 's':
				openSettings();
				break;
			case 't':
				openTransit();
				break;
			case 'v':
				openMapView();
				break;
			default:
				dispatched = false;
				break;
			}
		}
		return dispatched ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onIncrease() {
		// The radius control buttons behave like volume keys during gpsPrompt: speech is cut and
		// the radius stepped.
		navigator.clearPoints();
		applyNetworkStep(true);
	}

	@Override
	public final void onDecrease() {
		navigator.clearPoints();
		applyNetworkStep(false);
	}

	@Override
	public final void onConfirm(PromptDialog dialog) {
		// Result code 2 is the favorite prompt from saveFavorite; the typed text becomes the name
		// and the label set there is kept.
		switch (dialog.getResultCode()) {
		case 2:
			// save as favorite
			String title = dialog.getInputText();
			GeoUtils.saveLocation(pendingFavorite, title, pendingFavorite.getLabel());
			pendingFavorite = null;
			break;
		}
		dialog.dismiss();
	}

	@Override
	public final void onReject(PromptDialog dialog) {
		switch (dialog.getResultCode()) {
		case 2:
			// save as favorite
			pendingFavorite = null;
			break;
		}
		dialog.dismiss();
	}

	private void openExplore() {
		// Needs map data and a location. Mode 0 lists intersections on the current street and
		// falls back to the compass list, switching exploreMode to 1, when none are found; other
		// modes go straight to the compass list. Dialog 1 opens only when a list was built.
		boolean doExplore = true;
		if (app.hasMapData() && (getCurrentLocation() != null)) {
			exploreSkipCount = 0;
			exploreOrigin = getCurrentLocation();
			doExplore = false;
			Location location = exploreOrigin;
			if (location != null) {
				if (exploreMode != 0) {
					doExplore = buildCompassList(location);
				} else {
					if (!buildGeocodeList(location, null)) {
						exploreMode = 1;
						doExplore = buildCompassList(location);
					} else {
						doExplore = true;
					}
				}
			}
			if (doExplore) {
				showDialog(1);
			}
		}
	}

	private void openFavorites() {
		Intent intent = new Intent();
		Location currentLocation = getCurrentLocation();
		intent.setClass(this, FavoritesActivity.class);
		releaseNavigatorFocus();
		// pass the location when paused
		if (navigationPaused && (currentLocation != null)) {
			intent.putExtra(getString(R.string.key_iac_review_location), currentLocation);
		}
		startActivity(intent);
	}

	private void openTransit() {
		Location currentLocation = getCurrentLocation();
		Intent intent = new Intent();
		intent.setClass(this, TransitSelectActivity.class);
		if (currentLocation != null) {
			intent.putExtra(getString(R.string.key_iac_review_location), currentLocation);
		}
		startActivity(intent);
	}

	private void openSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public final boolean isActive() {
		return hasWindowFocus() || screenOff;
	}

	void navigateToTarget(SuperLoc destination) {
		// Remembers the target for the directions menu, clears the old destination before checking
		// the route row, then sets a copy as destination and stores it in the table that dialog 6
		// reads.
		directionsTarget = destination;
		if (navigator != null) {
			navigator.setDestination(null);
			checkWatchPref();
			SuperLoc location = new SuperLoc(destination);
			navigator.setDestination(location);
			LandmarksDbAdapter destinations = new LandmarksDbAdapter(this);
			destinations.open();
			destinations.saveDestination(location);
			destinations.close();
		}
	}

	void applyHeadingType(int type) {
		// Passes the type to the service and restores only the point of row prefPosition6; the
		// type is saved even without a bound service.
		if (navigator != null) {
			HashSet headingSet = new HashSet();
			headingSet.add(prefPosition6);
			navigator.setHeadingType(type);
			navigator.restorePointSet(headingSet);
		}
		app.setIntPref(getString(R.string.settings_key_heading_type_index), type);
	}
	
	private boolean handleUriIntent(Intent intent) {
		// With map data, parses the URI, resolves it on the map data and names it from house
		// number and street, or else from city, region and label joined by ', ', e.g. a city and
		// label only give 'city, label'. The name is also the label; returns true once a location
		// resolves.
		boolean handled = false;
		if (app.hasMapData()) {
			Uri intentUri = intent.getData();
			if (intentUri != null) {
				PlaceParser parser = new PlaceParser();
				if (parser.parseUri(intentUri)) {
					parser.resolveLocation(app.getDataSourcePath());
					if (parser.location != null) {
						Location location = parser.location;
						StringBuilder builder = new StringBuilder(80);
						if ((parser.houseNumber != null) && (parser.street != null)) {
							builder.append(parser.houseNumber).append(' ').append(parser.street);
						} else {
							boolean hasCity = false;
							if (parser.city != null) {
								builder.append(parser.city);
								hasCity = true;
							}
							boolean hasRegion = false;
							if (parser.region != null) {
								if (hasCity) {
									builder.append(", ");
								}
								builder.append(parser.region);
								hasRegion = true;
							}
							if (parser.label != null) {
								if (hasRegion || hasCity) {
									builder.append(", ");
								}
								builder.append(parser.label);
							}
						}
						String name = builder.toString();
						SuperLoc newLocation = new SuperLoc(location, name);
						newLocation.setLabel(newLocation.getTag());
						externalLocation = newLocation;
						if (navigator != null) {
							// Without coordinates the user chooses through dialog 8; with them
							// routing starts at once.
							if (!parser.hasCoordinates) {
								showDialog(8);
							} else {
								navigateToTarget(newLocation);
							}
						} else {
							// With no service bound yet, navigation is deferred to
							// onMessage. This only happens for URIs with coordinates.
							externalPending = parser.hasCoordinates;
						}
						handled = true;
					}
				}
			}
		}
		return handled;
	}

	void handleExternalLocationChoice(int choice) {
		// Choices follow the dialog 8 items: 0 directions from the current location, 1 route to
		// it, 2 save as favorite, 3 jump there as a virtual location.
		switch (choice) {
		case 0:
			Location currentLocation = getCurrentLocation();
			if (currentLocation != null) {
				openDirections(currentLocation, externalLocation);
			}
			break;
		case 1:
			navigateToTarget(externalLocation);
			break;
		case 2:
			saveFavorite(externalLocation, externalLocation.getTag(), externalLocation.getLabel());
			break;
		case 3:
			Location virtualLocation = new Location(externalLocation);
			virtualLocation.setProvider(getString(R.string.fake_provider_virtual));
			moveToLocation(virtualLocation);
			break;
		default:
			break;
		}
		// The external location is consumed by any choice, including unknown ones, and its
		// dialog with it, so the next one carries its own title.
		externalLocation = null;
		removeDialog(8);
	}

	private void openDirections(Location origin, Location destination) {
		Intent intent = new Intent();
		intent.setClass(this, DirectionsActivity.class);
		// The origin is passed only while paused; otherwise the directions screen gets just the
		// destination.
		if (navigationPaused) {
			intent.putExtra(getString(R.string.key_iac_review_location), origin);
		}
		intent.putExtra(getString(R.string.key_iac_destination_location), destination);
		startActivity(intent);
	}

	final void saveFavorite(Location location, String defaultTitle, String descriptor) {
		// Holds the location in pendingFavorite until onConfirm or onReject; the prompt shares the
		// dismiss listener and sets menuDirty like the managed dialogs.
		pendingFavorite = new SuperLoc(location, defaultTitle);
		pendingFavorite.setLabel(descriptor);
		PromptDialog prompt = new PromptDialog(this, this);
		prompt.setTitle(R.string.dlg_title_save_location_as_favorite);
		prompt.setPromptText(getText(R.string.prompt_name_favorite));
		prompt.setInputText(defaultTitle);
		prompt.setResultCode(2);
		prompt.setOnDismissListener(dismissListener);
		menuDirty = true;
		prompt.show();
	}

	final void updateShowHideSummary() {
		PreferenceScreen root = getPreferenceScreen();
		// Counts shown rows, less the show/hide row, against the 20 entries of prefs: 13 rows on
		// screen give '12 out of 20', with the out_of string in the middle.
		int preferenceCount = root.getPreferenceCount() - 1; // -1 for Show/Hide itself
		int totalPreferenceCount = prefs.length;
		StringBuilder builder = new StringBuilder(Integer.toString(preferenceCount));
		builder.append(" ").append(getString(R.string.out_of)).append(" ");
		builder.append(Integer.toString(totalPreferenceCount));
		Preference rootPreference = root.findPreference(getString(R.string.loc_key_show_hide));
		rootPreference.setSummary(builder.toString());
	}

	private void removeHiddenPrefs() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		PreferenceScreen root = getPreferenceScreen();
		for (Preference preference : this.prefs) {
			boolean save = prefs.getBoolean(preference.getKey(), true);
			if (!save) {
				root.removePreference(preference);
			}
		}
		updateShowHideSummary();
	}

	private int findPrefIndex(int position) {
		// Maps a position among the shown rows to an index in prefs by key; returns -1 when no
		// entry has that key.
		int result = -1;
		Preference selectedPreference = getPreferenceScreen().getPreference(position);
		String selectedKey = selectedPreference.getKey();
		for (int index = 0; index < prefs.length; ++index) {
			if (prefs[index].getKey().equals(selectedKey)) {
				result = index;
				break;
			}
		}
		return result;
	}

	private void updateHeading() {
		if (navigator != null) {
			// The navigation-mode radius is the larger of the walk step and the distance setting,
			// cast to int.
			navigator.setRadius((int)Math.max(walkerStepMeters, app.getDistanceValue()));
		}
	}

	@Override
	public final void onGeobeamStart(boolean screenOff) {
		// With the screen on and the network setting on, the radius control dialog opens;
		// onGeobeamStop clears both flags and removes it.
		gpsPrompt = true;
		gpsPromptNetwork = screenOff;
		if (!screenOff) {
			if (app.getBooleanPref(getString(R.string.settings_key_network))) {
				showDialog(11);
			}
		}
	}

	@Override
	public final void onGeobeamStop() {
		gpsPrompt = false;
		gpsPromptNetwork = false;
		removeDialog(11);
	}

	private void openMapView() {
		// Unlike favorites and search, the current location is passed whenever one is known,
		// paused or not.
		if (canOpenMap()) {
			Intent intent = new Intent();
			intent.setClass(this, MapActivity.class);
			Location currentLocation = getCurrentLocation();
			if (currentLocation != null) {
				intent.putExtra(getString(R.string.key_iac_review_location),
						currentLocation);
			}
			startActivity(intent);
		}
	}

  void updatePrefSummaries() {
		// Writes each cached KeyValue's key field as the summary of the row at that index; the
		// cache is cleared by onDataReceived, not here.
		Set keys = summaryCache.keySet();
  	for (Iterator i = keys.iterator(); i.hasNext();) {
  		int key = (Integer)i.next();
  		prefs[key].setSummary(((KeyValue)summaryCache.get(key)).key);
  	}
  }

  private boolean canOpenMap() {
		return FileUtils.isNativeLoaded() && app.hasMapData();
	}

	private void openUrl(String fragment) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setType("text/html");
		Uri uri = Uri.parse(fragment);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public final void onWindowFocus(boolean hasFocus) {
		// Same screen-off and feedback handling as a focus loss in onWindowFocusChanged, without
		// touching hasFocus or menuDirty.
		if (!hasFocus) {
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (powerManager.isScreenOn() == false) {
				screenOff = true;
			} else {
				if (navigator != null) {
					navigator.stopAllFeedback();
				}
			}
		}
	}

	private Dialog createWatchDialog() {
		// Lists all 20 rows with a check for each row now on screen; both listeners receive the
		// same checks array, so changes made in the list are seen by the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		CharSequence[] titles = new CharSequence[prefs.length];
		boolean[] checks = new boolean[prefs.length];
		for (int index = 0; index < prefs.length; ++index) {
			Preference preference = prefs[index];
			titles[index] = preference.getTitle();
			checks[index] = preferenceScreen.findPreference(preference.getKey()) != null;
		}
		builder.setMultiChoiceItems(titles, checks, new CheckedItemsListener(this, checks));
		builder.setOnCancelListener(new PreferenceSyncCancelListener(this, checks, preferenceScreen));
		return builder.create();
	}

}
