/*
 * Shows the about screen. It fills a version label with the localized version text followed by the
 * package's version name, sets the about text, and wires the OK button to a
 * DisclaimerCloseListener that receives this activity.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.cyvaro.avigenie.R;

public class AboutActivity extends Activity {
	String versionName;
	TextView versionView;
	TextView aboutView;
	Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// View about screen
		setContentView(R.layout.about);

		// Get application version
		try {

			// Flag 0 asks for no extra package details, since only versionName is read. If the
			// lookup throws, versionName keeps its earlier value, which is null on first creation.
			this.versionName = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			
		}

		this.versionView = (TextView) this.findViewById(R.id.version);
		this.versionView.setText(this.getString(R.string.version) + " "
				+ this.versionName);
		this.aboutView = (TextView) this.findViewById(R.id.about);
		this.aboutView.setText(R.string.about);
		this.okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new DisclaimerCloseListener(this));
		
		super.onCreate(savedInstanceState);

	}

}
