/*
 * Tests what a run uploads and how the track screen shows it, signed in against the local server.
 * One test records a run, then opens the track, shares it and opens the web page. The other opens
 * the track screen with no run and checks the placeholders.
 */
package com.runner;

import static com.runner.TestSupport.text;
import static com.runner.RunTest.LAT;
import static com.runner.RunTest.LON;
import static com.runner.RunTest.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/** 10 m to the north, in degrees of latitude */
	static final double M10 = 0.00009;

	/**
	 * Opens the track screen and waits until the track request is done.
	 */
	static void openTrack(RunnerActivity activity) throws Exception {
		TestSupport.select(activity, R.id.trackItem);
		// The loading bar is hidden once the server's answer is shown. Up to 10 s is allowed.
		TestSupport.waitFor(() -> activity.findViewById(R.id.loadTrackProgressBar).getVisibility() == View.GONE, 10000);
	}

	@Test
	public void runUploadsTenFixesThatTheTrackScreenShowsSharesAndLinks() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signUp(activity, "track@runner.test", "pw", null);
		TestSupport.start(activity);
		// Eleven polls, 10 m and 6 s apart. The first poll only sets the reference, which leaves
		// ten uploaded fixes.
		for (int i = 0; i <= 10; i++) {
			TestSupport.poll(TestSupport.fix(LAT + i * M10, LON, T0 + i * 6000));
		}
		activity.findViewById(R.id.stopButton).performClick();

		openTrack(activity);
		assertEquals(View.GONE, RunnerActivity.errorInternetView.getVisibility());
		assertTrue(text(activity.findViewById(R.id.trackNameLabel)).startsWith(activity.getString(R.string.trackNumString)));
		// Ten fixes 10 m apart span nine gaps, which matches the 90 shown.
		assertEquals("(90)", text(activity.findViewById(R.id.trackDistanceLabel)));
		assertTrue(text(activity.findViewById(R.id.trackStartDateLabel)).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(((ImageView) activity.findViewById(R.id.trackImageView)).getDrawable());

		activity.findViewById(R.id.shareTrackButton).performClick();
		AlertDialog openWindow = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.allowShareTrackString), shadowOf(openWindow).getMessage().toString());
		openWindow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The window id is set only after the server answers, so the test waits for it to become
		// positive.
		TestSupport.waitFor(() -> RunnerActivity.gWindowId > 0, 5000);
		// The started activity wraps the send intent in its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is built from the window id and the track number.
		assertEquals("You can view my tracks in  http://tracksite.example/tr" + RunnerActivity.gWindowId + "r"
				+ RunnerActivity.gTrackNum, share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.moreInfButton).performClick();
		// The more-info page is opened with the session id that the app got from the server.
		assertTrue(RunnerActivity.phpSessId.length() > 0);
		assertEquals("http://tracksite.example/tracking.php?PHPSESSID=" + RunnerActivity.phpSessId,
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.mainView));
	}

	@Test
	public void trackScreenWithNoTrackShowsDashes() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signUp(activity, "notrack@runner.test", "pw", null);
		openTrack(activity);
		assertEquals("-", text(activity.findViewById(R.id.trackNameLabel)));
		assertEquals("-", text(activity.findViewById(R.id.trackDistanceLabel)));
		// With no track, the labels show dashes and the no-data toast appears.
		assertEquals(activity.getString(R.string.noDataString), ShadowToast.getTextOfLatestToast());
	}
}
