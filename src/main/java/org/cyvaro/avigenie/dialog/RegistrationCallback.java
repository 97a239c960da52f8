/*
 * Checks an entered email and key, and learns how the registration ended.
 */
package org.cyvaro.avigenie.dialog;

public interface RegistrationCallback {
    boolean isValid(String email, String key);

    void onDismissed();

    void onCancelled();
}
