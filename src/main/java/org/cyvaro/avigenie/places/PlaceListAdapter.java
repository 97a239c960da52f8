/*
 * Binds a list of Place objects to landmark_row rows, with the name as the top text and the
 * description as the bottom text.
 */
package org.cyvaro.avigenie.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.cyvaro.avigenie.R;

public final class PlaceListAdapter extends ArrayAdapter {
	private List places;

	public PlaceListAdapter(Context context, List places) {
		super(context, R.layout.landmark_row, places);
		this.places = places;
	}

	/** Return the desired list row view for the given model. */
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call and convertView is ignored.
		View row = inflater.inflate(R.layout.landmark_row, null);
		TextView title = (TextView) row.findViewById(R.id.toptext);
		TextView subtitle = (TextView) row.findViewById(R.id.bottomtext);

		// get the model for this row and put values in it
		Place place = (Place) places.get(position);
		// A null entry leaves both text views as they were inflated.
		if (place != null) {
			// Waypoints put their description in the title line and leave the subtitle untouched.
			if (place.getType() == PlaceType.WAYPOINT) {
				title.setText(place.getDescription());
			} else {
				title.setText(place.getName());
				subtitle.setText(place.getDescription());
			}
		}
		return row;
	}
}
