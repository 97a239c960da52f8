package org.cyvaro.avigenie.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.errors.ParseException;
import org.cyvaro.avigenie.errors.ServiceException;
import org.cyvaro.avigenie.geo.Geocoder;
import org.cyvaro.avigenie.geo.GoogleGeocoder;
import org.cyvaro.avigenie.geo.MapQuestGeocoder;
import org.cyvaro.avigenie.geo2.CoordinateFormatter;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.ngapi.Geocode;
import org.cyvaro.avigenie.ngapi.PoiFinder;
import org.cyvaro.avigenie.ngapi.ReverseGeocode;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.NearbyFinder;
import org.cyvaro.avigenie.places.PlaceComparators;
import org.cyvaro.avigenie.places.Poi;
import org.cyvaro.avigenie.places.Waypoint;

/**
 * Tracks incoming location fixes, resolves addresses, nearby places and intersections,
 * drives route guidance, and publishes the resulting announcements to a {@link ResultCallback}.
 */
public final class LocationTracker implements SharedPreferences.OnSharedPreferenceChangeListener, RouteListener {

    // set values
    private final int updateIntervalMs = 5000;
    private final float bearingDivergenceThreshold = 20.0f;
    private final float angularThreshold = 75.0f;
    private final float walkingThresholdMs = 0.44704f; // 1 mph
    private float motorizedThresholdMs = 4.4704f; // 10 mph
    private final int bearingWindowSize = 10;
    private final int bearingSettleSize = 3;
    private final int speedWindowSize = 8;
    private boolean offRoadIndicated = true; // append distance and direction to the snapped address
    private final float approachAlertRadiusM = 22.86f; // 75 ft
    private final float minimumMoveM = 22.86f; // 75 ft
    private final float minorChangeMeters = 13.716001f; // 45 ft
    private final long localUpdateIntervalMs = 10000L; // 10 secs
    private final long reportingThrottleMs = 20000L; // 20 secs
    private final long addressThrottleMs = 20000L;
    private final long coordinateThrottleMs = 20000L;
    private final long altitudeThrottleMs = 20000L;
    private final long accuracyThrottleMs = 20000L;
    private final long satelliteThrottleMs = 20000L;
    private final long geocodeMinIntervalMs = 5000L; // 5 secs
    private final long guidanceThrottleMs = 5000L; // 5 secs
    private final long retryIntervalMs = 30000L; // 30 secs
    private final float NEARBY_FALLBACK_SEARCH_RADIUS = 804.672f; // .5 miles in meters
    private int nearbySearchRadius = 0; // online nearby search radius (meters)
    private float NEARBY_SAME_ITEM_THRESHOLD_METERS = 4.572f; // 15 ft

    Handler handler = null;

    private final int typeOne = 1;
    private final int typeTwo = 2;
    private final int typeThree = 3;
    private final int typeFour = 4;
    private final int typeFive = 5;

    /** Latest tracked location state. */
    LocationFix trackedLocation = null;

    // value storage
    /** Last announced value per notification type, used to suppress repeats */
    private HashMap displayCache = new HashMap();
    private String lastHeadingTextRaw = "";
    private int lastHeadingSegmentIndex = -1;
    private int headingMode = 0;                     // 0=name only, 1=name+degrees, 2=name+clock
    private boolean fakeCompassProvider = false;
    private boolean fakeGeobeamProvider = false;
    private boolean fakeGeobeamActive = false;
    private HashSet activeNotifications = new HashSet();        // published when no nearby search was just requested
    private HashSet activeNotificationsOffline = new HashSet(); // published while a nearby search is pending
    HashSet notificationsOfflineOnly = new HashSet();           // types refreshed when nearby results arrive
    HashSet notificationsOnlineOnly = new HashSet();            // types refreshed by the online reverse geocoder
    private HashSet notificationsFakeCompass = new HashSet();   // notification types for when we are using the compass provider

    private ResultCallback listener = null; // callback to report back to
    AVIGenieApplication application = null; // application context

    // geocoders
    private ReverseGeocode reverseGeocoder = null;
    private PoiFinder poiFinder = null;
    private NearbyFinder nearbyManager = null;
    private ReverseGeocodeThread reverseGeocodeThread = null;
    private int addressProvider = 0;
    private Geocoder[] geocoders = {null, new GoogleGeocoder(), new MapQuestGeocoder()};
    private SearchThread searchThread = null;

    // variables
    private int[] filterMask = {0};                  // nearby place type filter
    private float lastRouteDist = 0.0f;              // last announced distance to the nearby place
    private boolean newNearby = true;                // a new nearby place was selected
    private boolean clockDirections = true;          // describe nearby places by clock position
    private SuperLoc destinationTarget = null;       // destination announced by distance and bearing
    private float lastDestinationDist = 0.0f;
    private RouteController headingGuidance = null;
    private boolean headingGuidanceActive = false;   // route guidance announcements enabled
    private Waypoint guidanceTargetLocation = null;  // current route target waypoint
    private float lastGuidanceWaypointDistance = 0.0f; // last distance to guidance target (meters)
    private SuperLoc routeDestination = null;        // destination of the requested route
    private String statusMessage = ""; // last status message shown via showMessage

    // time of the last spoken update per notification type
    private long lastToggleSpeed = 0;
    private long lastToggleAddress = 0;
    private long lastToggleCity = 0;
    private long lastToggleLat = 0; // latitude
    private long lastToggleLon = 0; // longitude
    private long lastToggleAlt = 0; // altitude
    private long lastToggleAcc = 0; // accuracy
    private long lastToggleSat = 0; // satellites
    private long lastToggleRoute = 0; // nearby place
    private long lastToggleDestination = 0; // destination
    // other
    Location lastReverseGeocode = null; // location of the last online nearby search request
    private Location lastReverseGeocodedLocation = null; // location of the last online reverse geocode request
    private float lastBearing = -1.0f; // last bearing announced

    private ArrayList bearingArray = new ArrayList(); // for smoothing bearing changes at low speeds
    private ArrayList pendingHeadingSamples = new ArrayList(); // samples that diverge from the current average
    private long lastBearingTimeMs = 0; // last time the bearing array was updated
    private ArrayList velocityArray = new ArrayList(); // speed smoothing
    private boolean addAddress = true; // (cached value) whether to include address in reports
    private CoordinateFormatter lastFormattedLatitude = null; // last formatted latitude
    private CoordinateFormatter lastFormattedLongitude = null; // last formatted longitude
    private String lastApproachItem = ""; // name of the last announced approach target
    private List nearbyPlaces = null; // intersections around the current street
    private List approachTargets; // targets to inform user that we're closing in on
    private String lastNearbyPlacesKey = ""; // key into nearbyPlaces (road name)
    private String lastNearbyAreaKey = "";   // key into nearbyPlaces (area name)
    private float lastApproachDistance = 0.0f;
    private boolean showMinutes = true;
    private int precision = 3; // digits in coordinate fractional precision
    ArrayList nearbyFallbackBuffer = null; // last online nearby results
    int offlineFallbackErrors = 0; // consecutive failed online nearby searches
    private final int maxOfflineFallbackErrors = 3;
    private volatile long lastGeocodeBlockTime = 0; // time of the last online nearby search request

    private ArrayList nearbyLocations = null;

    boolean useWebServices = false;
    private boolean nearbyFilterChanged = false; // route options changed

    private HashSet activeNotificationTypes = new HashSet();

    private ErrorListener errorListener = new ErrorRelay(this);

    /**
     * Constructs the tracker and initializes the display cache and the notification type sets.
     *
     * @param pApplication the parent application context
     * @param pListener    callback that receives batched key-value updates for the UI layer
     */
    public LocationTracker(Context pApplication, ResultCallback pListener) {

        // initialize
        listener = pListener;
        // application reference
        application = (AVIGenieApplication) pApplication;

        approachTargets = new ArrayList();

        initDisplayCache();
        initNotificationTypes();

        handler = new ControllerHandler(this);
    }

    /**
     * Registers for preference changes, reads initial settings and starts the nearby search
     * and reverse geocoding workers.
     */
    public final void start() {

        // register for prefs changed notification
        application.getPreferences().registerOnSharedPreferenceChangeListener(this);
        // read initial values
        useWebServices = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_network));
        addAddress = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_include_address));
        addressProvider = Integer.valueOf(application.getStringPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_rg_provider)));
        setNetworkEnabled(useWebServices && addressProvider > 0);
        nearbyManager = new NearbyFinder();
        nearbyManager.open(application);
        // create nearby place finder worker
        searchThread = new SearchThread(this);
        restartGeocoders();
    }

    /**
     * Opens the local reverse geocoder and POI finder on the application's data source.
     */
    public final void initGeocoders() throws ParseException, ServiceException {
        reverseGeocoder = new ReverseGeocode();
        reverseGeocoder.init(application.getDataSourcePath());
        poiFinder = new PoiFinder();
        poiFinder.init(application.getDataSourcePath());
    }

    /**
     * Location update entry point. Smooths bearing and speed, resolves the address,
     * nearby places and intersections, feeds route guidance, and publishes announcements.
     *
     * @param location the new location fix
     * @param forced   passed on to the reverse geocoder request
     */
    public final void updateLocation(Location location, boolean forced) throws ParseException, ServiceException {
        if (trackedLocation==null) {
            trackedLocation = new LocationFix();
            trackedLocation.addressParts = new String[] {"","","","","","","",""};
        }
        trackedLocation.lastLocation = trackedLocation.currentLocation;
        trackedLocation.currentLocation = new Location(location);

        if (!fakeCompassProvider)
            trackedLocation.validFix = location.getProvider().equals(LocationManager.GPS_PROVIDER);
        else
            trackedLocation.validFix = false;

        if (trackedLocation.validFix) {
            Location currentLocation = trackedLocation.currentLocation;
            if (currentLocation.hasBearing()) {
                // if moving significantly
                if (currentLocation.getSpeed() >= walkingThresholdMs) {
                    // Bearings are collected only at or above 1 mph (0.44704 m/s), because GPS
                    // bearings at walking-stall speeds are mostly noise.
                    if (bearingArray.size()>0) {
                        if (GeoUtils.angleDifference(averageBearing(bearingArray), currentLocation.getBearing())
                                > bearingDivergenceThreshold) { // possible turn: collect samples before accepting it
                            addBearingSample(currentLocation.getBearing(), pendingHeadingSamples, bearingSettleSize);
                            lastBearingTimeMs = currentLocation.getTime();
                            // once the new samples agree with each other, they replace the average
                            if (pendingHeadingSamples.size() == bearingSettleSize) {
                                boolean settled = false;
                                int size = pendingHeadingSamples.size();
                                if (size > 0) {
                                    ArrayList sorted = (ArrayList) pendingHeadingSamples.clone();
                                    Collections.sort(sorted);
                                    float min = (Float) sorted.get(0);
                                    settled = GeoUtils.angleDifference((Float) sorted.get(size - 1), min)
                                            < bearingDivergenceThreshold;
                                }
                                if (settled) {
                                    ArrayList absorbedPendingHeadingSamples = (ArrayList) pendingHeadingSamples.clone();
                                    pendingHeadingSamples.clear();
                                    bearingArray = absorbedPendingHeadingSamples;
                                }
                            }
                        } else {
                            pendingHeadingSamples.clear();
                            addBearingSample(currentLocation.getBearing(), bearingArray, bearingWindowSize);
                            lastBearingTimeMs = currentLocation.getTime();
                        }
                    } else {
                        addBearingSample(currentLocation.getBearing(), bearingArray, bearingWindowSize);
                        lastBearingTimeMs = currentLocation.getTime();
                    }
                }
            } else {
                // if no bearing for a minute, clear the bearing lists
                if ((System.currentTimeMillis()-lastBearingTimeMs)>=60000L) {
                    bearingArray.clear();
                    pendingHeadingSamples.clear();
                }
            }
            // smoothed bearing averaged out
            if (bearingArray.size()>=2)
                trackedLocation.currentLocation.setBearing(averageBearing(bearingArray));
            else
                trackedLocation.currentLocation.removeBearing();
        } else {
            // reset bearing immediately when not using GPS
            bearingArray.clear();
            pendingHeadingSamples.clear();
        }

        if (!fakeCompassProvider) {
            Location lastLocation = trackedLocation.lastLocation, currentLocation = trackedLocation.currentLocation;
            // Driving is true when either this fix or the previous one is at or above 10 mph
            // (4.4704 m/s), so one slow sample at a light does not switch the speed and city
            // announcements to walking behaviour.
            trackedLocation.isDriving = (currentLocation.getSpeed() >= motorizedThresholdMs)
                    || ((lastLocation!=null)
                    ? (lastLocation.getSpeed() >= motorizedThresholdMs)
                    : currentLocation.getSpeed() >= motorizedThresholdMs);
            // capture speed samples while not driving
            if ((!trackedLocation.isDriving)&&((currentLocation.getSpeed() >= walkingThresholdMs))) {
                if (velocityArray.size() >= speedWindowSize)
                    velocityArray.remove(0); // flush old values
                velocityArray.add(currentLocation.getSpeed()); // add new
            } else
                velocityArray.clear();

            updateAddress(trackedLocation, forced, /*useEnqueue*/ false);

            Location currentLocationHandler = trackedLocation.currentLocation;

            // A new online nearby search is requested after moving half the search radius, e.g. a
            // radius of 800 m triggers a new search every 400 m; with a radius of 0 the threshold
            // is 0 and every fix qualifies.
            float offsetInMeters = nearbySearchRadius / 2.0f;

            // online nearby search is used unless it failed repeatedly; then it is retried after an interval
            boolean reverseGeocodeActive = false;
            if (useWebServices) {
                // After three consecutive failures online search is paused; once 30 s have passed
                // since the last request it is retried and the stale nearby place is cleared
                // first.
                if (offlineFallbackErrors<maxOfflineFallbackErrors) {
                    reverseGeocodeActive = true;
                } else if ((System.currentTimeMillis() - lastGeocodeBlockTime) >= retryIntervalMs) {
                    reverseGeocodeActive = true;
                    clearRouteTarget(trackedLocation);
                }
            }

            boolean nearbyNeedsRefresh = false;
            if (reverseGeocodeActive && (lastReverseGeocode==null
                    ||(currentLocationHandler.distanceTo(lastReverseGeocode)>=offsetInMeters))) {
                // Queue nearby search request to the search thread
                searchThread.offerLocation(currentLocationHandler, nearbySearchRadius);
                lastReverseGeocode = new Location(currentLocationHandler); // last position recorded
                // This timestamp also drives the 30 s retry window above, so it must be set
                // whenever a request is queued.
                lastGeocodeBlockTime = currentLocationHandler.getTime();
                nearbyNeedsRefresh = true;
            }

            ArrayList nearbyLocationsLocal = null;
            if (!reverseGeocodeActive) {
                // local search
                if (poiFinder != null && trackedLocation.hasAddress)
                    nearbyLocationsLocal = poiFinder.findPois(currentLocationHandler, filterMask, 10, "", Math.round(NEARBY_FALLBACK_SEARCH_RADIUS));
            } else if (!nearbyNeedsRefresh) {
                // reuse the last online results
                nearbyLocationsLocal = nearbyFallbackBuffer;
                if (nearbyLocationsLocal !=null) {
                    GeoUtils.updateDistances(currentLocationHandler, nearbyLocationsLocal);
                    Collections.sort(nearbyLocationsLocal, PlaceComparators.comparator);
                }
            }

            // a pending online search updates the nearby place when its results arrive
            if (!nearbyNeedsRefresh)
                updateNearby(trackedLocation, nearbyLocationsLocal);

            if (trackedLocation.hasAddress&&(!trackedLocation.currentLocation.getProvider().equals(application.getString(org.cyvaro.avigenie.R.string.fake_provider_compass)))) {
                // Intersections are looked up again only when the street (roadNames[5]) or area
                // (roadNames[4]) name changes; the key is stored only for a non-empty result, so
                // an empty lookup is retried on the next fix.
                if (nearbyPlaces==null
                        ||(!lastNearbyPlacesKey.equals(trackedLocation.roadNames[5]))
                        ||(!lastNearbyAreaKey.equals(trackedLocation.roadNames[4]))) {
                    nearbyPlaces = geocodeLocation(trackedLocation);
                    if (nearbyPlaces!=null)
                        if (nearbyPlaces.size()>0) {
                            // update cached key
                            lastNearbyPlacesKey = trackedLocation.roadNames[5];
                            lastNearbyAreaKey = trackedLocation.roadNames[4];
                        }
                }
                if (nearbyPlaces!=null) {
                    GeoUtils.updateDistances(trackedLocation.currentLocation, nearbyPlaces);
                    GeoUtils.sortItems(nearbyPlaces);
                }
            } else {
                nearbyPlaces = null;
                lastNearbyPlacesKey = "";
                lastNearbyAreaKey = "";
            }

            // find current targets we are approaching
            updateApproachTargets(trackedLocation);

            // route guidance
            LocationFix routeGuidanceFix = trackedLocation;
            // A changed route option re-requests the route instead of feeding this fix to
            // guidance; the flag is cleared even when guidance is off, so the change is not
            // replayed later.
            if (nearbyFilterChanged) {
                // route options changed: request the route again
                if (headingGuidanceActive && routeDestination != null) {
                    requestRoute(routeDestination);
                }
                nearbyFilterChanged = false;
            } else if (headingGuidanceActive && headingGuidance != null && routeGuidanceFix.currentLocation.hasBearing()) {
                // Being within 75 ft (22.86 m) of the nearest intersection counts as being at it
                // for route guidance.
                boolean atIntersection = nearbyPlaces != null && nearbyPlaces.size() > 0
                        && ((GeoPoint) nearbyPlaces.get(0)).getDistance() <= approachAlertRadiusM;
                headingGuidance.onLocationUpdate(routeGuidanceFix, atIntersection);
            }

            if (!nearbyNeedsRefresh) {
                // The two sets differ only in the nearby types 11 and 12, which are skipped while
                // a nearby search is pending.
                publishAnnouncements(trackedLocation, activeNotifications);
            } else {
                publishAnnouncements(trackedLocation, activeNotificationsOffline);
            }
        } else {
            // compass mode: resolve the address locally only
            updateAddress(trackedLocation, false, /*useEnqueue*/ true);
            publishAnnouncements(trackedLocation, notificationsFakeCompass);
        }
    }

    /**
     * Returns a copy of the current tracked location state, or {@code null} if
     * no location has been received yet.
     */
    public final LocationFix getTrackedLocation() {
        // A copy is returned so callers cannot change the tracker's state.
        return trackedLocation != null ? new LocationFix(trackedLocation) : null;
    }

    /**
     * Sets the destination that is announced by distance and bearing, and resets its distance tracker.
     *
     * @param l the new destination, or {@code null} to clear it
     */
    public final void setTargetLocation(SuperLoc l) {
        destinationTarget = l;
        lastDestinationDist = 0.0f; // reset
    }

    private void setGuidanceTarget (Waypoint destination_point) {

        // keep the distance tracker only while the target stays the same
        if ((destination_point==null)||(guidanceTargetLocation==null)
                ||(!GeoUtils.isSameItem(destination_point, guidanceTargetLocation)))
            lastGuidanceWaypointDistance = 0.0f;

        guidanceTargetLocation = destination_point;
    }

    /**
     * Sets the coordinate display options used when formatting latitude/longitude announcements.
     *
     * @param minutes   whether minutes are shown, passed to the formatter
     * @param precision number of fractional digits in coordinate display
     */
    public final void setCoordinateFormat(boolean minutes, int precision) {
        showMinutes = minutes;
        this.precision = precision;
    }

    /**
     * Restarts the reverse geocoder thread with the currently configured provider.
     */
    private void restartGeocoders() {
        if (reverseGeocodeThread != null) {
            reverseGeocodeThread.shutdown();
            reverseGeocodeThread = null; // release
        }
        // addressProvider indexes the geocoder array directly: 0 maps to null (no online
        // provider), 1 and 2 to the online ones; any other value throws.
        Geocoder geocoder = geocoders[addressProvider];
        if (geocoder != null)
            reverseGeocodeThread = new ReverseGeocodeThread(this, geocoder);
    }

    /**
     * Reverse geocodes locally for an immediate address, then either applies that result or,
     * when web services and an online provider are enabled, queues an online request if the
     * location has changed enough.
     *
     * @param targetLocation the location to reverse geocode
     * @param forced         passed on with the result or the online request
     * @param useEnqueue     {@code true} to use the local result only
     */
    private void updateAddress(LocationFix targetLocation, boolean forced, boolean useEnqueue) {
        double[] OUT_COORDS = null;
        String result = null;

        if (reverseGeocoder != null) {
            // local reverse geocoding
            OUT_COORDS = new double[2];
            result = reverseGeocoder.rgc(targetLocation.currentLocation.getLongitude(),
                    targetLocation.currentLocation.getLatitude(), OUT_COORDS);
            // parse
            targetLocation.roadNames = GeoUtils.parseGeocodeResult(result);
        }

        // The local result is applied directly in compass mode, without web services, or without
        // an online provider; otherwise the online result replaces it when it arrives through
        // deliverGeocodeResult.
        if (useEnqueue||(!useWebServices)||(addressProvider<=0)) {
            applyGeocodeResult(targetLocation, new GeocodeResult(this, result, OUT_COORDS, forced, false));
        } else {
            // online acquisition
            int eventAction = 0;
            // request if there is no previous GPS request, after the timeout,
            // or after the minimum interval when the location moved enough
            if ((!targetLocation.validFix)||(lastReverseGeocodedLocation==null))
                eventAction = 1;
            else {
                float deltaLo = targetLocation.currentLocation.distanceTo(lastReverseGeocodedLocation);
                long errorGap = targetLocation.currentLocation.getTime()-lastReverseGeocodedLocation.getTime();

                if (errorGap >= retryIntervalMs) eventAction = 1;
                else if ((errorGap >= geocodeMinIntervalMs)
                        && (deltaLo >= minorChangeMeters)) eventAction = 1;
            }

            // Queue reverse geocode request to reverse geocoding thread only if qualified
            if (eventAction == 1) {
                reverseGeocodeThread.offerLocation(targetLocation.currentLocation, forced);
                // Only GPS fixes are remembered, so a network fix always requests again and the
                // next GPS fix is also requested immediately.
                if (targetLocation.validFix) lastReverseGeocodedLocation = new Location(targetLocation.currentLocation);
                else lastReverseGeocodedLocation = null;
            }
        }
    }

    /**
     * Selects the closest nearby place from the given items (or none) and, when it changes,
     * resolves the street it is on.
     *
     * @param ref   current location fix
     * @param items candidate places, or {@code null}
     */
    private void updateNearby(LocationFix ref, ArrayList items) {
        boolean mergeDupes;
        ArrayList output;
        newNearby = false;

        if (items==null) {
            items = new ArrayList();
        }

        // search for closest locations
        output = nearbyManager.findNearby(ref.currentLocation, items, useWebServices ? nearbySearchRadius : NEARBY_FALLBACK_SEARCH_RADIUS);

        if (output.size() > 0) {
            mergeDuplicateWaypoints(output);
            Poi closest = (Poi) output.get(0), secondClosest = null;

            if (output.size()>1) secondClosest = (Poi) output.get(1);

            // keep the current place while the two closest are about equally near and one of them is the current place
            mergeDupes = secondClosest==null||(ref.routeInfo==null)||((!GeoUtils.isSameItem(closest, ref.routeInfo))&&(!GeoUtils.isSameItem(secondClosest, ref.routeInfo)))||(!(closest.toLocation().distanceTo(secondClosest.toLocation()) >= NEARBY_SAME_ITEM_THRESHOLD_METERS && Math.abs(closest.getDistance()-secondClosest.getDistance()) <= NEARBY_SAME_ITEM_THRESHOLD_METERS));

            if (mergeDupes) {
                boolean currentItemDup = ((ref.routeInfo!=null)&&(GeoUtils.isSameItem(closest, ref.routeInfo)));

                // update object
                ref.routeInfo = closest;

                if (!currentItemDup) {
                    // new place: find the street it is on
                    final LocationFix ref2 = new LocationFix(ref); // copy
                    ref2.currentLocation.setLatitude(ref2.routeInfo.getLatitude());
                    ref2.currentLocation.setLongitude(ref2.routeInfo.getLongitude());

                    try {
                        if (false) {
                            throw (ParseException) null;
                        }
                        updateAddress(ref2, /* force */ false, /*useEnqueue*/ true);
                        if (ref2.hasAddress) {
                            ref.label = ref2.addressParts[5];
                            // Places without a URL take the cross street from the local address;
                            // online places take it from the subtitle when it matches the route
                            // label pattern, otherwise it is left empty.
                            if (ref.routeInfo.getUrl()==null) {
                                ref.note = ref2.addressParts[6];
                            } else {
                                Matcher fixedRoadMatcher = FileUtils.routeLabelPattern().matcher(ref.routeInfo.getSubtitle());
                                if (fixedRoadMatcher.find()) {
                                    ref.note = fixedRoadMatcher.group();
                                } else {
                                    ref.note = "";
                                }
                            }
                        } else {
                            ref.label = "";
                            ref.note = "";
                        }
                    } catch (ParseException e) {
                        ref.label = "";
                        ref.note = "";
                    }

                    // reset route announcement state for the new place
                    lastRouteDist = 0.0f;
                    lastToggleRoute = 0;
                    newNearby = true;
                }
            }
        } else {
            // search list was empty -- reset location identifier
            ref.routeInfo = null;
            ref.label = "";
            ref.note = "";
        }
        // findNearestWaypoint searches this list, so it must be updated even when the nearby place
        // itself is kept.
        nearbyLocations = output;
    }

    /**
     * Cancels the route destination and releases the native geocoder and POI finder.
     */
    public final void release() {
        if (headingGuidanceActive)
            setDestination(null);
        // release
        if (poiFinder != null) {
            poiFinder.dealloc();
            poiFinder = null;
        }
        if (reverseGeocoder != null) {
            reverseGeocoder.dealloc();
            reverseGeocoder = null;
        }
    }

    /**
     * Stops route guidance and the worker threads, and unregisters from preference changes.
     */
    public final void stop() {
        if (headingGuidance != null) {
            RouteController controller = headingGuidance;
            // Detaching the listener before cancelling keeps a route result that finishes late
            // from reaching this tracker.
            controller.listener = null;
            if (controller.routeTask != null) {
                controller.routeTask.cancel(true);
            }
            headingGuidance = null;
        }
        if (reverseGeocodeThread != null) {
            reverseGeocodeThread.shutdown();
            reverseGeocodeThread = null;
        }
        if (searchThread != null) {
            searchThread.shutdown();
            searchThread = null;
        }
        if (nearbyManager != null) {
            nearbyManager.close();
            nearbyManager = null;
        }
        application.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Clearing the state makes the static delivery methods ignore results from workers that
        // were still running.
        trackedLocation = null;
    }

    /**
     * Returns the mean bearing of all samples in {@code degrees}, handling
     * the 0/360 circular discontinuity by unwrapping before averaging.
     */
    private static float averageBearing(ArrayList degrees) {
        float avg = 0.0f;

        int n = degrees.size();
        if (n > 0) {

            // The average is computed on a sorted copy so the caller's sample order, which drives
            // the rolling window, is unchanged.
            ArrayList sorted = (ArrayList) degrees.clone();
            Collections.sort(sorted);
            float min = (Float)sorted.get(0);
            // Shift values more than 180 above the minimum down by 360:
            for (int i = 1; i < n; i++) {
                float value = (Float)sorted.get(i);
                // Example: samples 350 and 10 become 350 and -350 after sorting is 10 then 350;
                // 350 - 10 > 180 so 350 becomes -10, the mean is 0 rather than 180.
                if (value - min > 180) {
                    sorted.set(i, value - 360.0f);
                }
            }

            for (Object number : sorted) {
                avg += (Float) number;
            }

            avg /= n;
            // A negative mean is wrapped back into 0..360, e.g. -5 becomes 355.
            if (avg<0) avg+=360.0f;
        }
        return avg;
    }

    /**
     * Adds a bearing sample to {@code list}, evicting the oldest sample when
     * {@code maxElements} is reached to maintain a rolling window.
     *
     * @param bearing      the bearing to add, in degrees
     * @param list         the target sample list
     * @param maxElements  maximum number of samples to retain
     */
    private static void addBearingSample(float bearing, ArrayList list, int maxElements) {
        // The window holds at most maxElements samples; the oldest is dropped first, so the list
        // stays in arrival order.
        if (list.size()==maxElements)
            list.remove(0);
        list.add(bearing);
    }

    /**
     * Looks up the intersections around the given location.
     * @param ref current location fix
     * @return the intersections found, or {@code null}
     */
    private List geocodeLocation(LocationFix ref) {
        List list = null;
        Geocode geocode = new Geocode(errorListener);
        try {
            geocode.initialize(application.getDataSourcePath());
            list = geocode.findIntersections(ref.currentLocation, "");
        } catch (ControllerFailure cf) {
            // no intersections available
        }
        // The native geocoder is released on both success and failure; an exception other than
        // ControllerFailure would skip this release.
        geocode.release();
        return list;
    }

    /**
     * Sets the route destination and requests a route to it.
     *
     * @param waypoint the destination, or {@code null} to clear it
     */
    public final void setDestination(SuperLoc waypoint) {
        nearbyFilterChanged = false;
        routeDestination = waypoint;
        requestRoute(waypoint);
        if (waypoint != null) {
            headingGuidanceActive = true;
        }
    }

    public final void clearGuidanceTarget() {
        guidanceTargetLocation = null;
    }

    /**
     * Picks the intersections ahead (within the angular threshold) that the user is approaching.
     */
    private void updateApproachTargets(LocationFix look) {
        NamedPoint secondTarget = null;
        if (look.hasAddress && look.currentLocation.hasBearing()
                && !look.currentLocation.getProvider().equals(application.getString(org.cyvaro.avigenie.R.string.fake_provider_compass))) {
            if (!look.isSnapped) {
                if (approachTargets.size() > 0) {
                    for (NamedPoint target : (List<NamedPoint>) approachTargets) {
                        target.distance = look.currentLocation.distanceTo(target.toLocation());
                    }
                    // close enough: keep the current targets
                    if (((NamedPoint) approachTargets.get(0)).getDistance() <= approachAlertRadiusM) {
                        return;
                    }
                    NamedPoint firstTarget = (NamedPoint) approachTargets.get(0);
                    // The current targets are dropped once the first is more than 75 degrees off
                    // the heading, i.e. no longer ahead.
                    if (GeoUtils.angleDifference(look.currentLocation.getBearing(),
                            GeoUtils.normalizeBearing(look.currentLocation.bearingTo(firstTarget.toLocation()))) > angularThreshold) {
                        approachTargets.clear();
                    }
                }
                if (nearbyPlaces != null) {
                    float bearing = look.currentLocation.getBearing();
                    NamedPoint firstTarget = null;
                    for (int index = 0; index < nearbyPlaces.size(); index++) {
                        GeoPoint place = (GeoPoint) nearbyPlaces.get(index);
                        if (GeoUtils.angleDifference(bearing, place.bearing) <= angularThreshold) {
                            firstTarget = new NamedPoint(this, place);
                            if (index < nearbyPlaces.size() - 1) {
                                GeoPoint nextPlace = (GeoPoint) nearbyPlaces.get(index + 1);
                                // next place within 50 yards further and also ahead
                                if ((nextPlace.getDistance() - place.getDistance()) * 1.0936133f <= 50.0f
                                        && GeoUtils.angleDifference(bearing, nextPlace.bearing) <= angularThreshold) {
                                    secondTarget = new NamedPoint(this, nextPlace);
                                }
                            }
                            break;
                        }
                    }
                    if (firstTarget != null) {
                        firstTarget.resolveNames();
                        approachTargets.clear();
                        approachTargets.add(firstTarget);
                        // A second target is considered only when the first does not already have
                        // both names.
                        if (secondTarget != null && (!firstTarget.hasPrimaryName() || !firstTarget.hasSecondaryName())) {
                            secondTarget.resolveNames();
                            if (firstTarget.isOppositeOf(secondTarget)) {
                                approachTargets.add(secondTarget);
                            }
                        }
                    }
                    // With intersection data the targets are kept when nothing ahead is found;
                    // they are cleared only when there is no intersection list at all.
                    return;
                }
                approachTargets.clear();
            }
        } else {
            approachTargets.clear();
        }
    }

    /**
     * Formats a latitude or longitude value into a spoken announcement string.
     */
    private String formatCoordinate(LocationFix ref, boolean subtitle, boolean isLat) {
        CoordinateFormatter lastLatLong = null;
        CoordinateFormatter nextLatLong;
        long time = 0;

        if (isLat) { // latitude
            nextLatLong = new CoordinateFormatter(ref.currentLocation.getLatitude());
            nextLatLong.setAxis(true);
            lastLatLong = lastFormattedLatitude;
            time = lastToggleLat;
        } else { // longitude
            nextLatLong = new CoordinateFormatter(ref.currentLocation.getLongitude());
            nextLatLong.setAxis(false);
            lastLatLong = lastFormattedLongitude;
            time = lastToggleLon;
        }

        nextLatLong.setPrecision(showMinutes, precision);
        String text = "";
        boolean refresh = false;

        if (subtitle) {
            text = nextLatLong.format();
        } else {
            if (lastLatLong!=null) {
                // while driving, report only after the throttle interval
                if (!ref.isDriving) {
                    refresh = true;
                    text = nextLatLong.formatDelta(lastLatLong);
                } else if (ref.currentLocation.getTime()-time >= coordinateThrottleMs) {
                    refresh = true;
                    text = nextLatLong.formatDelta(lastLatLong);
                }
            } else {
                // no previous coordinate -- full value
                refresh = true;
                text = nextLatLong.format();
            }
            // set as last coord -- but only if in use
            if (refresh&&text.length()>0) {
                if (isLat) {
                    lastFormattedLatitude = nextLatLong;
                    lastToggleLat = ref.currentLocation.getTime();
                } else {
                    lastFormattedLongitude = nextLatLong;
                    lastToggleLon = ref.currentLocation.getTime();
                }
            }
        }
        return text;
    }

    /**
     * Sets the radius used for online nearby searches and requests a new search when it changes.
     */
    public final void setSearchRadius(int radius) {
        // A changed radius triggers an immediate search from the current position rather than
        // waiting for the next move.
        if (radius!=nearbySearchRadius) {
            nearbySearchRadius = radius;
            if (useWebServices&&searchThread!=null&&trackedLocation!=null)
                searchThread.offerLocation(trackedLocation.currentLocation, nearbySearchRadius);
        }
    }

    /**
     * React to changes in the preference settings.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // handle discrete options
        if (application.getString(org.cyvaro.avigenie.R.string.settings_key_network).equals(key)) {
            useWebServices = application.getBooleanPref(key);
            // Turning web services off drops the cached online results; turning them on resets the
            // failure count so online search is tried at once.
            if (!useWebServices)
                nearbyFallbackBuffer = null; // clear
            else
                offlineFallbackErrors = 0;
        }

        // include address in output
        if (application.getString(org.cyvaro.avigenie.R.string.settings_key_include_address).equals(key))
            addAddress = application.getBooleanPref(key);

        if (key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_pedestrian_mode))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_optimization_index))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_toll_roads))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_ferries))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_highways))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_unpaved))
                || key.equals(application.getString(org.cyvaro.avigenie.R.string.settings_key_heading_guidance))) {
            nearbyFilterChanged = true;
        }

        // change provider for reverse geocoding
        if (application.getString(org.cyvaro.avigenie.R.string.settings_key_rg_provider).equals(key)) {
            int def = addressProvider;
            addressProvider = Integer.valueOf(application.getStringPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_rg_provider)));
            if (def!=addressProvider) {
                restartGeocoders();
            }
            // Forgetting the last request makes the next fix request the new provider immediately.
            lastReverseGeocodedLocation = null;
        }

        // update notification types
        setNetworkEnabled(!useWebServices || addressProvider <= 0 ? false : true);
    }

    /** Applies online nearby search results and publishes the nearby announcements. */
    static void deliverNearbyResults(LocationTracker tracker, ArrayList results) {
        if (tracker.useWebServices && tracker.trackedLocation != null) {
            // An empty or null result keeps the previous results and only re-sorts them by the
            // current position.
            if (results != null && results.size() > 0) {
                tracker.nearbyFallbackBuffer = results;
            }
            if (tracker.nearbyFallbackBuffer != null && tracker.nearbyFallbackBuffer.size() > 0) {
                GeoUtils.updateDistances(tracker.trackedLocation.currentLocation, tracker.nearbyFallbackBuffer);
                Collections.sort(tracker.nearbyFallbackBuffer, PlaceComparators.comparator);
                tracker.updateNearby(tracker.trackedLocation, tracker.nearbyFallbackBuffer);
                tracker.publishAnnouncements(tracker.trackedLocation, tracker.notificationsOfflineOnly);
            }
            // Any delivery, even an empty one, counts as success and resets the failure count.
            tracker.offlineFallbackErrors = 0;
        }
    }

    /** Counts a failed online nearby search; the nearby place is cleared once the limit is reached. */
    static void onNearbySearchFailed(LocationTracker tracker) {
        tracker.offlineFallbackErrors++;
        tracker.lastReverseGeocode = null;
        // Equality fires only once, on the third failure; later failures keep counting without
        // clearing again.
        if (tracker.offlineFallbackErrors == tracker.maxOfflineFallbackErrors && tracker.trackedLocation != null) {
            clearRouteTarget(tracker.trackedLocation);
        }
    }

    /** Applies an online reverse geocoding result and publishes the address announcements. */
    static void deliverGeocodeResult(LocationTracker tracker, GeocodeResult result) {
        if (tracker.trackedLocation != null) {
            tracker.applyGeocodeResult(tracker.trackedLocation, result);
            tracker.publishAnnouncements(tracker.trackedLocation, tracker.notificationsOnlineOnly);
        }
    }

    /**
     * Resolves the address of the current location locally and publishes the address announcements.
     *
     * @param forced passed on with the result
     */
    final void refreshAddress(boolean forced) {
        if (trackedLocation!=null)
            try {
                if (false) {
                    throw (ParseException) null;
                }
                updateAddress(trackedLocation, forced, /*useEnqueue*/ true);
                publishAnnouncements(trackedLocation, notificationsOnlineOnly);
            } catch (ParseException pe) {

            }
    }

    /**
     * Builds the approaching-intersection announcement with left/right/ahead context for each target.
     */
    private KeyValue buildApproachAnnouncement(LocationFix ref) {
        KeyValue announcement = new KeyValue();
        // Nothing is announced while the address is snapped to a road position, and the last
        // target name is reset so the next target is announced.
        if ((approachTargets.size()>0)&&(!ref.isSnapped)) {
            NamedPoint projRef = (NamedPoint) approachTargets.get(0);
            // if we're too close, don't bother notifying
            if (projRef.getDistance() > approachAlertRadiusM) {
                StringBuilder builder = new StringBuilder(80);
                if (!projRef.hasPrimaryName()&&!projRef.hasSecondaryName())
                    builder.append(application.getString(org.cyvaro.avigenie.R.string.approaching)).append(' ');
                // two targets at the same distance share one distance
                boolean aheadReference = approachTargets.size()==2 && ((NamedPoint) approachTargets.get(0)).getDistance()
                        == ((NamedPoint) approachTargets.get(1)).getDistance();
                for (NamedPoint p: (List<NamedPoint>)approachTargets) {
                    builder.append(FileUtils.joinText(FileUtils.separator(), FileUtils.cleanText(p.getName())));
                    builder.append(' ');
                    if (p.hasPrimaryName() && p.hasSecondaryName())
                        builder.append(application.getString(org.cyvaro.avigenie.R.string.ahead));
                    else if (p.hasPrimaryName())
                        builder.append(application.getString(org.cyvaro.avigenie.R.string.left_side));
                    else if (p.hasSecondaryName())
                        builder.append(application.getString(org.cyvaro.avigenie.R.string.right_side));
                    // if not same place, report distance
                    if (!aheadReference) {
                        float meters = p.getDistance();
                        builder.append(' ').append(GeoUtils.formatDistance(meters));
                    }
                    builder.append(' ');
                }
                float meters = projRef.getDistance();
                if (aheadReference) {
                    builder.append(GeoUtils.formatDistance(meters));
                } else {
                    // drop the trailing space
                    builder.setLength(builder.length()-1);
                }
                announcement.key = builder.toString();
                if (!lastApproachItem.equals(projRef.getName())) {
                    // new target -- report it
                    announcement.value = announcement.key;
                    lastApproachItem = projRef.getName();
                    lastApproachDistance = meters;
                } else {
                    // same target: report distance changes only when not driving and continuous updates are enabled
                    if ((!ref.isDriving)&& application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_continuous_update_approaching))
                            && GeoUtils.isSignificantChange(meters, lastApproachDistance)) {
                        announcement.value = announcement.key;
                        lastApproachDistance = meters;
                    }
                }
            }
        } else {
            lastApproachItem = "";
        }
        filterRepeat(9, announcement);
        return announcement;
    }

    /**
     * Builds an announcement that spells out the address character-by-character,
     * replacing digit '0' with the letter 'o' to improve TTS pronunciation.
     */
    private KeyValue buildSpelledAnnouncement(LocationFix ref) {
        KeyValue announcement = new KeyValue();
        announcement.key = ref.addressParts[7];
        // add spaces (easier to hear in TTS)
        StringBuilder builder = new StringBuilder(16);
        for (int index = 0; index < announcement.key.length(); index++) {
            char c = announcement.key.charAt(index);
            // Digit 0 is spoken as the letter o; each character is followed by a space.
            if (c=='0') c='o';
            builder.append(c).append(' ');
        }
        announcement.value = builder.toString();
        filterRepeat(5, announcement);
        return announcement;
    }

    /**
     * Builds a throttled speed announcement. Reports instantaneous speed when driving,
     * or a smoothed average over the collected samples otherwise.
     */
    private KeyValue buildSpeedAnnouncement(LocationFix ref) {
        KeyValue announcement = new KeyValue() ;
        if (ref.currentLocation.hasSpeed()) {
            // set current
            announcement.key = GeoUtils.formatSpeed(ref.currentLocation.getSpeed());
            // Speed is reported at most every 20 s.
            if ((ref.currentLocation.getTime()-lastToggleSpeed) >= reportingThrottleMs) {
                if (ref.isDriving) {
                    if (ref.currentLocation.getSpeed() >= walkingThresholdMs) {
                        announcement.value = announcement.key;
                        lastToggleSpeed = ref.currentLocation.getTime();
                    }
                } else {
                    // if walking at 1 mph or faster, inform (a lower speed is probably noise)
                    if (velocityArray.size() >= 2) {
                        float velocity = 0.0f;
                        for (Object number : velocityArray) {
                            velocity += (Float) number;
                        }
                        int n = velocityArray.size();
                        if (n>0) velocity/=n;
                        if (velocity >= walkingThresholdMs) {
                            announcement.value = GeoUtils.formatSpeed(velocity);
                            lastToggleSpeed = ref.currentLocation.getTime();
                        }
                    }
                }
            }
        }
        filterRepeat(14, announcement);
        return announcement;
    }

    /**
     * Builds the list of streets along the current heading (used in compass mode).
     */
    private static KeyValue buildRouteHeadingAnnouncement(LocationFix ref) {
        KeyValue announcement = new KeyValue();
        if ((!ref.hasAddress)||(!ref.currentLocation.hasBearing())||(ref.roadNames == null)) return announcement;

        StringBuilder sb = new StringBuilder(80);

        GeoPoint result = new GeoPoint(ref.roadNames[5], ref.currentLocation.getLatitude(), ref.currentLocation.getLongitude());
        float heading = ref.currentLocation.getBearing();
        List<GeoPoint> items = GeoUtils.findNearbyRoutePoints(result,heading);
        for (GeoPoint aItem : items) {
            sb.append(FileUtils.joinText(FileUtils.separator(), FileUtils.cleanText(aItem.getName()))).append(", ");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 2);
        }
        announcement.key = sb.toString();
        announcement.value = announcement.key;

        return announcement;

    }

    /**
     * Clears the announcement's value if it repeats the last value delivered for that type;
     * otherwise remembers it.
     *
     * @param type         notification type index
     * @param announcement announcement whose {@code value} will be cleared if it is a repeat
     */
    private void filterRepeat(int type, KeyValue announcement) {
        // An empty value is never cached, so an empty announcement does not clear the last value
        // and a later identical value stays suppressed.
        if (announcement.value.length()>0) {
            if (announcement.value.equals(displayCache.get(type)))
                announcement.value = "";
            else
                displayCache.put(type, announcement.value);
        }
    }

    /**
     * Builds the announcements for the requested notification types from the given
     * location state and delivers them to the listener.
     *
     * @param ref            snapshot of the current location state
     * @param typesToPublish notification types to build
     */
    private void publishAnnouncements(LocationFix ref, HashSet typesToPublish) {

        LinkedHashMap announcements = new LinkedHashMap();

        // Types 0 to 19 are built in numeric order, and that order is kept in the map handed to
        // the listener.
        for (int announceType = 0; announceType < 20; announceType++) {

           if (typesToPublish.contains(announceType)) {

               KeyValue announcement = null;

               switch (announceType) {

                   case 0: // provider
                       announcement = new KeyValue();
                       if ((fakeGeobeamProvider)&& !fakeGeobeamActive) {
                           announcement.key = application.getString(org.cyvaro.avigenie.R.string.fake_provider_geobeam);
                       } else if (fakeCompassProvider) {
                           announcement.key = application.getString(org.cyvaro.avigenie.R.string.fake_provider_compass);
                       } else {
                           announcement.key = ref.currentLocation.getProvider();
                       }
                       announcement.value = announcement.key;
                       filterRepeat(0, announcement);
                       break;
                   case 1:
                       announcement = new KeyValue();
                       announcement.key = FileUtils.cleanText(ref.addressParts[0]);
                       announcement.value = announcement.key;
                       filterRepeat(1, announcement);
                       break;
                   case 2:
                       announcement = new KeyValue();
                       announcement.key = FileUtils.cleanText(ref.addressParts[1]);
                       announcement.value = announcement.key;
                       filterRepeat(2, announcement);
                       break;
                   case 3: // county
                       announcement = new KeyValue();
                       if (ref.addressParts[3].length()>0) {
                           String localizedSubtitle = FileUtils.cleanText(ref.addressParts[3]);
                           String expectedSuffix = application.getString(org.cyvaro.avigenie.R.string.county);
                           if (!localizedSubtitle.endsWith(expectedSuffix))
                               localizedSubtitle += " "+expectedSuffix;
                           announcement.key = localizedSubtitle;
                           announcement.value = announcement.key;
                       }
                       filterRepeat(3, announcement);
                       break;
                   case 4:
                       announcement = new KeyValue();
                       announcement.key = FileUtils.joinText(FileUtils.labelPrefix(), FileUtils.cleanText(ref.addressParts[4]));
                       announcement.value = announcement.key;
                       filterRepeat(4, announcement);
                       break;
                   case 5: // spelled address
                       announcement = buildSpelledAnnouncement(ref);
                       break;

                   case 6: // heading
                       announcement = new KeyValue();
                       if (ref.currentLocation.hasBearing()) {
                           float degree = ref.currentLocation.getBearing();
                           int hours = GeoUtils.bearingToClockHour(degree);
                           String name = String.format("%s %s", application.getString(org.cyvaro.avigenie.R.string.heading), GeoUtils.compassPoint(degree));
                           String deg = String.format(Locale.US, "%d\u00b0", Math.round(degree));
                           String clock = GeoUtils.clockPosition(hours);

                           if (headingMode == 2) {
                               announcement.key = String.format("%s (%s)", name, clock);
                           } else if (headingMode == 1) {
                               announcement.key = String.format("%s (%s)", name, deg);
                           } else {
                               announcement.key = name;
                           }

                           // Heading is announced on the first bearing or after a change of at
                           // least 10 degrees; in degrees or clock modes, only the part that
                           // changed is spoken when the compass name is the same.
                           if (lastBearing == -1.0f || GeoUtils.angleDifference(degree, lastBearing) >= 10.0f) {
                               if (headingMode == 0) {
                                   announcement.value = announcement.key;
                               } else {
                                   if (!name.equals(lastHeadingTextRaw)) {
                                       announcement.value = announcement.key;
                                       lastHeadingSegmentIndex = hours;
                                   } else if (headingMode == 1) {
                                       announcement.value = deg;
                                   } else if (headingMode == 2) {
                                       if (hours != lastHeadingSegmentIndex) {
                                           announcement.value = clock;
                                           lastHeadingSegmentIndex = hours;
                                       }
                                   }
                                   lastHeadingTextRaw = name;
                               }
                               lastBearing = degree;
                           }
                       } else {
                           lastBearing = -1.0f;
                       }
                       filterRepeat(6, announcement);
                       break;
                   case 7: // city
                       announcement = new KeyValue();
                       StringBuilder builder = new StringBuilder();
                       if (ref.intersectionLock&&ref.isSnapped)
                           if (ref.addressParts[6].length()>0)
                               builder.append(application.getString(org.cyvaro.avigenie.R.string.by)).append(' ');

                       announcement.key = builder.append(ref.addressParts[6]).toString();
                       // While driving, the city is reported at most every 10 s.
                       boolean throttled = ref.isDriving && (ref.currentLocation.getTime() - lastToggleCity < localUpdateIntervalMs);
                       if (!throttled) {
                           announcement.value = announcement.key;
                           lastToggleCity = ref.currentLocation.getTime();
                       }
                       filterRepeat(7, announcement);
                       break;
                   case 8: // street address
                       if (!fakeCompassProvider) {
                           announcement = new KeyValue();
                           StringBuilder sb = new StringBuilder(80);
                           boolean withOffset = false, gpsOrNetwork = false;
                           gpsOrNetwork = ref.validFix || ref.currentLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER);
                           sb.append(FileUtils.joinText(FileUtils.separator(), FileUtils.cleanText(ref.addressParts[5]))); // main street
                           // add distance and direction to the snapped address
                           if ((offRoadIndicated)&&(!ref.intersectionLock)&&(ref.hasAddress)&&ref.isSnapped) {
                               sb.append(String.format(" %s %s", GeoUtils.formatDistance(ref.currentLocation.distanceTo(ref.previousLocation)),
                                       GeoUtils.compassPoint(ref.currentLocation.bearingTo(ref.previousLocation))));
                               withOffset = true;
                           }
                           announcement.key = sb.toString();
                           // Such an address is throttled to every 20 s for GPS or network fixes,
                           // and the throttle restarts only when the text differs from the last
                           // one spoken.
                           if (withOffset&&gpsOrNetwork) {
                               if ((ref.currentLocation.getTime()-lastToggleAddress)>=addressThrottleMs) {
                                        announcement.value = announcement.key;
                                        if (!announcement.value.equals(displayCache.get(8)))
                                                lastToggleAddress = ref.currentLocation.getTime();
                               }
                           } else {
                               announcement.value = announcement.key;
                           }
                           filterRepeat(8, announcement);
                       } else {
                           // compass mode: report the streets ahead
                           announcement = buildRouteHeadingAnnouncement(ref);
                       }
                       break;
                   case 9: // approaching intersections
                       announcement = buildApproachAnnouncement(ref);
                       break;
                   case 10: // route guidance
                       announcement = new KeyValue();
                       // With route guidance enabled the waypoint text or the last status message
                       // is shown; targets within 75 ft are not announced, while a distance of 0
                       // still is.
                       if (activeNotificationTypes.contains(10)) {
                           if (guidanceTargetLocation != null) {
                               float targetDistance = guidanceTargetLocation.getDistance();
                               if (targetDistance == 0.0f || targetDistance > approachAlertRadiusM) {
                                   announcement.key = guidanceTargetLocation.getDescription();
                                   if (GeoUtils.isSignificantChange(targetDistance, lastGuidanceWaypointDistance)) {
                                       announcement.value = announcement.key;
                                       lastGuidanceWaypointDistance = targetDistance;
                                   }
                               }
                           } else {
                               announcement.key = statusMessage;
                           }
                           filterRepeat(10, announcement);
                           break;
                       }
                       // With route guidance off only the destination name is set as the key, with
                       // no spoken value.
                       if (routeDestination != null) {
                           announcement.key = application.getString(org.cyvaro.avigenie.R.string.destination_is)
                                   + " " + routeDestination.getTag();
                       }
                       break;
                   case 11: // nearby place
                       announcement = new KeyValue();
                       if (ref.routeInfo!=null) {
                           StringBuilder builder2 = new StringBuilder(64);
                           boolean bIsRailway = ((ref.routeInfo.getNote()!=null)&&(ref.routeInfo.getNote().contains("transit_station")));
                           builder2.append(application.getString(org.cyvaro.avigenie.R.string.near)).append(' ');
                           builder2.append(ref.routeInfo.getName());
                           // The street is added only when enabled, for non-transit places with a
                           // category and a known street ("Unknown" marks a failed lookup).
                           if (addAddress&&(!bIsRailway)&&(ref.routeInfo.getCategory()!=-1)
                                   &&(ref.label.length()>0)&&(!ref.label.equals("Unknown"))) {
                               // on the current street: name the cross street, otherwise name the street
                               if (ref.label.equals(ref.addressParts[5])) {
                                   if (ref.note.length()>0) {
                                       builder2.append(' ').append(application.getString(org.cyvaro.avigenie.R.string.at)).append(' ').append(ref.note);
                                   }
                               } else {
                                   builder2.append(' ').append(application.getString(org.cyvaro.avigenie.R.string.on)).append(' ').append(
                                           FileUtils.joinText(FileUtils.separator(), FileUtils.cleanText(ref.label)));
                               }
                           }
                           announcement.key = builder2.toString();
                           if (newNearby) announcement.value = announcement.key;
                       }
                       filterRepeat(11, announcement);
                       break;
                   case 12: // distance and direction to the nearby place
                       announcement = new KeyValue();
                       if (ref.routeInfo!=null) {
                           StringBuilder builder3 = new StringBuilder(80);
                           float distance = ref.routeInfo.getDistance();
                           float currentBearingNormalized = GeoUtils.normalizeBearing(ref.currentLocation.getBearing());
                           float targetBearing = GeoUtils.normalizeBearing(ref.currentLocation.bearingTo(ref.routeInfo.toLocation()));
                           // The bearing to the place relative to the heading selects the clock
                           // hour; hour 0 is ahead and 6 is behind.
                           float clockBearingNormalized = GeoUtils.normalizeBearing(targetBearing - currentBearingNormalized);
                           boolean sameStreet = !fakeCompassProvider && ref.currentLocation.hasBearing()&&ref.label.equals(ref.addressParts[5]);
                           builder3.append(GeoUtils.formatDistance(distance)).append(' ');
                           if (ref.currentLocation.hasBearing()) {

                               if (!clockDirections) {

                                   builder3.append(sameStreet ? GeoUtils.relativeDirection(ref.currentLocation, ref.routeInfo.toLocation()) : GeoUtils.compassPoint(targetBearing));

                               } else {

                                   // identify the nearest clock hour and tell that
                                   int relativeHour = GeoUtils.bearingToClockHour(clockBearingNormalized);
                                   if (relativeHour==0) {
                                       builder3.append(application.getString(org.cyvaro.avigenie.R.string.ahead));
                                   } else if (relativeHour==6) {
                                       builder3.append(application.getString(org.cyvaro.avigenie.R.string.behind));
                                   } else {
                                       builder3.append(application.getString(org.cyvaro.avigenie.R.string.at));
                                       builder3.append(GeoUtils.clockPosition(relativeHour));
                                   }

                               }

                           } else {
                               builder3.append(GeoUtils.compassPoint(targetBearing));
                           }
                           announcement.key = builder3.toString();
                           // Distance to the nearby place is spoken after more than 5 s and a
                           // significant change; non-GPS fixes skip the time check.
                           if ((!ref.validFix) || ref.currentLocation.getTime()-lastToggleRoute > guidanceThrottleMs) {
                               boolean significantChange = GeoUtils.isSignificantChange(distance, lastRouteDist);
                               if (significantChange) {
                                   if (!newNearby) {
                                       // label the distance with the place we're approaching
                                       String name = ref.routeInfo.getName();
                                       int slashPos = name.indexOf('/');
                                       // Merged names like "A / B" are cut to the first name; a
                                       // slash at position 0 or 1 keeps the full name.
                                       if (slashPos>1)
                                           name = name.substring(0, slashPos);
                                       builder3.insert(0, name+" ");
                                   }
                                   announcement.value = builder3.toString();
                                   lastRouteDist = distance;
                                   lastToggleRoute = ref.currentLocation.getTime();
                               }
                           }
                       }
                       filterRepeat(12, announcement);
                       break;
                   case 13: // destination
                       announcement = new KeyValue();
                       if (destinationTarget!=null) {
                           float meters = ref.currentLocation.distanceTo(destinationTarget);
                           announcement.key = String.format("%s %s %s", destinationTarget.getTag(),
                                   GeoUtils.formatDistance(meters), GeoUtils.compassPoint(ref.currentLocation.bearingTo(destinationTarget)));
                           // The destination is spoken at most every 5 s for GPS fixes and only
                           // after a significant distance change.
                           if (((!ref.validFix)||ref.currentLocation.getTime()-lastToggleDestination >= guidanceThrottleMs)
                                   && GeoUtils.isSignificantChange(meters, lastDestinationDist)) {
                               announcement.value = announcement.key;
                               lastDestinationDist = meters;
                               lastToggleDestination = ref.currentLocation.getTime();
                           }
                       }
                       filterRepeat(13, announcement);
                       break;
                   case 14: // speed
                       announcement = buildSpeedAnnouncement(ref);
                       break;
                   case 15: // latitude
                       announcement = new KeyValue();
                       announcement.key = formatCoordinate(ref, /*subtitle*/ true, /*isLat*/ true);
                       announcement.value = formatCoordinate(ref, /*subtitle*/ false, /*isLat*/ true);
                       filterRepeat(15, announcement);
                       break;
                   case 16: // longitude
                       announcement = new KeyValue();
                       announcement.key = formatCoordinate(ref, /*subtitle*/ true, /*isLat*/ false);
                       announcement.value = formatCoordinate(ref, /*subtitle*/ false, /*isLat*/ false);
                       filterRepeat(16, announcement);
                       break;
                   case 17: // altitude
                       announcement = new KeyValue();
                       if (ref.currentLocation.hasAltitude()) {
                           // Meters times 3.280839895 give feet, e.g. 100 m is reported as 328
                           // feet.
                           announcement.key = String.format("%.0f %s", ref.currentLocation.getAltitude() * 3.280839895, // meters to feet
                                   application.getString(org.cyvaro.avigenie.R.string.feet_above_sea_level));
                           if (ref.currentLocation.getTime()-lastToggleAlt>=altitudeThrottleMs) {
                               announcement.value = announcement.key;
                               if (!announcement.value.equals(displayCache.get(17)))
                                   lastToggleAlt = ref.currentLocation.getTime();
                           }
                       }
                       filterRepeat(17, announcement);
                       break;
                   case 18: // accuracy
                       announcement = new KeyValue();
                       if (ref.currentLocation.hasAccuracy()) {
                           announcement.key = String.format("%s %s", GeoUtils.formatDistance(ref.currentLocation.getAccuracy()),
                                   application.getString(org.cyvaro.avigenie.R.string.accuracy));
                           // Accuracy uses a strict greater-than, unlike the other 20 s throttles.
                           if (ref.currentLocation.getTime()-lastToggleAcc > accuracyThrottleMs) {
                               announcement.value = announcement.key;
                               if (!announcement.value.equals(displayCache.get(18)))
                                   lastToggleAcc = ref.currentLocation.getTime();
                           }
                       }
                       filterRepeat(18, announcement);
                       break;
                   case 19: // satellites
                       announcement = new KeyValue();
                       Bundle extras = ref.currentLocation.getExtras();
                       boolean hasSatellites = (extras!=null)&&(extras.containsKey("satellites"));
                       if (hasSatellites) {
                           int satellites = extras.getInt("satellites");
                           announcement.key = String.format("%d %s", satellites, satellites==1 ?
                                   application.getString(org.cyvaro.avigenie.R.string.satellite) :
                                   application.getString(org.cyvaro.avigenie.R.string.satellites));
                           if (ref.currentLocation.getTime()-lastToggleSat>=satelliteThrottleMs) {
                               announcement.value = announcement.key;
                               if (!announcement.value.equals(displayCache.get(19)))
                                   lastToggleSat = ref.currentLocation.getTime();
                           }
                       }
                       filterRepeat(19, announcement);
                       break;
                   default:
                       break;

               }
               announcements.put(announceType, announcement);

           }

        }

        // callback
        listener.onResult(announcements, ref.currentLocation.getTime());
    }

    /**
     * Clears the cached values and throttling state of the given notification types so
     * that they are announced again.
     */
    public final void refreshNotifications(final HashSet types) {

        // Each type's cache is emptied so its next value is spoken even if it is unchanged.
        for (Integer type: (HashSet<Integer>)types) {
            int typeIndex = type;
            displayCache.put(typeIndex, "");
            // reset certain variables
            switch (typeIndex) {
                case 6:
                    lastBearing = -1.0f;
                    lastHeadingTextRaw = "";
                    break;
                case 7:
                    lastToggleCity = 0;
                    break;
                case 8:
                    lastToggleAddress = 0;
                    break;
                case 9:
                    lastNearbyPlacesKey = "";
                    lastApproachItem = "";
                    lastApproachDistance = 0.0f;
                    break;
                case 10:
                    lastGuidanceWaypointDistance = 0.0f;
                    break;
                case 11:
                    newNearby = true;
                    break;
                case 12:
                    lastRouteDist = 0.0f;
                    lastToggleRoute = 0;
                    break;
                case 13:
                    lastDestinationDist = 0.0f;
                    lastToggleDestination = 0;
                    break;
                case 14:
                    lastToggleSpeed = 0;
                    break;
                case 15:
                    lastFormattedLatitude = null;
                    lastToggleLat = 0;
                    break;
                case 16:
                    lastFormattedLongitude = null;
                    lastToggleLon = 0;
                    break;
                case 17:
                    lastToggleAlt = 0;
                    break;
                case 18:
                    lastToggleAcc = 0;
                    break;
                case 19:
                    lastToggleSat = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the fake compass provider mode used in place of real GPS fixes.
     *
     * @param b {@code true} to enable compass-only mode
     */
    public final void setFakeCompass(boolean b) {
        fakeCompassProvider = b;
    }

    static void clearRouteTarget(LocationFix fix) {
        fix.routeInfo = null;
        fix.label = "";
        fix.note = "";
    }

    public final SuperLoc getTargetLocation() {
        return destinationTarget;
    }

    public final SuperLoc getDestination() {
        return headingGuidanceActive ? routeDestination : null;
    }

    /**
     * Merges consecutive places at the same location into one entry whose name lists them.
     * @param list places sorted by distance
     */
    private static void mergeDuplicateWaypoints(ArrayList list) {
        if (list.size() > 1) {
            // Places at the same spot are merged into the first one, listing at most five names;
            // entries with category -1 are never merged into.
            for (int index = 0; index<list.size()-1; index++) {
                Poi item0 = (Poi)list.get(index);
                if (item0.getCategory()==-1)
                    continue;
                StringBuilder sb = new StringBuilder(200);
                int dups = 0;
                sb.append(item0.getName()); // preserve original name
                // compare ahead
                for (int j = index+1; j<list.size(); ){
                    Poi item1 = (Poi)list.get(j);
                    if (!GeoUtils.isSameItem(item0, item1)) // same location?
                        break;
                    dups++;
                    if (dups<=4)
                        sb.append(" / ").append(item1.getName());
                    // delete node
                    list.remove(j);
                }

                // name changed
                if (dups > 0) {
                    // don't alter source
                    Poi modified = new Poi(item0);
                    modified.clearUrl();
                    modified.setName(sb.toString());
                    list.set(index, modified);
                }

            }
        }
    }

    /**
     * @return the current nearby place as a location, or {@code null}
     */
    public final SuperLoc getGuidanceTarget() {
        SuperLoc result = null;
        if (trackedLocation!=null) {
            Poi nearby = trackedLocation.routeInfo;
            if (nearby!=null) {
                result = new SuperLoc(nearby.toLocation());
                result.setTag(nearby.getName());
            }
        }
        return result;
    }

    /**
     * Finds the nearby place whose bearing is closest to the given course.
     *
     * @param course the course in degrees
     * @return the best matching place, or {@code null} if there are no nearby places
     */
    public final Poi findNearestWaypoint(float course) {
        Poi bestMatch = null;
        if (trackedLocation!=null) {
            if (nearbyLocations!=null) {
                if (nearbyLocations.size()>0) {
                    course = GeoUtils.normalizeBearing(course);
                    // Angle differences are at most 180, so starting at 180 picks the best place
                    // whenever any difference is smaller.
                    float diff = 180.0f;
                    GeoUtils.updateDistances(trackedLocation.currentLocation, nearbyLocations); // update distances
                    for (int index = 0; index<nearbyLocations.size(); index++) {
                        Poi p = (Poi)nearbyLocations.get(index);
                        float offset = GeoUtils.angleDifference(p.getBearing(), course);
                        if (offset<diff) {
                            bestMatch = p;
                            diff = offset;
                        }
                    }
                }
            }
        }
        return bestMatch;
    }

    @Override
    public final void showTarget(Waypoint wayPoint) {

        // Guidance targets are posted to the handler so they are handled on its thread.
        Message msg = handler.obtainMessage(typeThree, wayPoint);
        handler.sendMessage(msg);
    }

    @Override
    public final void showMessage(String msg) {

        LinkedHashMap keyvalues = new LinkedHashMap();
        KeyValue kv = new KeyValue();
        kv.key = msg;
        kv.value = msg;
        // A status message replaces the waypoint, so the distance tracker and target are reset.
        lastGuidanceWaypointDistance = 0.0f;
        filterRepeat(10, kv);
        keyvalues.put(10, kv);

        listener.onResult(keyvalues, 0L);
        statusMessage = msg;
        guidanceTargetLocation = null;

    }

    @Override
    public final void showAlert(String msg) {

        setGuidanceTarget(null);
        // Vibrates three times for 500 ms with 500 ms gaps, starting at once.
        long[] pattern = {0, 500L, 500L, 500L, 500L, 500L};
        FileUtils.vibrate(pattern);
        FileUtils.playSound(application, org.cyvaro.avigenie.R.raw.dest_arrive, true);
        showMessage(msg);
    }

    /** Sets the guidance target and publishes the route guidance announcement. */
    static void deliverGuidanceTarget(LocationTracker tracker, Waypoint target) {
        tracker.setGuidanceTarget(target);
        HashSet types = new HashSet();
        types.add(10);
        if (tracker.trackedLocation != null)
            tracker.publishAnnouncements(tracker.trackedLocation, types);
    }

    /**
     * Sets the enabled notification types; route guidance is switched on or off with type 10.
     */
    public final void setEnabledNotifications(HashSet types) {
        activeNotificationTypes = types;

        if (types.contains(10)) {
            if (!headingGuidanceActive) {
                headingGuidanceActive = true;
                // Type 10 is removed from the location-driven sets while guidance is on, so it is
                // published only by guidance callbacks.
                activeNotifications.remove(10);
                activeNotificationsOffline.remove(10);
                if (routeDestination!=null)
                    requestRoute(routeDestination);
            }
        } else {
            if (headingGuidanceActive) {
                headingGuidanceActive = false;
                activeNotifications.add(10);
                activeNotificationsOffline.add(10);
                setGuidanceTarget(null);
            }
        }
    }

    private void requestRoute(SuperLoc destination) {

        if (trackedLocation!=null) {
            if (headingGuidance==null) {
                headingGuidance = new RouteController(application, this);
            }
            int optimizationIndex = Integer.valueOf(application.getStringPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_optimization_index)));
            boolean useHeading = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_heading_guidance));
            boolean pedestrian = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_pedestrian_mode));
            boolean toll = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_toll_roads));
            boolean ferry = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_ferries));
            boolean motorway = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_highways));
            boolean unpaved = application.getBooleanPref(application.getString(org.cyvaro.avigenie.R.string.settings_key_route_unpaved));
            // request route async (result will be sent back through RouteListener)
            headingGuidance.requestRoute(trackedLocation, destination, useHeading, optimizationIndex, pedestrian, toll,  ferry, motorway, unpaved);
        }
    }

    public final void setFakeGeobeam(boolean fakeGeobeamProvider, boolean fakeGeobeamActive) {
        this.fakeGeobeamProvider = fakeGeobeamProvider;
        this.fakeGeobeamActive = fakeGeobeamActive;
    }

    /**
     * Returns the current location, or null if none has been received.
     */
    public final Location getLocation() {
        return (trackedLocation!=null)
                ? trackedLocation.currentLocation : null;
    }

    private void initDisplayCache() {
        for (int index = 0; index < 20; index++)
            displayCache.put(index, "");
    }

    private void initNotificationTypes() {
        // notification types
        HashSet fillNotifications = new HashSet();
        for (int nIndex = 0;nIndex < 20;nIndex++) {
            fillNotifications.add(nIndex);
        }
        // address types refreshed by the online reverse geocoder
        notificationsOnlineOnly.add(1);
        notificationsOnlineOnly.add(2);
        notificationsOnlineOnly.add(3);
        notificationsOnlineOnly.add(4);
        notificationsOnlineOnly.add(5);
        notificationsOnlineOnly.add(8);
        notificationsOnlineOnly.add(7);
        // nearby place types
        notificationsOfflineOnly.add(11);
        notificationsOfflineOnly.add(12);
        // copy to all reports list
        activeNotifications.addAll(fillNotifications);
        // pending-search list excludes the nearby place types
        activeNotificationsOffline.addAll(activeNotifications);
        // The pending-search set is the full set minus the nearby types 11 and 12.
        activeNotificationsOffline.removeAll(notificationsOfflineOnly);
        // compass types
        notificationsFakeCompass.add(0);
        notificationsFakeCompass.add(8);
        notificationsFakeCompass.add(6);
    }

    /**
     * With online reverse geocoding the address types are published when its results arrive,
     * otherwise with every location update.
     * @param enabled whether online reverse geocoding is in use
     */
    private void setNetworkEnabled(boolean enabled) {
        if (enabled) {
            // With online geocoding the address types are published only when its results arrive.
            activeNotifications.removeAll(notificationsOnlineOnly);
            activeNotificationsOffline.removeAll(notificationsOnlineOnly);
        } else {
            activeNotifications.addAll(notificationsOnlineOnly);
            activeNotificationsOffline.addAll(notificationsOnlineOnly);
        }
    }

    /**
     * Applies a geocode result (or lack of one) to the target fix, filling
     * {@code addressParts} and {@code previousLocation}, and setting {@code isSnapped} when the
     * geocoded position is at least the minimum move away from the current location.
     */
    private void applyGeocodeResult(LocationFix target, GeocodeResult result) {
        String oldStreet=null;
        if (target.addressParts!=null)
            oldStreet = target.addressParts[5]; // cache old road name
        // A partial result replaces the current location with the geocoded position, so it is
        // never marked snapped.
        target.intersectionLock = (result.isComplete);

        if (result.address!=null) {
            target.addressParts = GeoUtils.parseGeocodeResult(result.address);
            target.previousLocation = new Location(target.currentLocation);
            target.previousLocation.setLongitude(result.coordinates[0]);
            target.previousLocation.setLatitude(result.coordinates[1]);

            if (target.lastLocation!=null)
                target.previousLocation.setBearing(target.lastLocation.bearingTo(target.previousLocation));
            target.hasAddress = true;

            boolean locMoved = false;
            if (result.isPartial) {
                // use the geocoded position as the current location
                target.currentLocation = target.previousLocation;
            } else {
                float meters = target.currentLocation.distanceTo(target.previousLocation);
                // The result counts as snapped when the geocoded position is at least 75 ft (22.86
                // m) from the fix.
                locMoved = meters >= minimumMoveM;
            }

            target.isSnapped = (locMoved);

            if ((oldStreet!=null)&&!oldStreet.equals(target.addressParts[5])) {
                // street changed: allow the city to be reported again
                lastToggleCity = 0;
            }

        } else {
            // failed
            target.addressParts = new String[] {"","","","","","","",""};
            // "Unknown" is the street of a failed lookup; the nearby announcement checks for it.
            target.addressParts[5] = "Unknown";
            target.previousLocation = null;
            target.hasAddress = false;
            target.isSnapped = false;
        }
    }

    public final void setHeadingMode(int mode) {
        headingMode = mode;
    }

    public final int getHeadingMode() {
        return headingMode;
    }

    public final void setOffRoadIndicated(boolean offRoadIndicated) {
        this.offRoadIndicated = offRoadIndicated;
    }

    public final boolean isOffRoadIndicated() {
        return offRoadIndicated;
    }

    public final void setClockDirections(boolean clockDirections) {
        this.clockDirections = clockDirections;
    }

    public final boolean isClockDirections() {
        return clockDirections;
    }

}
