/*
 * Rebuilds TransitRouteTime objects from a Parcel and allocates typed arrays of them for Android's
 * Parcelable mechanism.
 */
package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;

final class TransitRouteTimeCreator implements Parcelable.Creator<TransitRouteTime> {
    public final TransitRouteTime createFromParcel(Parcel in) {
        return new TransitRouteTime(in, (byte) 0);
    }
    public final TransitRouteTime[] newArray(final int size) {
        return new TransitRouteTime[size];
    }
}
