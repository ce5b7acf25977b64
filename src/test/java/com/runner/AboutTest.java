/*
 * Tests the about dialog, the ad banner and the back key on a launched RunnerActivity, checking
 * saved preferences, started intents, toasts and dialogs. Every test begins with
 * TestSupport.launch, which resets the shared statics, so no test depends on state left by
 * another.
 */
package com.runner;

import static com.runner.RunTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutDialogSavesTheSettingsAndSendsTheLinks() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.select(activity, R.id.settingsItem);
		assertTrue(RunnerActivity.likeDlg.isShowing());
		// The prefix is fixed. The text after it comes from the saved thanks preference, which
		// SignInTest checks.
		assertTrue(TestSupport.text(RunnerActivity.likeDlg.findViewById(R.id.thanksLabel)).startsWith("We are very grateful: "));
		((RadioGroup) RunnerActivity.likeDlg.findViewById(R.id.measure_of_speed)).check(R.id.miles_per_h);
		// Checking the miles button stores 1 at once, while the dialog is still open. The relaunch
		// at the end reads that 1 back into measureOfSpeed.
		assertEquals(1, preferences().getInt("measure_of_speed", 0));
		((CheckBox) RunnerActivity.likeDlg.findViewById(R.id.show_ads)).setChecked(false);
		assertFalse(preferences().getBoolean("show_ads", true));

		String[] links = {"market://details?id=com.bbrather.donate", "market://details?id=com.runner",
				"http://www.facebook.com/tracksitepage"};
		int[] buttons = {R.id.donateButton, R.id.ratingButton, R.id.likeButton};
		// Buttons and links pair up by index, and each click must produce the next started
		// activity, so both arrays must stay in the same order.
		for (int i = 0; i < 3; i++) {
			RunnerActivity.likeDlg.findViewById(buttons[i]).performClick();
			assertEquals(links[i], shadowOf(activity).getNextStartedActivity().getDataString());
		}
		TestSupport.launch();
		assertEquals(1, RunnerActivity.measureOfSpeed);
	}

	@Test
	public void adViewGetsARequestAndHidesWhenAdsAreOff() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		assertEquals("Ad", TestSupport.text(adView));
		assertEquals(View.VISIBLE, adView.getVisibility());
		// The preference is read only at launch, so the change shows only on the relaunched
		// activity and the first banner is not checked again.
		preferences().edit().putBoolean("show_ads", false).commit();
		activity = TestSupport.launch();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void backAsksBeforeExitAndReturnsFromOtherScreens() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		// With no run going, back only shows the exit toast and opens no dialog.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exitToastLabel), ShadowToast.getTextOfLatestToast());

		TestSupport.select(activity, R.id.statisticsItem);
		MenuBuilder menu = new MenuBuilder(activity);
		// An item made with android.R.id.home stands for the action bar's up button, which leaves
		// the statistics screen for the main one.
		activity.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Home"));
		assertNotNull(activity.findViewById(R.id.mainView));

		TestSupport.start(activity);
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop tracking and exit", shadowOf(exit).getTitle().toString());
		// The negative button keeps the run going. The exit item must then open a new dialog, and
		// RunnerService.stop stays false because nothing ended the run.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.select(activity, R.id.exitItem);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != exit && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(RunnerService.stop);
	}
}
