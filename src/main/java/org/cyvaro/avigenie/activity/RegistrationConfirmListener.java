/*
 * Button handler in the registration flow that ignores which button was pressed and hands the
 * activity to the static showLicenseDialog.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog, then opens the licence dialog.
 */
final class RegistrationConfirmListener implements
        DialogInterface.OnClickListener
{
    final RegistrationActivity activity;

    RegistrationConfirmListener(RegistrationActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        // Dismissing first means the licence dialog is not stacked over this one.
        dialog.dismiss();
        RegistrationActivity.showLicenseDialog(activity);
    }

}
