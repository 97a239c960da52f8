/*
 * Receives the prompt dialog itself when its OK or Cancel button is pressed.
 */
package org.cyvaro.avigenie.dialog;

public interface PromptCallback {
    void onConfirm(PromptDialog dialog);
    void onReject(PromptDialog dialog);
}
