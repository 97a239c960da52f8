/*
 * Base list screen for places. Subclasses pass new place lists to updateItems, which rebuilds the
 * adapter and tries to keep the previously selected place selected. Clicks on rows become
 * onItemSelected calls. The task field holds one background job, and isTaskRunning reports on it.
 */
package org.cyvaro.avigenie.activity;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Iterator;
import java.util.List;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceListAdapter;

public abstract class AbstractLandmarksActivity extends ListActivity {

	protected AVIGenieApplication			app;
	protected List				items;
	protected PlaceListAdapter	adapter;
	protected AsyncTask			task	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.app = (AVIGenieApplication) this.getApplication();		
		
	}
	
	/**
	 * Replaces the list and keeps the selection on the previously selected place.
	 */
     public void updateItems(List items) {
		
		int position = this.getSelectedItemPosition();
		boolean updatePosition = false;
		double latitude = 0;
		double longitude = 0;

		// Rows whose view type is -2 are not read as places. The coordinates come from the old
		// list, so they must be read before items is replaced.
		if (position != AdapterView.INVALID_POSITION && position != Long.MIN_VALUE)			
				if (this.adapter.getItemViewType(position) != -2) {
					
					latitude = ((Place) this.items.get(this.getSelectedItemPosition())).getLatitude();
					longitude = ((Place) this.items.get(this.getSelectedItemPosition())).getLongitude();
					
					updatePosition = true;
					
				}

		this.items = items;
		this.adapter = new PlaceListAdapter(this, items);
		this.setListAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
					
		position = 0;

		// The new list is scanned for a place with exactly equal latitude and longitude. For
		// example, if the old selection is found at index 1 of the new list, the result is
		// setSelection(1). With no earlier selection the result is setSelection(0); with no match,
		// position ends at the list size.
		if (updatePosition) {

			Iterator<Place> i = items.iterator();

			while (i.hasNext()) {
				
				Place item = i.next();

				if ((item.getLatitude() == latitude)
						&& (item.getLongitude() == longitude)) {

					break;

				}

				position++;

			}

		}
							
		this.setSelection(position);
		
	}
     
     @Override
     protected void onListItemClick(ListView l, View v, int position, long id) {
    
    	 if(position != AdapterView.INVALID_POSITION && position != Long.MIN_VALUE)
    	 {
    		 if(this.adapter.getItemViewType(position) != -2)
    		 {
    			 this.onItemSelected((Place) this.items.get(position));
    		 }
    	 }
    	 
     }
     
     protected final boolean isTaskRunning() {
     				
 		// True only while a task is set and its status is RUNNING. Pending or finished tasks give
 		// false.
 		return (task != null) ? 
 				(task.getStatus() == AsyncTask.Status.RUNNING) : false;
     	
     }

	public abstract void onItemSelected(Place place);
	
}
