/*
 * Receives the chosen radius row, or notice that the picker was cancelled.
 */
package org.cyvaro.avigenie.dialog;

public interface RadiusPickerCallback {
    void onRadiusSelected(int which);
    void onCancelled();
}
