/*
 * Lets the radius dialog's host react to the dialog's buttons and to its focus changes.
 */
package org.cyvaro.avigenie.dialog;

public interface RadiusControlCallback {
    void onWindowFocus(boolean focus);
    void onIncrease();
    void onDecrease();
}
