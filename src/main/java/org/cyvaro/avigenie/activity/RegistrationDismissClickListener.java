/*
 * Button handler that closes the dialog and then treats the press as a cancel, ending in the same
 * onCancelled call as a cancel.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class RegistrationDismissClickListener implements
        DialogInterface.OnClickListener
{
    final RegistrationActivity activity;

    RegistrationDismissClickListener(RegistrationActivity a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.onCancelled();
    }

}
