/*
 * Shows the license text from a raw resource in an editable text box, with accept and decline
 * buttons. Accepting records the choice in the application, opens the nearby screen and closes
 * this one.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;

public class DisclaimerActivity extends Activity {

	AVIGenieApplication app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication) getApplication();
		setTitle(getText(R.string.title_disclaimer));
		setContentView(R.layout.map_download_disclaimer);

		// Load disclaimer text.
		EditText disclaimer = (EditText) findViewById(R.id.disclaimer);
		InputStream disin = getResources().openRawResource(R.raw.ne_license);
		InputStreamReader disinr = new InputStreamReader(disin);
		BufferedReader disbr = new BufferedReader(disinr);
		StringBuilder sb = new StringBuilder();
		String disline;
		try {
			// Each line gets a newline added back, so the text keeps its line breaks and ends with
			// a newline. If reading fails, whatever was read so far is still shown.
			while ((disline = disbr.readLine()) != null) {
				sb.append(disline);
				sb.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		disclaimer.setText(sb.toString());
		// Set listeners for accept/decline buttons.
		Button accept_btn = (Button) findViewById(R.id.accept_btn);
		accept_btn.setOnClickListener(new DisclaimerAcceptListener(this));
		Button decline_btn = (Button) findViewById(R.id.decline_btn);
		decline_btn.setOnClickListener(new DisclaimerCloseListener(this));
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		EditText disclaimer = (EditText) findViewById(R.id.disclaimer);
		disclaimer.requestFocus();
		// Puts the cursor at the very start on every resume, so the text opens scrolled to its
		// first line.
		disclaimer.setSelection(0, 0);
	}

	// Records the acceptance and continues to the nearby screen.
	static void acceptDisclaimer(DisclaimerActivity activity) {
		activity.app.acceptDisclaimer();
		Intent intent = new Intent();
		intent.setClass(activity, NearbyActivity.class);
		activity.startActivity(intent);
		// Finishing here means Back from the nearby screen does not return to the disclaimer.
		activity.finish();
	}

}
