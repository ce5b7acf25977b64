/*
 * Tests sign-in from the dialog on a fresh account, and then an automatic sign-in with a stale
 * saved password. It checks which login, password and settings end up in RunnerActivity's statics
 * and in the preferences, depending on the remember and auto boxes.
 */
package com.runner;

import static com.runner.AccountTest.assertSignedIn;
import static com.runner.TestSupport.text;
import static com.runner.RunTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Alone in its class, so that its first sign-in is the first one since the app's process started */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInFromTheDialogKeepsTheLoginAndSavesItAsTheBoxesSay() throws Exception {
		TestSupport.signUp(TestSupport.launch(), "in@runner.test", "pw2", null);
		// The cleared preferences hold no login, so the next launch does not sign in by itself.
		TestSupport.clearPreferences();
		RunnerActivity activity = TestSupport.launch();
		// The remember box is checked and the auto box is not, so autoLogin is saved as false.
		TestSupport.signIn(activity, "in@runner.test", "pw2", true, false);
		assertSignedIn(activity, true);
		assertFalse(RunnerActivity.signinDlg.isShowing());
		assertEquals("in@runner.test", RunnerActivity.login);
		assertEquals("in@runner.test", preferences().getString("login", ""));
		assertFalse(preferences().getBoolean("autoLogin", true));
		// With a false default, a true here means the sign-in wrote show_ads.
		assertTrue(preferences().getBoolean("show_ads", false));
		assertEquals(3, RunnerActivity.devicesNames.length);
		String thanks = preferences().getString("thanks", "");
		assertFalse(thanks.isEmpty());
		assertEquals("We are very grateful: " + thanks, text(RunnerActivity.likeDlg.findViewById(R.id.thanksLabel)));

		// after a failed auto sign-in, the dialog's sign-in is kept as well
		preferences().edit().putBoolean("autoLogin", true).putString("password", "old").commit();
		// The relaunch signs in by itself with the stale password and must fail with the
		// invalid-password toast before the dialog is used.
		RunnerActivity relaunched = TestSupport.launch();
		TestSupport.waitFor(() -> relaunched.getString(R.string.invalidPassString).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// With the remember box unchecked, the password is kept only in memory and the saved login
		// is cleared.
		TestSupport.signIn(relaunched, "in@runner.test", "pw2", false, false);
		assertFalse(RunnerActivity.signinDlg.isShowing());
		assertEquals("pw2", RunnerActivity.password);
		assertEquals("", preferences().getString("login", ""));
	}
}
