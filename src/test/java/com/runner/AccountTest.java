/*
 * Tests sign-up, sign-in, sign-out and device settings against the local server that TestSupport
 * starts. Captcha numbers come from the server's output, and results are read from
 * RunnerActivity's statics, the dialogs, the toasts and the default preferences. Each test
 * launches afresh, so accounts created by earlier tests stay on the server, while the app's
 * statics start over.
 */
package com.runner;

import static com.runner.TestSupport.text;
import static com.runner.RunTest.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Checks connectStatus and that the four account buttons match it. Sign-in and sign-up are
	 * visible only when signed out, and sign-out and settings only when signed in.
	 */
	static void assertSignedIn(RunnerActivity activity, boolean signedIn) {
		assertEquals(signedIn, RunnerActivity.connectStatus);
		int in = signedIn ? View.VISIBLE : View.GONE, out = signedIn ? View.GONE : View.VISIBLE;
		assertEquals(out, activity.findViewById(R.id.signinButton).getVisibility());
		assertEquals(out, activity.findViewById(R.id.signupButton).getVisibility());
		assertEquals(in, activity.findViewById(R.id.signoutButton).getVisibility());
		assertEquals(in, activity.findViewById(R.id.settingsButton).getVisibility());
	}

	@Test
	public void signUpWithTheServersCaptchaSignsInAndSavesTheLogin() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		// A null number makes signUp type the captcha number that the server logged, so this
		// sign-up succeeds.
		TestSupport.signUp(activity, "up@runner.test", "pw1", null);
		assertSignedIn(activity, true);
		assertFalse(RunnerActivity.signupDlg.isShowing());
		// The three device names come from the server's answer at sign-up.
		assertArrayEquals(new String[] {"My phone", "My tablet", "My watch"}, RunnerActivity.devicesNames);
		assertEquals("up@runner.test", preferences().getString("login", ""));
		assertEquals("pw1", preferences().getString("password", ""));
	}

	@Test
	public void signUpChecksItsFieldsAndShowsTheServersErrors() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signUp(activity, "twice@runner.test", "pw", null);
		// The account is created and then signed out so that it exists for the already-registered
		// check at the end.
		activity.findViewById(R.id.signoutButton).performClick();

		TestSupport.signUp(activity, "", "pw", null);
		assertEquals("Enter your e-mail and password", ShadowToast.getTextOfLatestToast());
		// A blank captcha fails before the server is asked, with its own toast.
		TestSupport.signUp(activity, "new@runner.test", "pw", " ");
		assertEquals("You need to enter the numbers from the picture", ShadowToast.getTextOfLatestToast());
		((CheckBox) RunnerActivity.signupDlg.findViewById(R.id.userAgreement)).setChecked(false);
		((EditText) RunnerActivity.signupDlg.findViewById(R.id.captchaText)).setText("123");
		// The e-mail and password typed before are still in the dialog. Only the agreement box is
		// unchecked, so it is the one check that fails.
		RunnerActivity.signupDlg.findViewById(R.id.okSingupButton).performClick();
		assertEquals("You must accept the terms of the User Agreement to continue", ShadowToast.getTextOfLatestToast());

		TestSupport.signUp(activity, "new@runner.test", "pw", "1");
		assertEquals(activity.getString(R.string.wrongNumberString), ShadowToast.getTextOfLatestToast());
		// A wrong number makes the app fetch a new captcha. The test waits up to 5 s for the hash
		// to change away from the one it saw.
		String firstCaptcha = RunnerActivity.capchaHash;
		TestSupport.waitFor(() -> !firstCaptcha.equals(RunnerActivity.capchaHash), 5000);

		// Signing up with an existing account shows the server's error and leaves the user signed
		// out.
		TestSupport.signUp(activity, "twice@runner.test", "pw", null);
		assertEquals(activity.getString(R.string.alreadyRegisteredString), ShadowToast.getTextOfLatestToast());
		assertSignedIn(activity, false);
	}

	@Test
	public void autoSignInAtLaunchWithASavedLogin() throws Exception {
		// Sign-up saves the login and password. The next launch signs in with them on its own,
		// which may finish only after the looper has run, hence the wait.
		TestSupport.signUp(TestSupport.launch(), "auto@runner.test", "pw3", null);
		RunnerActivity activity = TestSupport.launch();
		TestSupport.waitFor(() -> RunnerActivity.connectStatus, 5000);
		assertSignedIn(activity, true);
		assertEquals("auto@runner.test", RunnerActivity.login);
	}

	@Test
	public void signOutTakesANewSession() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signUp(activity, "out@runner.test", "pw", null);
		// The id is zeroed first, so a non-zero id afterwards shows that signing out took a new
		// session.
		RunnerActivity.sessionId = 0;
		activity.findViewById(R.id.signoutButton).performClick();
		assertSignedIn(activity, false);
		assertNotEquals(0, RunnerActivity.sessionId);
	}

	@Test
	public void deviceSettingsShowTheAccountsDevicesAndSaveTheChoice() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signUp(activity, "dev@runner.test", "pw", null);
		activity.findViewById(R.id.settingsButton).performClick();
		assertTrue(RunnerActivity.selectDeviceDlg.isShowing());
		assertEquals("dev@runner.test", text(RunnerActivity.selectDeviceDlg.findViewById(R.id.emailTextView)));
		Spinner devices = (Spinner) RunnerActivity.selectDeviceDlg.findViewById(R.id.devicesList);
		assertEquals(3, devices.getCount());
		assertEquals("My phone", devices.getSelectedItem());
		// Spinner index 2 is what the OK button saves as deviceNum.
		devices.setSelection(2);
		((CheckBox) RunnerActivity.selectDeviceDlg.findViewById(R.id.saveTrackCheckBox)).setChecked(false);
		RunnerActivity.sessionId = 0;
		RunnerActivity.selectDeviceDlg.findViewById(R.id.okSettingButton).performClick();
		assertEquals(2, preferences().getInt("deviceNum", 0));
		assertFalse(preferences().getBoolean("saveTrack", true));
		assertNotEquals(0, RunnerActivity.sessionId);
	}

	@Test
	public void signInErrorsShowTheirMessages() throws Exception {
		TestSupport.signUp(TestSupport.launch(), "err@runner.test", "right", null);
		// Clearing the preferences drops the saved login, so the launch does not sign in by itself
		// and the dialog's sign-ins are the ones tested.
		TestSupport.clearPreferences();
		RunnerActivity activity = TestSupport.launch();
		TestSupport.signIn(activity, "err@runner.test", "wrong", true, true);
		assertEquals(activity.getString(R.string.invalidPassString), ShadowToast.getTextOfLatestToast());
		TestSupport.signIn(activity, "nobody@runner.test", "right", true, true);
		assertEquals(activity.getString(R.string.notRegString), ShadowToast.getTextOfLatestToast());
		// Stopping the server makes the next sign-in fail to connect. The finally block restarts
		// it so that later code still reaches a server.
		TestSupport.stopServer();
		try {
			TestSupport.signIn(activity, "err@runner.test", "right", true, true);
			assertEquals(activity.getString(R.string.donotconnectionString), ShadowToast.getTextOfLatestToast());
		} finally {
			TestSupport.startServer();
		}
		// None of the three failures signed in, and the dialog stays open for another try.
		assertSignedIn(activity, false);
		assertTrue(RunnerActivity.signinDlg.isShowing());
	}
}
