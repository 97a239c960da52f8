package org.cyvaro.avigenie.navigation;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.util.HashSet;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.ngapi.RoadSide;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.RoutePoint;
import org.cyvaro.avigenie.places.Waypoint;

/**
 * Maintains the state of routing points and updates.
 */
public final class RouteController {

/* The minimum distance (in meters) to the final destination
 * below which the trip is considered to be completed. */
final float arrivalDistance = 27.432f;
/* Distance (in meters) within which a matching street advances
 * to the next route point. */
final float approachDistance = 68.58f; 
/**
 * Always zero and not read in the shown code.
 */
final int initialIndex = 0;
/* The listener interface to receive notification callbacks. */
RouteListener	listener = null;
/* The application instance. */
AVIGenieApplication app = null;
/* The destination of the current route. */
SuperLoc destination = null;
/* The list of route points (Waypoint) of the current route. */
List routePoints = null;
/* The list of route legs (RoutePoint) that are used as the
 * navigation aid. */
List routeLegs = null;
/* Route leg index ranges for each route point. */
RouteSegment[] segments = null;
/* Street names expected along the current segment. */
HashSet currentStreets = new HashSet();
/* The current navigation target point. */
Waypoint targetPoint = null;
/* Index of the target point in routePoints. */
int pointIndex = 0;
/* Number of consecutive street matches. */
int matchCount = 0;
/* Number of updates indicating divergence from the route. */
int offRouteCount = 0;
/* True once a target distance has been recorded. */
boolean hasTarget = false;
/* Distance to the target point at the last recorded update. */
float targetDistance = 0.0f;
/* Guide step distance in meters. */
final float distanceStep = 9.144f;
/* Routing options passed to the route engine. */
int routeType = 0;
/**
 * Routing options stored by requestRoute and read by RouteTask on its worker thread.
 */
boolean useBearing = false;
boolean pedestrian = false;
boolean avoidHighways = false;
boolean avoidFerries = false;
boolean avoidUnpaved = false;
boolean avoidUnknown = false;
/* Set when the last route calculation failed. */
boolean routeFailed = false;
/* Time of the last failure, from System.nanoTime(). */
long failureTime = 0;
/* Interval (in nanoseconds) after a failure during which rerouting
 * is skipped for fresh fixes. */
final long retryInterval = 20000000000L;
/* Side of the road the destination lies on. */
RoadSide destinationSide = RoadSide.side_unknown;
/* The running route task, if any. */
RouteTask routeTask = null;
/* Request to run once the cancelled task has finished. */
RouteRequest pendingRequest = null;
/* Message handler associated with the controller object and the associated thread. */
Handler handler = null;
/* Set once the destination has been reached. */
boolean arrived = false;

/**
 * Creates a controller for the given application context.
 */
public RouteController(Context context, RouteListener listener) {
	// The context must be the application instance or this cast throws ClassCastException.
	this.app = (AVIGenieApplication)context;
	this.listener = listener;
	// The handler is created on the constructing thread, so pending-route restarts run on that
	// thread's looper.
	this.handler = new PendingRouteHandler(this);
}

/**
 * Starts routing to the given destination.
 */
public final boolean requestRoute(LocationFix locRequest, SuperLoc destination, boolean considerBearing,
		int routeTypeId, boolean pedRouting, boolean noHighways, boolean noFerries, boolean noUnpaved, boolean noUnknown) {

	// Preliminaries.
	this.destination = destination;
	// Any old route is dropped before the new request is made, so location updates cannot use
	// stale points while the new route is computed.
	this.routePoints = null;
	this.routeLegs = null;
	this.segments = null;
	this.pointIndex = 0;
	this.useBearing = considerBearing;
	this.routeType = routeTypeId;
	this.pedestrian = pedRouting;
	this.avoidHighways = noHighways;
	this.avoidFerries = noFerries;
	this.avoidUnpaved = noUnpaved;
	this.avoidUnknown = noUnknown;
	this.routeFailed = false;
	this.arrived = false;

	// With no destination or no fix, any running task is only cancelled and no new route is
	// requested.
	if ((destination != null) && (locRequest != null)) {
		// A pedestrian route that is too long is reported by isRouteTooLong and not fetched; true
		// is still returned.
		if (isRouteTooLong(locRequest)) {
			return true;
		}
		if (!isRouteTaskRunning()) {
			fetchRoute(locRequest, false, true);
		} else {
			// While a task is running, the request is parked and the task cancelled;
			// PendingRouteHandler starts it once the cancelled task posts message 0.
			this.pendingRequest = createRouteRequest(locRequest, false, true);
			this.routeTask.cancel(true);
		}
	} else {
		if (isRouteTaskRunning()) {
			this.routeTask.cancel(true);
		}
	}

	// Always returns true.
	return true;
}

/**
 * Processes a location update against the current route.
 */
public final void onLocationUpdate(LocationFix updateRequest, boolean bulkOnly) {

	// After arrival, updates are ignored until requestRoute clears the flag.
	if (!this.arrived) {
		if (this.destination != null) {
			if (!isRouteTooLong(updateRequest)) {
				// No route yet: a route is fetched quietly, but only if no task is already
				// running.
				if (this.routePoints == null) {
					if (!isRouteTaskRunning()) {
						fetchRoute(updateRequest, true, false);
					}
				} else {
					// pointIndex is 0 until a route with at least three points has been accepted;
					// shorter routes are dropped and fetched again.
					if ((this.routePoints != null) && (this.pointIndex > 0)) {
						boolean isAtDestination = false;
						if (this.pointIndex == (this.routePoints.size() -1)) {
							isAtDestination = true;
						}
						Waypoint point = new Waypoint((Waypoint)this.routePoints.get(this.pointIndex));
						point.setDistance(updateRequest.currentLocation.distanceTo(point.toLocation()));

						// Arrival requires the last point and a distance of at most 27.432 m (90
						// ft).
						if (isAtDestination && (point.getDistance() <= this.arrivalDistance)) {
							StringBuilder statusMsg = new StringBuilder();
							this.arrived = true;
							// Clearing routePoints stops further tracking for this trip.
							this.routePoints = null;
							if (this.destinationSide == RoadSide.side_unknown) {
								statusMsg.append(this.app.getString(R.string.arrive_at_dest));
							} else {
								statusMsg.append(this.destination.getTag()).append(' ');
								if (this.destinationSide == RoadSide.side_left) {
									statusMsg.append(this.app.getString(R.string.is_on_the_left));
								} else {
									statusMsg.append(this.app.getString(R.string.is_on_the_right));	   		 
								}
							}
							this.listener.showAlert(statusMsg.toString());
							return;
						}

						// roadNames must be non-null with at least six entries; index 5 is the
						// street name.
						final String currentStreet = updateRequest.roadNames[5];
						String streetSpec = point.getRoadName();
						if (isAtDestination) {
							// At the final point the expected street is empty; only arrival ends
							// the trip there.
							streetSpec = "";
						}
						boolean shouldMatch = currentStreet.equals(streetSpec);
						// The first match needs to be within 68.58 m (225 ft) of the point; once
						// matchCount is positive, later matches advance regardless of distance.
						if ((shouldMatch == true) && ((this.matchCount > 0) || (point.getDistance() <= this.approachDistance))) {
							++this.matchCount;
							// On a full update any match advances at once; bulk updates only count
							// matches.
							if (!bulkOnly && (this.matchCount > 0) && !isAtDestination) {
								this.matchCount = 0;
								// The last point is never passed, so the index stays in the list.
								++this.pointIndex;
								Waypoint adjustedPoint = new Waypoint((Waypoint)this.routePoints.get(this.pointIndex));
								adjustedPoint.setDistance(updateRequest.currentLocation.distanceTo(adjustedPoint.toLocation()));
								this.targetPoint = adjustedPoint;
								this.targetDistance = adjustedPoint.getDistance();
								this.offRouteCount = 0;
								this.hasTarget = true;
								// pointIndex has changed, so the expected street set is rebuilt
								// for the new segment.
								updateStreetNames();
							}
						} else 
							if (this.currentStreets.contains(currentStreet) || currentStreet.equals("Unknown")) {
								this.matchCount = 0;
								if (!this.hasTarget) {
									this.hasTarget = true;
									this.offRouteCount = 0;					 						
									this.targetPoint = point;
									this.targetDistance = point.getDistance();
								} else {
									// Changes of 9.144 m (30 ft) or less are ignored, so small
									// jitter neither advances the target nor counts against the
									// route.
									boolean updated = (Math.abs(this.targetDistance - point.getDistance()) > this.distanceStep)?
										true: false;
									if (updated) {
										if (point.getDistance() > this.targetDistance) {
											// Moving away from the target by more than one step
											// counts toward rerouting.
											++this.offRouteCount;
										} else {
											this.offRouteCount = 0;
											this.targetPoint = point;
											this.targetDistance = point.getDistance();
										}
									}
								}
							} else {
								if (!bulkOnly) {
									this.matchCount = 0;
									++this.offRouteCount;
								}
							}

						if (!bulkOnly) {
							// Three off-route counts in a row, reset by any progress, trigger a
							// quiet reroute.
							final int offLimit = 3;
							if (this.offRouteCount >= offLimit) {
								this.targetPoint = null;
								fetchRoute(updateRequest, true, false);
							}
						}
					}
					if (this.targetPoint != null) {
						this.listener.showTarget(this.targetPoint);
					}
				}
			} else {
				// A pedestrian route beyond the limit is dropped; isRouteTooLong has already shown
				// the message.
				this.routePoints = null;
			}
		}
	}
}

/**
 * Starts a new route calculation task.
 */
private void fetchRoute(LocationFix locRequest, boolean quiet, boolean announceDestination) {

	// Within 20 s of a failure, fresh fixes do not retry; a stale fix retries at once. In both
	// cases the failure flag is cleared once a fetch is attempted.
	if (this.routeFailed) {
		long deltaT = (System.nanoTime() -this.failureTime);
		if (deltaT >= this.retryInterval) {
			this.routeFailed = false;
		} else {
			if (locRequest.validFix)
				return;
			this.routeFailed = false;
		}
	}

	// quiet marks a reroute and announces it; a first request clears the status line instead.
	if (quiet) {
		this.listener.showMessage(this.app.getString(R.string.rerouting));
	} else {
		this.listener.showMessage("");
	}
	this.routePoints = null;
	this.routeLegs = null;
	this.segments = null;
	// Any running task is cancelled and replaced. The cancelled task still posts message 0, which
	// then clears routeTask on the handler.
	if (this.routeTask != null) {
		this.routeTask.cancel(true);
		this.routeTask = null;
	}
	this.routeTask = new RouteTask(this);
	RouteRequest request = createRouteRequest(locRequest, quiet, announceDestination);
	// Before API 11 execute already ran tasks in parallel; later versions need the thread pool
	// executor explicitly to avoid the serial executor.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		this.routeTask.execute(request);
	} else {
		this.routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
}

/**
 * Reports whether the route exceeds the pedestrian distance limit.
 */
private boolean isRouteTooLong(LocationFix locRequest) {

	if (this.pedestrian) {
		/* Limit for pedestrian routing in meters (25 miles). */
		final double pedLimit = 40233.600000160935;
		boolean exceeds = (locRequest.currentLocation.distanceTo(this.destination) > pedLimit)? 
			true: false;
		if (exceeds) {
			this.listener.showMessage(this.app.getString(R.string.err_route_too_long_pedestrian));
			return true;
		}
	}

	return false;
}

/**
 * Collects the street names expected along the current segment.
 */
private void updateStreetNames() {

	this.currentStreets.clear();
	// The segment array covers indexes 2 onward; lower indexes hold null and are skipped.
	RouteSegment segment = this.segments[this.pointIndex];
	if (segment != null && segment.startIndex != -1) {
		String streetSpec = null, lastSpec = "";
		// Only every third leg between the segment ends is sampled, which limits the number of
		// reverse-geocoding calls.
		for (int i = segment.startIndex; i < segment.endIndex; i += 3) {
			if (i == segment.startIndex) {
				int index = this.pointIndex;
				// The first sample takes the street of the previous route point; index 1 uses
				// getStreet, later points use getRoadName.
				if (index >= 2) {
					--index;
					if (index == 1) {
						streetSpec = ((Waypoint)this.routePoints.get(index)).getStreet();
					} else {
						streetSpec = ((Waypoint)this.routePoints.get(index)).getRoadName();
					}
				}
			} else {
				String[] streetNames = GeoUtils.reverseGeocode(((RoutePoint)this.routeLegs.get(i)).toLocation(),
					null);
				if (streetNames != null) {
					streetSpec = streetNames[5];
				}
			}
			if ((streetSpec != null) && (streetSpec.length() > 0)) {
				// A name is added only if it repeats the previous sample or is the first sample,
				// so a name seen at a single sample is left out.
				if ((streetSpec.equals(lastSpec)) || (lastSpec.length() == 0)) {
					this.currentStreets.add(streetSpec);
				}
				lastSpec = streetSpec;
			}
		}
		Waypoint targetPoint = (Waypoint)this.routePoints.get(this.pointIndex);
		// Street tags carried by the target point itself are always expected.
		for (String streetTag: targetPoint.getStreetSegments()) {
			this.currentStreets.add(streetTag);
		}
	}
}

/**
 * True if two places lie within two meters of each other.
 */
private static boolean isNearby(Place p1, Place p2) {

	// Route points and legs count as the same place within 2 m.
	final float tolerance = 2.0f;
	float distance;
	Location location1 = new Location(""), location2 = new Location("");
	location1.setLatitude(p1.getLatitude());
	location1.setLongitude(p1.getLongitude());
	location2.setLatitude(p2.getLatitude());
	location2.setLongitude(p2.getLongitude());

	distance = location1.distanceTo(location2);

	return (distance < tolerance)? true: false;
}

/**
 * Handles the result of a route calculation.
 */
final void onRouteResult(RouteResult result) {

	// The task has finished, so a new fetch can start without cancelling anything.
	this.routeTask = null;

	if (result.hasError) {
		if (result.errorMessage != null) {
			// NO_ROUTE_FOUND keeps the destination so a retry can follow; any other error clears
			// it, which stops further updates.
			if (result.errorMessage.equals("NO_ROUTE_FOUND")) {
				this.listener.showMessage(this.app.getString(R.string.routing_not_possible_direction));
			} else {
				this.listener.showMessage(result.errorMessage);
				this.destination = null;
			}
		}
		this.routeFailed = true;
		this.failureTime = System.nanoTime();
	} else {
		if ((result.points == null) || (result.points.size() == 0) || (result.steps == null)) {
			this.listener.showMessage(this.app.getString(R.string.routing_not_possible_destination));
			this.destination =  null;
		} else {
			LocationFix locRequest = result.request;
			List navPoints = result.points;
			List routeLegs = result.steps;
			RoadSide destinationSide = result.side;
			boolean quiet = result.announce;

			int index1 = 0;
			int index2 = 0;
			/* Leg index at which the search for the next segment starts. */
			int searchStart = 0;

			this.pointIndex = 0;
			this.offRouteCount = 0;
			this.hasTarget = false;
			this.matchCount = 0;
			this.routePoints = navPoints;
			this.routeLegs = routeLegs;
			this.destinationSide = destinationSide;

			// The first two points are skipped and tracking starts at index 2; with fewer than
			// three points this counts as a failure.
			if (this.routePoints.size() >= 3) {
				this.pointIndex = 2;
				this.targetPoint = new Waypoint((Waypoint)this.routePoints.get(this.pointIndex));
				this.targetPoint.setDistance(locRequest.currentLocation.distanceTo(this.targetPoint.toLocation()));

				if (quiet) {
					this.listener.showTarget(this.targetPoint);
				}

				int count = this.routePoints.size();
				this.segments = new RouteSegment[count];
				// Each segment i maps the legs from point i-1 to point i. The search resumes at
				// the previous end so legs are matched in order; -1 marks a point with no leg
				// within 2 m.
				for (int i = 2; i < count; ++i) {
					Waypoint point1 = ((Waypoint)this.routePoints.get(i -1));
					Waypoint point2 = (Waypoint)this.routePoints.get(i);
					index1 = -1;
					index2 = -1;
					for (int j = searchStart; j < this.routeLegs.size(); ++j) {
						if (index1 == -1) {
							if (RouteController.isNearby(point1, (Place)this.routeLegs.get(j))) {
								index1 = j;
							}
						}
						if (index2 == -1) {
							if (RouteController.isNearby(point2, (Place)this.routeLegs.get(j))) {
								index2 = j;
							}
						}
						if ((index1 != -1) && (index2 != -1)) {
							break;
						}
					}
					this.segments[i] = new RouteSegment(this, index1, index2);
					if (index2 != -1) {
						searchStart = index2;
					}
				}
				updateStreetNames();
			} else {
				// No route to track: the next update fetches again once the retry interval allows.
				this.routePoints = null;
				this.routeFailed = true;
				this.failureTime = System.nanoTime();
				if (quiet) {
					this.listener.showMessage(this.app.getString(R.string.routing_not_possible_direction));
				}
			}

			// The destination announcement is made only for a requested route that was accepted;
			// the target shown is point 1 at zero distance.
			if (result.announceDestination && (this.pointIndex == 2)) {
				/* Construct navigation mode string first. */
				String modeString;
				if (this.pedestrian == true) {
					modeString = this.app.getString(R.string.using_pedestrian_mode);
				} else {
					modeString = this.app.getString(R.string.using_driving_mode);					
				}
				/* Construct side-of-travel string next. */
				String sideString;
				if (this.destinationSide == RoadSide.side_left) {
					sideString = this.app.getString(R.string.destination_left);
				} else if (this.destinationSide == RoadSide.side_right) {
					sideString = this.app.getString(R.string.destination_right);
				} else {
					sideString = null;
				}
				if (sideString != null) {
					modeString = new StringBuilder(modeString).append(" ").append(sideString).toString();
				}
				this.listener.showMessage(modeString);

				this.targetPoint = new Waypoint((Waypoint)this.routePoints.get(this.pointIndex -1));
				this.targetPoint.setDistance(0.0f);
				this.listener.showTarget(this.targetPoint);
			}
		}
	}
}

/**
 * Reports whether a route task exists.
 */
private boolean isRouteTaskRunning() {
	/* A task is kept until its result or cancellation is handled. */
	if (this.routeTask != null) {
		return true;
	} else {
		return false;
	}
}

/**
 * Builds a route request for the current destination.
 */
private RouteRequest createRouteRequest(LocationFix locationRequest, boolean broadcastResult, boolean announceDestination) {

	// The request holds copies of the fix and destination, so the worker never sees later changes
	// made on the caller's thread.
	RouteRequest request = new RouteRequest(this);
	request.request = new LocationFix(locationRequest);
	request.destination = new SuperLoc(this.destination);
	request.announce = broadcastResult;
	request.announceDestination = announceDestination;

	return request;
}

}
