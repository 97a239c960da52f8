package org.cyvaro.avigenie.stubs;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * The device's part in one of Android's target-gated changes, which the host Robolectric enables
 * whatever the app targets: SharedPreferences.Editor.clear() tells listeners of a null key only
 * to apps that target Android 11 (R) or later.
 */
@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class ShadowCompatChanges extends ShadowCompatibility {

	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long changeId) {
		if (changeId == CALLBACK_ON_CLEAR_CHANGE) {
			return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
		}
		return ShadowCompatibility.isChangeEnabled(changeId);
	}
}
