/*
 * Dialog that collects an email and a key, prefilled with a saved email, and reports its outcome
 * to a RegistrationCallback. Cancel, including the back key, calls onCancelled. A valid OK leads
 * to onDismissed once the success message closes.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;

public final class RegistrationDialog extends Dialog {
    RegistrationCallback listener = null;

    public RegistrationDialog(Context context, RegistrationCallback listener) {
        super(context);
        this.listener = listener;
    }
    
    @Override
    protected final void onCreate(Bundle savedState) {
        setContentView(R.layout.registration);
        setTitle(R.string.registration_title);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    @Override
    protected final void onStart() {
        // Runs on every start, so the saved email refills the field and the listeners are attached
        // again each time the dialog is shown.
        super.onStart();

        String savedEmail = FileUtils.getSavedEmail(getContext());
        if (savedEmail != null) {
            EditText emailBox = (EditText) findViewById(R.id.registration_email);
            emailBox.setText(savedEmail);
        }

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new RegistrationOkListener(this));

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new RegistrationCancelListener(this));
    }

    @Override
    public final void onBackPressed() {
        // Overridden so that back goes through cancelRegistration and the callback hears of it,
        // instead of a plain cancel.
        cancelRegistration();
    }

    final void cancelRegistration() {
        listener.onCancelled();
        dismiss();
    }
}
