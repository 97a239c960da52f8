package org.cyvaro.avigenie.geo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.stubs.Start;
import org.cyvaro.avigenie.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {

	@Test
	public void probe() throws Exception {
		StubServer.start();
		AVIGenieApplication app = (AVIGenieApplication) RuntimeEnvironment.getApplication();
		app.setBooleanPref(app.getString(R.string.settings_key_disclaimer_accepted), true);
		Activity nearby = Start.launch(app);
		System.out.println("Screen: " + nearby);
		nearby.onOptionsItemSelected(new RoboMenuItem(R.id.map_search));
		Activity search = Start.follow(app, shadowOf(app).getNextStartedActivity());
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + search + " " + search.getTitle());
		print(search.getWindow().getDecorView());
		org.robolectric.shadows.ShadowActivity sa = shadowOf(search);
		System.out.println("menu " + sa.clickMenuItem(R.id.attributions));
		android.content.Intent at = shadowOf(app).getNextStartedActivity();
		System.out.println("attr " + at.getStringArrayListExtra("org.cyvaro.avigenie.attributions"));
		Activity attr = Start.follow(app, at);
		print(attr.getWindow().getDecorView());
		ListView list = ((android.app.ListActivity) search).getListView();
		list.performItemClick(null, 0, 0);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) System.out.println("item " + d.getListView().getAdapter().getItem(i));
		shadowOf(d).clickOnItem(2);
		System.out.println("web " + shadowOf(app).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(4);
		System.out.println("tel " + shadowOf(app).getNextStartedActivity());
		((android.widget.EditText) search.findViewById(R.id.mapsearch_edittext_search)).setText("bank");
		search.findViewById(R.id.search_button).performClick();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + search.getTitle());
		print(search.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getVisibility() + " " + ((TextView) view).getText());
		if (view instanceof ListView) {
			ListView l = (ListView) view;
			for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("  row " + l.getAdapter().getItem(i));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
