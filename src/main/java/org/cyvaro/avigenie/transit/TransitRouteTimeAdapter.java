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

/**
 * Shows each route time as its departure time followed by the headsign and names, in the current
 * display mode.
 */
public final class TransitRouteTimeAdapter extends  ArrayAdapter {
    private ArrayList routeTimes;

    /**
     * Initializes this ArrayAdapter
     *
     * @param   context
     * @param   routeTimes
     */
    public TransitRouteTimeAdapter(final Context context, final ArrayList routeTimes) {
        super(context, R.layout.landmark_row, routeTimes);
        this.routeTimes = routeTimes;
    }
    /**
     * Creates a new View for the row in the array at the specified index
     *
     * @param   position
     * @param   convertView
     * @param   parent
     * @return  view for this position
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final TextView text;
        // Inflates a fresh row on every call and never reuses convertView.
        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = li.inflate(android.R.layout.simple_list_item_1, null);
        text = (TextView) view.findViewById(android.R.id.text1);
        // Elements must be TransitRouteTime, or the cast throws. A null element leaves the row
        // empty.
        final TransitRouteTime routeTime = (TransitRouteTime) routeTimes.get(position);
        if (routeTime != null) {
            String t = "";
            // Year 3000 marks a missing departure time
            if (routeTime.departureTime.year != 3000) t += routeTime.departureTime.format("%I:%M %p") + " ";
            // Each name passes through the display-mode conversion before it is shown.
            t += FileUtils.formatText(FileUtils.getDefault(), routeTime.headsign) + "\n";
            t += FileUtils.formatText(FileUtils.getDefault(), routeTime.longName) + " ";
            t += FileUtils.formatText(FileUtils.getDefault(), routeTime.shortName);
            text.setText(t);
        }
        return view;
    }
}
