/*
 * Turns a list of StopTime entries into single-line text rows for a list view. Each row holds the
 * arrival time, the formatted stop name and the direction bound, plus the distance and compass
 * bearing from the entry above it, when there is one.
 */
package org.cyvaro.avigenie.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo2.GeoUtils;

public final class LandmarkAdapter extends ArrayAdapter {
	/**
	 * The same list is handed to the superclass; getView reads entries from it by position, so a
	 * null entry yields a row with no text.
	 */
	private ArrayList landmarks;
	
	public LandmarkAdapter(Context context, ArrayList items) {
		super(context, R.layout.landmark_row, items);
		landmarks = items;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				android.R.layout.simple_list_item_1, null);
		TextView textview = (TextView) view.findViewById(android.R.id.text1);
		StopTime stoptime = (StopTime) landmarks.get(position);
		if (stoptime != null) {
			String s;
			s = "" + stoptime.arrivalTime.format("%I:%M %p") + " ";
			s = s + FileUtils.formatText(FileUtils.getDefault(), stoptime.stopName) + " ";
			// The compass point comes from the stop's own direction field, apart from the bearing
			// that is worked out below.
			s = s + GeoUtils.compassPoint(stoptime.direction) + " bound ";
			// From the second row on, append distance and heading from the previous stop, if any
			if (position > 0 && landmarks.get(position - 1) != null) {
				StopTime previousStop = (StopTime) landmarks.get(position - 1);
				// Measured from the previous stop to this one, so the appended heading describes
				// travel into this stop.
				float distance = previousStop.location.distanceTo(stoptime.location);
				s = s + GeoUtils.formatDistance(distance) + " ";
				float bearing = previousStop.location.bearingTo(stoptime.location);
				s = s + GeoUtils.compassPoint(bearing);
			}
			textview.setText(s);
		}
		return view;
	}
}
