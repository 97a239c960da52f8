/*
 * Reports onDismissed to the registration callback when the success message shown after a valid
 * key is closed.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

final class RegistrationDismissListener implements DialogInterface.OnDismissListener {
    final RegistrationDialog owner;

    RegistrationDismissListener(RegistrationDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.listener.onDismissed();
    }
}
