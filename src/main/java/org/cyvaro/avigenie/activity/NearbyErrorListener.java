/*
 * Turns an error report into a thrown NearbyException that carries the error text, and drops the
 * source argument.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.listeners.ErrorListener;

final class NearbyErrorListener implements ErrorListener
{
    final NearbyActivity activity;

    NearbyErrorListener(NearbyActivity a)
    {
        activity = a;
    }


    public final void onError(String source, String errorText)
    {
        // Unchecked, so it propagates up through whatever called onError.
        throw new NearbyException(activity, errorText);
    }

}
