/*
 * Checks that a made-up registration key is refused. The activity shows its invalid message, keeps
 * the form open and does not finish. The licence file's bytes stay the same before and after.
 */
package org.cyvaro.avigenie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.cyvaro.avigenie.activity.RegistrationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Test
	public void madeUpKeyIsRefusedAndNoLicenceWritten() throws Exception {
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		File licence = new File(AVIGenieApplication.getAppDirectory(), activity.getString(R.string.product_code) + ".dat");
		// An absent licence file counts as zero bytes, so the last comparison works whether or not
		// a file existed beforehand.
		byte[] before = licence.exists() ? Files.readAllBytes(licence.toPath()) : new byte[0];

		// Pressing OK on the latest alert and idling the main looper lets the form dialog appear
		// before it is fetched as the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.registration_email)).setText("walker@example.com");
		((EditText) form.findViewById(R.id.registration_key)).setText("12345-67890");
		form.findViewById(R.id.ok_button).performClick();

		assertEquals(activity.getString(R.string.registration_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The form stays open so the key can be typed again.
		assertTrue(form.isShowing());
		assertFalse(activity.isFinishing());
		assertArrayEquals(before, licence.exists() ? Files.readAllBytes(licence.toPath()) : new byte[0]);
	}
}
