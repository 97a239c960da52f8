package org.cyvaro.avigenie.transit;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable stop record. Its fields are copied from a StopTime or filled from query rows.
 */
public class TransitStop implements Parcelable {
    /**
     * The unique ID for this stop
     */
    public long                 stopId;
    /**
     * The name of this stop
     */
    public String               stopName;
    /**
     * The location of this stop
     */
    public Location             location;
    /**
     * The direction recorded for this stop
     */
    public float                direction;

    public static final Parcelable.Creator<TransitStop> CREATOR = new TransitStopCreator();
    public int describeContents() {
        return 0;
    }
    /**
     * The write order must match the read order in the parcel constructor. location must be
     * non-null here, and it is written last, after the primitive fields.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(stopId);
        out.writeString(stopName);
        out.writeFloat(direction);
        location.writeToParcel(out, flags);
    }
    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    private TransitStop(Parcel in) {
        stopId = in.readLong();
        stopName = in.readString();
        direction = in.readFloat();
        location = Location.CREATOR.createFromParcel(in);
    }

    /**
     * Lets the package's creator use the private parcel constructor
     */
    TransitStop(Parcel in, byte unused) {
        this(in);
    }

    /**
     * Copies the fields by reference, so the Location object is shared with the StopTime.
     */
    public TransitStop(final StopTime st) {
        this.stopId = st.stopId;
        this.stopName = st.stopName;
        this.location = st.location;
        this.direction = st.direction;
    }
   public TransitStop() {
    }
}
