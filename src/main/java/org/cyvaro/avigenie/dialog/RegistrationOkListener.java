/*
 * Validates the entered email and key through the registration callback when OK is pressed.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;
import android.widget.EditText;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;

final class RegistrationOkListener implements View.OnClickListener {
    final RegistrationDialog owner;

    RegistrationOkListener(RegistrationDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        EditText emailBox = (EditText) owner.findViewById(R.id.registration_email);
        EditText keyBox = (EditText) owner.findViewById(R.id.registration_key);
        // Both values are trimmed, so surrounding spaces never reach isValid.
        String email = emailBox.getText().toString().trim();
        String key = keyBox.getText().toString().trim();

        // On success the dialog closes, and onDismissed waits for the success message to close. On
        // failure the dialog stays open, shows an error and moves focus back to the email field.
        if (owner.listener.isValid(email, key)) {
            owner.dismiss();
            FileUtils.showMessage(owner.getContext(), R.string.registration_title, R.string.registration_successful, new RegistrationDismissListener(owner));
        } else {
            FileUtils.showMessage(owner.getContext(), R.string.registration_title, R.string.registration_invalid, null);
            owner.findViewById(R.id.registration_email).requestFocus();
        }
    }
}
