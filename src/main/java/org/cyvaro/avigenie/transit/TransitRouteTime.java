/*
 * Carries one route at a stop between screens as a Parcelable. The constructor from a query row
 * copies six fields, writeToParcel writes them, and the Parcel constructor reads them back in the
 * same order.
 */
package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

/**
 * Parcelable route at a stop with its next departure. The fields are copied from a
 * RouteAtStop query row; departureTime is not parcelled.
 */
public class TransitRouteTime implements Parcelable {
    public String headsign;
    public String shortName;
    public String longName;
    public long   routeId;
    public long   tripId;
    public long   stopSequence;
    /**
     * Neither constructor here sets this field, so it is null after a copy from a row and after
     * unparcelling.
     */
    public Time   departureTime;

    public static final Parcelable.Creator<TransitRouteTime> CREATOR = new TransitRouteTimeCreator();
    public int describeContents() {
        return 0;
    }
    /**
     * The Parcel constructor must read in this exact order, three strings then three longs; a new
     * field has to be added to both.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(headsign);
        out.writeString(shortName);
        out.writeString(longName);
        out.writeLong(routeId);
        out.writeLong(tripId);
        out.writeLong(stopSequence);
    }
    private TransitRouteTime(Parcel in) {
        headsign = in.readString();
        shortName = in.readString();
        longName = in.readString();
        routeId = in.readLong();
        tripId = in.readLong();
        stopSequence = in.readLong();
    }

    /**
     * The unused byte gives a package-visible constructor that differs from the private one, so
     * the creator class can build instances.
     */
    TransitRouteTime(Parcel in, byte unused) {
        this(in);
    }

    public TransitRouteTime(final RouteAtStop r) {
        this.headsign = r.headsign;
        this.shortName = r.shortName;
        this.longName = r.longName;
        this.routeId = r.routeId;
        this.tripId = r.tripId;
        this.stopSequence = r.stopSequence;
    }
}
