/*
 * Passes a cancelled dialog, for example one closed by the back key, on to the registration
 * activity's onCancelled.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class RegistrationCancelListener implements
        DialogInterface.OnCancelListener
{
    final RegistrationActivity activity;

    RegistrationCancelListener(RegistrationActivity a)
    {
        activity = a;
    }


    public final void onCancel(DialogInterface dialog)
    {
        activity.onCancelled();
    }

}
