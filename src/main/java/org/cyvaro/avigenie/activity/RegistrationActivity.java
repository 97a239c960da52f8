/*
 * Asks in a yes/no dialog, when created, whether to register. The yes, no and cancel listeners
 * hold this activity: showLicenseDialog opens a RegistrationDialog with this activity as its
 * callback, and exitRegistration finishes with result 0. The registration dialog checks input
 * through isValid. It then reports back through onDismissed, which finishes with result 1, or
 * onCancelled, which finishes with result 0.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.dialog.RegistrationCallback;
import org.cyvaro.avigenie.dialog.RegistrationDialog;
import org.cyvaro.avigenie.license.LicenseStore;

public class RegistrationActivity extends Activity implements RegistrationCallback {

	AVIGenieApplication app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The application context is cast to AVIGenieApplication, so the app must run with that
		// application class.
		this.app = (AVIGenieApplication) this.getApplicationContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.registration_title));
		builder.setMessage(this.getString(R.string.registration_prompt));
		builder.setPositiveButton(this.getString(R.string.dlg_button_yes),
				new RegistrationConfirmListener(this));
		builder.setNegativeButton(this.getString(R.string.dlg_button_no),
				new RegistrationDismissClickListener(this));
		builder.setOnCancelListener(new RegistrationCancelListener(this));

		AlertDialog alert = builder.create();
		alert.show();
	}

	static void showLicenseDialog(RegistrationActivity activity) {
		new RegistrationDialog(activity, activity).show();
	}

	static void exitRegistration(RegistrationActivity activity) {
		activity.setResult(0);
		activity.finish();
	}

	// Checks the entered license key and e-mail.
	@Override
	public final boolean isValid(String lic, String email) {

		final String appName = this.getString(R.string.app_title);
		final String code = this.getString(R.string.product_code);
		final String path = AVIGenieApplication.getAppDirectory();

		// A new LicenseStore is built from the app title, product code and app directory for each
		// check, and its verify result is returned unchanged.
		return new LicenseStore(appName, code, path).verify(lic, email);
	}

	@Override
	public final void onDismissed() {
		this.setResult(1);
		this.finish();
	}

	@Override
	public final void onCancelled() {
		this.setResult(0);
		this.finish();
	}
}
