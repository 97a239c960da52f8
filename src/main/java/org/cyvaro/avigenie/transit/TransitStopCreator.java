/*
 * Rebuilds TransitStop objects from a Parcel through its package-only constructor, which reads
 * fields in writeToParcel's order.
 */
package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;

final class TransitStopCreator implements Parcelable.Creator<TransitStop> {
    public final TransitStop createFromParcel(Parcel in) {
        return new TransitStop(in, (byte) 0);
    }
    public final TransitStop[] newArray(int size) {
        return new TransitStop[size];
    }
}
