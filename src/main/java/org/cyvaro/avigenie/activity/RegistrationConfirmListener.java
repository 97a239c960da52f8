package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog, then reports it as dismissed to the registration activity.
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
        dialog.dismiss();
        activity.onDismissed();
    }

}
