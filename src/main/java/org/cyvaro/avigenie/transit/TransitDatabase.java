/*
 * Reads transit schedules from downloaded SQLite files whose tables follow GTFS. A
 * nearby-metroplex lookup reads a shared index file; loadMetroplex then opens the chosen
 * metroplex's file into a static handle, judges its service status and picks the service day kept
 * in the static today. The schedule queries that follow read that handle and day, so loadMetroplex
 * must succeed first or most of them return null. Each file open also starts an UpdateChecker
 * thread, which may queue a newer copy for later opens.
 */
package org.cyvaro.avigenie.transit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.cyvaro.avigenie.AVIGenieApplication;

public final class TransitDatabase {
    /**
     * Where the transit database is stored locally
     */
    String                      directory;
    /**
     * The name of the transit database file
     */
    private String              databaseFileName;
    /**
     * The base URL from which to download updated transit datbase files
     */
    private String              baseUrl;
    /**
     * The actual transit database
     */
    private static SQLiteDatabase database;
    /**
     * The status of the transit service
     */
    private static ServiceStatus status;
    /**
     * The date and time used for schedule queries
     */
    private static Time            today;
    /**
     * The context used to start the download service
     */
    Context                   context;
    /**
     * Creates a transit database whose files are stored under the application's transit path
     */
    public TransitDatabase(Context context) {
        super();
        this.context = context;
        // The context must be an Activity whose application is an AVIGenieApplication; any other
        // context fails these casts with ClassCastException.
        AVIGenieApplication app = (AVIGenieApplication) ((Activity) context).getApplication();
        // The trailing slash stays in the string handed to the download service; File(directory,
        // name) joins correctly either way.
        directory = app.getTransitPath() + "/";

        // The shared index listing metroplexes; each metroplex's schedules live in a separate file
        // named by its filename column plus ".db".
        databaseFileName = "transit.db";
        // The index and every metroplex file are fetched relative to this base, with the file name
        // appended.
        baseUrl = "http://maps.transit.example/Transit/1.1/";
    }
    /**
     * Returns metroplexes within a scaled distance of 30 of location, nearest first, one per file
     * name, or null when the index file is not on disk yet. The index is opened read-only and
     * closed here, so it never becomes the static handle.
     */
    public ArrayList findNearbyMetroplexes(Location location) {
        ArrayList metroplexes = null;
        // The background check does not delay this call, which reads whatever file is on disk now;
        // a download it triggers only helps later calls.
        checkForUpdates(baseUrl, databaseFileName);
        File databaseFile = new File(directory, databaseFileName);
        if (databaseFile.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            double lat = location.getLatitude(), lon = location.getLongitude();
            // degrees to radians
            double cosLat = Math.pow(Math.cos(lat * 0.017453277777777776), 2);
            // distsq is the squared degree distance, with longitude weighted by cos² of the
            // latitude, times 4761; rows pass when it is below 30² = 900. Worked: a metroplex 0.2°
            // due north gives 0.04 × 4761 ≈ 190, kept; at latitude 60° cos² is 0.25, so one degree
            // of longitude weighs a quarter of one of latitude. Filtering on the alias in WHERE
            // relies on SQLite resolving result-column aliases there.
            String where = "(ABS(lat - " + lat + ")*ABS(lat - " + lat + ")+ABS(lon - " + lon + ")*ABS(lon - " + lon + ")*" + cosLat + ")*4761 AS distsq FROM metroplexes WHERE distsq < " + Math.pow(30, 2);
            // Metroplexes sharing one schedule file collapse to a single row, with SQLite choosing
            // which metroplex_id survives.
            final String groupBy = "GROUP BY filename";
            final String orderBy = "ORDER BY distsq";
            final String QUERY_RAW = "SELECT metroplex_id, filename, " + where + " " + groupBy + " " + orderBy + ";";
            Log.d("Transit", QUERY_RAW);
            Cursor c;
            c = db.rawQuery(QUERY_RAW, null);
            metroplexes = new ArrayList();
            // Positions before the first row so that moveToNext in the loop visits every row from
            // the start.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Metroplex m = new Metroplex(this);
                m.metroplexId = c.getLong(0);
                m.fileName = c.getString(1);
                metroplexes.add(m);
            }
            c.close();
            db.close();
        }
        // Null means the index file is missing; an empty list means no metroplex was within range.
        return metroplexes;
    }

    /**
     * Opens m's schedule file as the shared static handle and classifies service: EXPIRED when no
     * calendar row ends after yesterday at this hour, PREMATURE when none has started, otherwise
     * OK. For OK the service day is the current time; otherwise it is a day of today's weekday
     * near the middle of the latest period, so schedule queries still find trips. A missing file
     * or any exception yields UNAVAILABLE.
     */
    public ServiceStatus loadMetroplex(Metroplex m) {
        // This local shadows the static field, which is written explicitly through
        // TransitDatabase.status before each return.
        ServiceStatus status;
        Time now = new Time();
        now.setToNow();
        try {
            final String filename = m.fileName + ".db";
            // The update check runs alongside this open; a newer file it fetches is used only on a
            // later load.
            checkForUpdates(baseUrl, filename);
            File databaseFile = new File(directory, filename);
            if (databaseFile.exists()) {
                // From here on every schedule query, static or instance, reads this handle.
                database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Cursor c;
                // Check EXPIRED
                final String EXPIRED_QUERY_RAW = "SELECT * FROM calendar WHERE JULIANDAY(end_date) > (JULIANDAY('now', 'localtime') - 1.0)";
                Log.v("Transit", EXPIRED_QUERY_RAW);
                c = database.rawQuery(EXPIRED_QUERY_RAW, null);
                // No calendar row ending after that bound means every service period has ended.
                if (c.getCount() <= 0) {
                    c.close();
                    status = ServiceStatus.EXPIRED;
                } else {
                    c.close();
                    // Check PREMATURE
                    final String PREMATURE_QUERY_RAW = "SELECT * FROM calendar WHERE JULIANDAY(start_date) < JULIANDAY('now')";
                    Log.v("Transit", PREMATURE_QUERY_RAW);
                    c = database.rawQuery(PREMATURE_QUERY_RAW, null);
                    if (c.getCount() <= 0) {
                        c.close();
                        status = ServiceStatus.PREMATURE;
                    } else {
                        c.close();
                        status = ServiceStatus.OK;
                    }
                }

                // Only OK keeps the real current time; EXPIRED and PREMATURE both go on to choose
                // a day inside the calendar.
                if (status == ServiceStatus.OK) {
                    today = now;
                    TransitDatabase.status = status;
                    return status;
                } else {
                    Time serviceDay = new Time();

                    // Averages the Julian days of the latest end and the latest start; worked: a
                    // latest start at day 2460000 and end at 2460100 give 2460050, fifty days into
                    // the period.
                    final String QUERY_RAW = "SELECT (MAX(JULIANDAY(end_date)) + MAX(JULIANDAY(start_date))) / 2 FROM calendar;";
                    Log.v("Transit", QUERY_RAW);
                    c = database.rawQuery(QUERY_RAW, null);
                    if (c.getCount() != 1) {
                        c.close();
                        status = ServiceStatus.UNAVAILABLE;
                    } else {
                        c.moveToFirst();
                        // getInt drops the fraction of the averaged Julian day, and setJulianDay
                        // leaves the time at the start of that day.
                        serviceDay.setJulianDay(c.getInt(0));
                        c.close();
                        // Copies now's time of day onto that date so later queries compare against
                        // the user's clock time.
                        serviceDay.set(now.second, now.minute, now.hour, serviceDay.monthDay, serviceDay.month, serviceDay.year);
                        // Steps forward a day at a time, at most six steps, until the weekday
                        // matches the real one, so the weekday-column filters pick the kind of day
                        // the user is in.
                        while (serviceDay.weekDay != now.weekDay) {
                            serviceDay.set(serviceDay.second, serviceDay.minute, serviceDay.hour, serviceDay.monthDay + 1, serviceDay.month, serviceDay.year);
                            // normalize carries monthDay past the month's end into the next month
                            // and recomputes weekDay, which the loop condition reads.
                            serviceDay.normalize(/*ignoreDst=*/false);
                        }
                        today = serviceDay;
                        TransitDatabase.status = status;
                        return status;
                    }
                }

            } else {
                // A missing schedule file leaves the static handle and service day from any
                // earlier load in place.
                status = ServiceStatus.UNAVAILABLE;
            }
        }
        catch (Exception e) {
            // Any failure during open or the calendar queries reports UNAVAILABLE rather than
            // propagating.
            Log.d("NearbyExplorer", "setMetroplex()");
            e.printStackTrace();
            status = ServiceStatus.UNAVAILABLE;
        }
        // Reached only on UNAVAILABLE paths; the static status is still updated so getStatus
        // reflects the last load attempt.
        TransitDatabase.status = status;
        return status;
    }
    public static ServiceStatus getStatus()
    {
        // Null until loadMetroplex has run; afterwards the last status it reported, shared by
        // every instance.
        return status;
    }
    /**
     * Returns the name of the transit agency
     *
     * @return  the name of the transit agency
     */
    public static String getAgencyName()
    {
        String agencyName = null;
        // Returns null until loadMetroplex has opened a schedule file.
        if (database != null && database.isOpen()) {
            // Only the first agency row is read, so a file listing several agencies reports just
            // one.
            final String QUERY_RAW = "SELECT agency_name FROM agency LIMIT 1";
            Log.v("Transit", QUERY_RAW);
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            c.moveToFirst();
            agencyName = c.getString(0);
            c.close();
        }
        return agencyName;
    }
    /**
     * Checks for updates to the transit database in a separate thread
     */
    private void checkForUpdates(final String baseUrl, final String filename) {
        new UpdateChecker(this, filename, baseUrl).start();
    }
    /**
     * Returns the first day service is available
     *
     * @return  the first day service is available
     */
    public static String getStartDate() {
        String startDate = null;
        if (database != null && database.isOpen()) {
            // Ordering by negated Julian day puts the latest start date first, so this returns the
            // most recent period's start rather than the earliest.
            final String QUERY_RAW = "SELECT start_date FROM calendar ORDER BY -JULIANDAY(start_date);";
            Log.v("Transit", QUERY_RAW);
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            // An empty calendar leaves the result null.
            if (c.getCount() != 0) {
                c.moveToFirst();
                startDate = c.getString(0);
            }
            c.close();
        }
        return startDate;
    }
    /**
     * Returns the last day service is available
     *
     * @return  the last day service is available
     */
    public static String getEndDate() {
        String endDate = null;
        if (database != null && database.isOpen()) {
            // Ascending order puts the earliest end date first, so with several periods this
            // returns the soonest end rather than the last.
            final String QUERY_RAW = "SELECT end_date FROM calendar ORDER BY JULIANDAY(end_date);";
            Log.v("Transit", QUERY_RAW);
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                endDate = c.getString(0);
            }
            c.close();
        }
        return endDate;
    }
    /**
     * Returns the transit stops closest to the provided location.
     */
    public static ArrayList findNearbyStops(final Location location, final int radius) {
        ArrayList stops = null;
        if (database != null && database.isOpen()) {
            double latitude = location.getLatitude(), longitude = location.getLongitude();
            // Keeps stops whose latitude difference times 111120, and whose longitude difference
            // times cos(latitude) times 111120, are both below radius, then sorts by squared
            // degree distance with cos² weighting on longitude. Worked: radius 500 allows about
            // 0.0045° of latitude; at latitude 60° cos is 0.5, so about 0.009° of longitude.
            final String QUERY_RAW = "SELECT stops.stop_id, stop_name, stop_lat, stop_lon, stop_direction FROM stops WHERE (ABS(stop_lat - " + latitude + ")*111120) < " + radius + " AND (ABS(stop_lon - " + longitude + ")*" + Math.cos(Math.toRadians(latitude)) + "*111120) < " + radius + " ORDER BY (stop_lat - " + latitude + ") * (stop_lat - " + latitude + ") + (stop_lon - " + longitude + ") * (stop_lon - " + longitude + ") * " + Math.pow(Math.cos(Math.toRadians(latitude)), 2);
            Log.v("Transit", QUERY_RAW);
            Cursor c;
            c = database.rawQuery(QUERY_RAW, null);
            stops = new ArrayList();
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                // The Location built here has an empty provider name and carries only the stored
                // coordinates.
                TransitStop stop = new TransitStop();
                stop.stopId = c.getLong(0);
                stop.stopName = c.getString(1);
                Location loc = new Location("");
                loc.setLatitude(c.getDouble(2));
                loc.setLongitude(c.getDouble(3));
                stop.location = loc;
                stop.direction = c.getFloat(4);
                stops.add(stop);
            }
            c.close();
        }
        return stops;
    }

    /** The calendar's column for the day of t: its English weekday name in lower case, whatever the locale. */
    private static String weekdayColumn(final Time t) {
        // Time.weekDay counts Sunday as 0 while DateFormatSymbols weekdays start at index 1 with
        // an empty slot 0, hence the +1; weekDay 1 gives "monday".
        return DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays()[t.weekDay + 1].toLowerCase(Locale.ENGLISH);
    }
    /**
     * Returns the next transit departure time at the specified transit stop
     *
     * @param stopId    the ID of the transit stop
     * @return          the next transit departure time at the specified stop
     */
    public static Time getNextDepartureTime(final long stopId) {
        Time time = null;
        if (database != null && database.isOpen()) {
            // The date comes from the service day chosen by loadMetroplex, which may differ from
            // the real date.
            final String date = today.format("%Y-%m-%d");
            // Picks the earliest departure after today's HH:MM on a trip whose service runs on
            // that weekday and whose period contains the date, with end_date exclusive.
            // departure_time is compared as text, which matches clock order for zero-padded times.
            // Unlike findNextDeparture, hours before 04:00 are not moved onto the previous service
            // day.
            final String QUERY_RAW = "SELECT departure_time FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id LEFT JOIN calendar ON trips.service_id = calendar.service_id WHERE stop_id = " + stopId + " AND " + weekdayColumn(today) + " = 1 AND JULIANDAY(start_date) <= JULIANDAY('" + date + "')  AND JULIANDAY(end_date) > JULIANDAY('" + date + "')  AND departure_time > '" + today.format("%H:%M") + "' ORDER BY departure_time LIMIT 1";
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                time = new Time();
                // The stored clock time is placed on a fixed epoch date, so only the hour, minute
                // and second fields mean anything to callers.
                time.parse3339("1970-01-01T" + c.getString(0));
                c.close();
            } else {
                c.close();
            }
        }
        return time;
    }
    /**
     * Returns the next trip and departure time of the specified route and headsign at the
     * specified stop.
     *
     * @param routeId   the ID of the transit route
     * @param stopId    the ID of the transit stop
     * @param headsign  the headsign of the transit route
     */
    public final Departure findNextDeparture(final long routeId, final long stopId, final String headsign) {
        Departure d = null;
        if (database != null && database.isOpen()) {
            // A Departure is returned whenever a schedule is open, even with no match; callers
            // tell the cases apart by the sentinel year.
            d = new Departure(this);
            Time now = new Time(Time.getCurrentTimezone());
            String dateStr, dayStr;
            // Before 04:00 the lookup treats the time as the late end of the previous service day,
            // whose after-midnight trips GTFS writes with hours of 24 and above. Worked: 01:30 on
            // a Tuesday queries Monday's weekday column and date with the time 25:30.
            if (today.hour < 4) {
                now.set(today);
                now.set(now.second, now.minute, now.hour, now.monthDay - 1, now.month, now.year);
                now.normalize(/*ignoreDst=*/false); // fix month, year
                dateStr = now.format("%Y-%m-%d");
                dayStr = weekdayColumn(now);
                // Left unnormalized so the hour stays above 23 for the text comparison against
                // stored times.
                now.set(now.second, now.minute, now.hour + 24, now.monthDay, now.month, now.year);
            } else {
                now.set(today);
                dayStr = weekdayColumn(now);
                dateStr = today.format("%Y-%m-%d");
            }
            // Only the headsign is bound as a parameter; route, stop, weekday column, dates and
            // time are spliced into the text. Every matching departure is ordered, but only the
            // first row is read.
            final String QUERY_RAW = "SELECT trips.trip_id, departure_time FROM trips LEFT JOIN stop_times ON trips.trip_id = stop_times.trip_id LEFT JOIN calendar ON trips.service_id = calendar.service_id WHERE route_id = " + routeId + " AND stop_id = " + stopId + " AND trip_headsign = ? AND " + dayStr + " = 1 AND JULIANDAY(start_date) <= JULIANDAY('" + dateStr + "')  AND JULIANDAY(end_date) > JULIANDAY('" + dateStr + "')  AND departure_time > '" + now.format("%H:%M") + "' ORDER BY departure_time";
            Log.v("Transit", QUERY_RAW);
            // String.valueOf turns a null headsign into the text "null", which matches only a
            // headsign spelled that way.
            final Cursor c = database.rawQuery(QUERY_RAW, new String[] { String.valueOf(headsign) });
            d.departureTime = new Time(Time.getCurrentTimezone());
            if (!c.moveToFirst()) {
                /*
                 * No departure found: mark the time with the sentinel year 3000
                 */
                c.close();
                // TransitRouteTimeAdapter checks this year to hide the time; tripId keeps its
                // default of 0.
                d.departureTime.set(0, 0, 0, 0, 0, 3000);
            } else {
                // The first row is the earliest matching departure.
                d.tripId = c.getLong(0);
                d.departureTime.setToNow();
                // Puts the stored time onto the service date queried. Normalizing rolls hours of 24
                // or more into the next day.
                d.departureTime.parse3339(dateStr + "T" + c.getString(1));
                d.departureTime.normalize(/*ignoreIsDst=*/false);
                c.close();
            }
        }
        return d;
    }

    /**
     * Lists one entry per headsign served at stopId on the service day today, or null when no
     * schedule is open.
     */
    public final ArrayList getRoutesAtStop(final long stopId) {
        ArrayList routes = null;
        if (database != null && database.isOpen()) {
            final String date = today.format("%Y-%m-%d");
            // GROUP BY trip_headsign without aggregates lets SQLite pick one row per headsign, so
            // routeId, tripId and stopSequence come from a single unspecified trip, and two routes
            // sharing a headsign collapse to one entry.
            final String QUERY_RAW = "SELECT trip_headsign, route_short_name, route_long_name, trips.route_id, stop_times.trip_id, stop_sequence FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id LEFT JOIN routes ON trips.route_id = routes.route_id LEFT JOIN calendar ON trips.service_id = calendar.service_id WHERE stop_id = " + stopId + " AND " + weekdayColumn(today) + " = 1 AND JULIANDAY(start_date) <= JULIANDAY('" + date + "') AND JULIANDAY(end_date) > JULIANDAY('" + date + "') GROUP BY trip_headsign";
            Log.v("Transit", QUERY_RAW);
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            routes = new ArrayList();
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                RouteAtStop r = new RouteAtStop(this);
                r.headsign = c.getString(0);
                r.shortName = c.getString(1);
                r.longName = c.getString(2);
                r.routeId = c.getLong(3);
                r.tripId = c.getLong(4);
                r.stopSequence = c.getLong(5);
                routes.add(r);
            }
            c.close();
        }
        return routes;
    }

    /**
     * Returns the stop with the smallest stop_sequence above after on tripId, or null at the
     * trip's end or when no schedule is open; direction is not read and stays 0.
     */
    public static TransitStop getStopAfter(long tripId, long after) {
        TransitStop stop = null;
        if (database != null && database.isOpen()) {
            final String QUERY_RAW = "SELECT stops.stop_id, stop_name, stop_lat, stop_lon FROM stop_times LEFT JOIN stops ON stop_times.stop_id = stops.stop_id WHERE trip_id = " + tripId + " AND stop_sequence > " + after + " ORDER BY stop_sequence LIMIT 1";
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                stop = new TransitStop();
                stop.stopId = c.getLong(0);
                stop.stopName = c.getString(1);
                Location location = new Location("");
                location.setLatitude(c.getDouble(2));
                location.setLongitude(c.getDouble(3));
                stop.location = location;
                c.close();
            } else {
                c.close();
            }
        }
        return stop;
    }

    /**
     * Mirrors getStopAfter: ordering by negated stop_sequence returns the largest sequence below
     * before, the preceding stop, or null at the trip's start.
     */
    public static TransitStop getStopBefore(long tripId, long before) {
        TransitStop stop = null;
        if (database != null && database.isOpen()) {
            final String QUERY_RAW = "SELECT stops.stop_id, stop_name, stop_lat, stop_lon FROM stop_times LEFT JOIN stops ON stop_times.stop_id = stops.stop_id WHERE trip_id = " + tripId + " AND stop_sequence < " + before + " ORDER BY -stop_sequence LIMIT 1";
            final Cursor c = database.rawQuery(QUERY_RAW, null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                stop = new TransitStop();
                stop.stopId = c.getLong(0);
                stop.stopName = c.getString(1);
                Location location = new Location("");
                location.setLatitude(c.getDouble(2));
                location.setLongitude(c.getDouble(3));
                stop.location = location;
                c.close();
            } else {
                c.close();
            }
        }
        return stop;

    }
    /**
     * Returns the stops and times of the specified trip, ordered by stop sequence
     *
     * @param   tripId
     * @return  the StopTimes of all stops of the trip
     */
    public static ArrayList getStopTimesForTrip(final long tripId) {
        // Requires a schedule opened by loadMetroplex, since the static handle is used directly.
        final Cursor c;
        ArrayList stopTimes;
        String QUERY_RAW;
        QUERY_RAW = "SELECT stop_times.stop_id, arrival_time, departure_time, stop_name, stop_lat, stop_lon, stop_direction FROM stop_times LEFT JOIN stops ON stop_times.stop_id = stops.stop_id WHERE trip_id = " + tripId + " ORDER BY stop_sequence;";
        Log.v("Transit", QUERY_RAW);
        c = database.rawQuery(QUERY_RAW, null);
        stopTimes = new ArrayList();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            StopTime stopTime = new StopTime();
            stopTime.stopId = c.getLong(0);
            stopTime.arrivalTime = new Time(Time.getCurrentTimezone());
            stopTime.arrivalTime.setToNow();
            // Each stored time is dated on the real current date, not the service day, by
            // formatting now and appending the stored clock time.
            stopTime.arrivalTime.parse3339(stopTime.arrivalTime.format("%Y-%m-%d") + "T" + c.getString(1));
            stopTime.departureTime = new Time(Time.getCurrentTimezone());
            stopTime.departureTime.setToNow();
            stopTime.departureTime.parse3339(stopTime.departureTime.format("%Y-%m-%d") + "T" + c.getString(2));
            stopTime.stopName = c.getString(3);
            stopTime.location = new Location("");
            stopTime.location.setLatitude(c.getDouble(4));
            stopTime.location.setLongitude(c.getDouble(5));
            stopTime.direction = c.getFloat(6);
            stopTimes.add(stopTime);
        }
        c.close();
        return stopTimes;
    }
    /**
     * Returns the departure times of the provided route and headsign at the specified stop,
     * ordered by time, dated on the day of startTime
     *
     * @param   stopId
     * @param   routeId
     * @param   headsign
     * @param   startTime
     * @return  the departure times of the specified route at the provided stop
     */
    public static ArrayList getDepartureTimes(final long stopId, final long routeId, final String headsign, final Time startTime) {
        if (database != null && database.isOpen()) {
            String dayStr = weekdayColumn(startTime);
            // This changes the caller's startTime: before 04:00 it moves to the previous day with
            // the hour raised by 24, as in findNextDeparture, and the weekday column comes from
            // that day.
            if (startTime.hour < 4) {
                startTime.set(startTime.second, startTime.minute, startTime.hour, startTime.monthDay - 1, startTime.month, startTime.year);
                startTime.normalize(/*ignoreDst=*/false); // fix month, year
                dayStr = weekdayColumn(startTime);
                startTime.set(startTime.second, startTime.minute, startTime.hour + 24, startTime.monthDay, startTime.month, startTime.year);
            }
            // The period filter uses the service day today, while the weekday column and the
            // output dates come from startTime.
            final String date = today.format("%Y-%m-%d");
            // The route test sits in the calendar join, so trips of other routes get null calendar
            // columns and the date and weekday tests in WHERE drop them; only the headsign is
            // bound.
            final String QUERY_RAW = "SELECT departure_time FROM stop_times LEFT JOIN trips ON stop_times.trip_id = trips.trip_id LEFT JOIN routes ON trips.route_id = routes.route_id LEFT JOIN calendar ON trips.service_id = calendar.service_id AND routes.route_id = " + routeId + " WHERE stop_id = " + stopId + " AND trip_headsign = ? AND JULIANDAY(start_date) <= JULIANDAY('" + date + "')  AND JULIANDAY(end_date) > JULIANDAY('" + date + "')  AND calendar." + dayStr + " = 1 ORDER BY departure_time";
            Log.v("Transit", QUERY_RAW);
            final Cursor c = database.rawQuery(QUERY_RAW, new String[] { String.valueOf(headsign) });
            ArrayList departureTimes = new ArrayList();
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Time departureTime = new Time(Time.getCurrentTimezone());
                // Each stored time is dated on startTime's date and normalized, so hours of 24 or
                // more land on the next day. Worked: a startTime of 01:00 becomes the previous day
                // at 25:00, and a stored 24:30 becomes 00:30 on startTime's original date.
                departureTime.parse3339(startTime.format("%Y-%m-%d") + "T" + c.getString(0));
                departureTime.normalize(/*ignoreDst=*/false);
                departureTimes.add(departureTime);
            }
            c.close();
            return departureTimes;
        }
        return null;
    }
}
