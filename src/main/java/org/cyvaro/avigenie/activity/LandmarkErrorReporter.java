/*
 * Runnable that, when run, shows the stored text through the landmarks helper as a message titled
 * "Error".
 */
package org.cyvaro.avigenie.activity;

final class LandmarkErrorReporter implements Runnable {
    final AbstractLandmarksActivityHelper helper;
    private final String message;

    LandmarkErrorReporter(AbstractLandmarksActivityHelper landmarksActivityHelper, String msg) {
        helper = landmarksActivityHelper;
        message = msg;
    }

    @Override
    public final void run() {
        helper.showMessage("Error", message);
    }
}
