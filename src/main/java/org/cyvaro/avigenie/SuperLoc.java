/*
 * Extends Location with two optional strings, a tag and a label, that also travel through parcels.
 * The Location and provider constructors leave both null unless a tag is given, and the SuperLoc
 * copy constructor copies both. writeToParcel appends tag then label after Location's data, and
 * SuperLocCreator reads them back in that order.
 */
package org.cyvaro.avigenie;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class SuperLoc extends Location implements Parcelable {

	public static final Parcelable.Creator CREATOR = new SuperLocCreator();

	String tag;
	String label;
	
	
	public SuperLoc(Location location) {
		super(location);
		
		this.tag = null;
		this.label = null;
	}

	
	public SuperLoc(Location location, String tag) {
		super(location);
		
		this.tag = tag;
		this.label = null;
	}
	
	
	public SuperLoc(String provider) {
		super(provider);
		
		this.tag = null;
		this.label = null;
	}
	
	
	public SuperLoc(String provider, String tag) {
		super(provider);
		
		this.tag = tag;
		this.label = null;
	}
	
	
	public SuperLoc(SuperLoc location) {
		super(location);
		
		this.tag = location.tag;
		this.label = location.label;
	}
	
	
	public final String getTag() {
		return this.tag;
	}
	
	
	public final void setTag(String tag) {
		this.tag = tag;
	}

	
	public final String getLabel() {
		return this.label;
	}
	
	
	public final void setLabel(String label) {
		this.label = label;
	}
	
	
	///////////////////////////////
	// Implements "Parcelable"
	
	@Override
	public int describeContents() {
		return super.describeContents();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// Must stay in the same order as the reads in SuperLocCreator.
		dest.writeString(this.tag);
		dest.writeString(this.label);
	}

}
