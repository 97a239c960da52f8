/*
 * Lists attribution strings passed in the intent under the key "org.cyvaro.avigenie.attributions",
 * shown through an AttributionAdapter.
 */
package org.cyvaro.avigenie.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.cyvaro.avigenie.places.AttributionAdapter;

public class AttributionsActivity extends ListActivity {

	ArrayList attributions;
	
		
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
			
			// Get attribution list
			Bundle extras = getIntent().getExtras();
			this.attributions = extras.getStringArrayList("org.cyvaro.avigenie.attributions");
			
			super.onCreate(savedInstanceState);
	    
		}
		
		@Override
	    protected void onResume() {
			
			this.setTitle("Attributions");
		    
		    // A new adapter is built from the stored list on every resume.
		    ArrayAdapter adapter = new AttributionAdapter(this, this.attributions);
		    this.setListAdapter(adapter);
		    adapter.notifyDataSetChanged();			
						
			super.onResume();
			
		}
}
