/*
 * One route serving a stop on the current service day, kept per headsign with one trip and its
 * stop sequence.
 */
package org.cyvaro.avigenie.transit;

public final class RouteAtStop {
    public String headsign;
    public String shortName;
    public String longName;
    public long   routeId;
    public long   tripId;
    public long   stopSequence;

    final TransitDatabase database;

    public RouteAtStop(TransitDatabase database) {
        this.database = database;
    }
}
