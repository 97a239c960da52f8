/*
 * Unchecked exception that carries an error message together with the nearby activity.
 */
package org.cyvaro.avigenie.activity;

final class NearbyException extends RuntimeException
{
    final NearbyActivity activity;

    public NearbyException(NearbyActivity a, String message)
    {
        super(message);
        activity = a;
    }


}
