/*
 * Base activity that keeps a current location for subclasses. On first resume it takes a fixed
 * review location from the intent if one is present; otherwise it registers for fixes and stores
 * each one in location. Provider errors are logged and then handed to the subclass's
 * onError(String).
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo2.FixListener;
import org.cyvaro.avigenie.geo2.LocationHistory;
import org.cyvaro.avigenie.listeners.ErrorListener;

public abstract class AbstractPositionListenerActivity extends Activity
		implements ErrorListener, FixListener {

	protected String					logTag			= "AbstractPositionListenerActivity";
	protected AVIGenieApplication		app;
	protected Location					location;
	protected boolean					reviewMode;
	private boolean						firstResume		= true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.app = (AVIGenieApplication) this.getApplication();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// The intent is read and the listener added only on the first resume. Later resumes keep
		// the mode and location already chosen.
		if (this.firstResume) {

			this.firstResume = false;

			Intent intent = this.getIntent();

			this.reviewMode = intent
					.hasExtra(this.getString(R.string.key_iac_review_location));

			if (this.reviewMode) {

				this.location = (Location) intent
						.getParcelableExtra(this
								.getString(R.string.key_iac_review_location));

			} else {

				app.getLocationProvider().addListener(this);

			}
			
		}

	}

	@Override
	protected void onPause() {

		if (!this.reviewMode) {

			this.app.getLocationProvider().removeListener(this);

		}

		super.onPause();

	}

	@Override
	public final void onFix(LocationHistory history) {

		this.location = history.getCurrent();

	}

	@Override
	public final void onError(String where, String what) {

		Log.e(logTag, "Error in " + where + ": " + what);
		// Only the message text is passed on; where goes only to the log.
		this.onError(what);

	}

	protected abstract void onError(String info);

}
