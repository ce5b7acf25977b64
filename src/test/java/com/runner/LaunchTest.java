/*
 * Checks the state of a fresh launch and that each screen and dialog can be opened from the menu
 * and the main screen. It goes main screen, statistics, back, then the track item, which asks for
 * sign-in while signed out, and then the logo and sign-up dialogs.
 */
package com.runner;

import static com.runner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsMainScreenAndEveryScreenOpens() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		// A fresh launch shows zero time, distance and speed in the default km units.
		assertEquals("0:00:00", text(activity, R.id.timeLabel));
		assertEquals("0.000 km", text(activity, R.id.distanceLabel));
		assertEquals("0.0 m/s", text(activity, R.id.speedLabel));
		for (int id : new int[] {R.id.startButton, R.id.signinButton, R.id.signupButton}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.signoutButton).getVisibility());
		assertNotNull(activity.getSupportActionBar());
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// The activity inflates four items into the MenuBuilder, which stands in for the action
		// bar's menu.
		assertEquals(4, menu.size());
		assertEquals("Statistics", menu.findItem(R.id.statisticsItem).getTitle().toString());

		TestSupport.select(activity, R.id.statisticsItem);
		assertNotNull(activity.findViewById(R.id.statisticsView));
		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.mainView));

		TestSupport.select(activity, R.id.trackItem);
		AlertDialog signInFirst = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.pleaseSignInString), shadowOf(signInFirst).getMessage().toString());
		// The positive button leads to the sign-in dialog. It may show only after queued
		// main-looper work runs, so the test waits for it.
		signInFirst.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> RunnerActivity.signinDlg.isShowing(), 1000);

		// The logo opens the same about dialog that the settings item opens.
		activity.findViewById(R.id.logoImageView2).performClick();
		assertTrue(RunnerActivity.likeDlg.isShowing());
		activity.findViewById(R.id.signupButton).performClick();
		assertTrue(RunnerActivity.signupDlg.isShowing());
	}
}
