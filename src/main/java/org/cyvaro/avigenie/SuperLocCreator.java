/*
 * Rebuilds a SuperLoc from a parcel: it reads the Location part with Location.CREATOR, then tag
 * and label in the order writeToParcel wrote them.
 */
package org.cyvaro.avigenie;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

final class SuperLocCreator implements Parcelable.Creator {

	
	@Override
	public final Object createFromParcel(Parcel in) {
		
		SuperLoc newLocation = new SuperLoc(Location.CREATOR.createFromParcel(in));
		
		newLocation.tag = in.readString();
		newLocation.label = in.readString();
		
		return newLocation;
	}

	@Override
	public final Object[] newArray(int size) {
		return new SuperLoc[size];
	}

}
