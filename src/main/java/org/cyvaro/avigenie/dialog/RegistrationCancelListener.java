/*
 * Routes the Cancel button to cancelRegistration, which notifies the callback and then dismisses
 * the dialog.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

final class RegistrationCancelListener implements View.OnClickListener {
    final RegistrationDialog owner;

    RegistrationCancelListener(RegistrationDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.cancelRegistration();
    }
}
