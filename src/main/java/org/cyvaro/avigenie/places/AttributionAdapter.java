/*
 * Shows each string of a list as one row whose WebView renders that string as HTML; the list given
 * to the constructor is both the adapter's backing data and the list read in getView.
 */
package org.cyvaro.avigenie.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.cyvaro.avigenie.R;

public final class AttributionAdapter extends ArrayAdapter {
	private ArrayList attributions;

	public AttributionAdapter(Context context, ArrayList attributions) {
		super(context, R.layout.attributions_row, attributions);
		this.attributions = attributions;
	}

	/** Return the desired list row view for the given model. */
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call and convertView is never reused.
		View row = inflater.inflate(R.layout.attributions_row, null);
		WebView webView = (WebView) row.findViewById(R.id.webview);

		// get the model for this row and put values in it
		String attribution = (String) attributions.get(position);
		// A null entry leaves the row's WebView blank.
		if (attribution != null) {
		        // The text is wrapped in a bare html and body so that a markup fragment loads as a
		        // whole page.
		        String webData = "<html><body>";
		        webData += attribution;
		        webData += "</body></html>";
		  webView.loadData(webData, "text/html", null);
		}
		return row;
	}
}
