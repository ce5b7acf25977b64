/*
 * Gives the tests the device side of the app: launching with reset statics, starting the service,
 * feeding GPS fixes, opening menu items and filling the sign-in and sign-up dialogs. It also runs
 * the local tracking server as a child process and reads captcha numbers from its output. Most
 * helpers end in waitFor, which runs the main looper until a condition holds, because the app's
 * results arrive as work posted to that looper.
 */
package com.runner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the phone's part for the tests, and starts the tracking server stand-in. */
final class TestSupport {

	/** The captcha numbers that the stand-in issued, by captcha id */
	static final Map<String, String> captchas = new ConcurrentHashMap<>();
	/**
	 * Null while no server is running. startServer and stopServer keep this rule.
	 */
	static Process server;

	/**
	 * Does nothing if a server is already running, so every launch can call it.
	 */
	static void startServer() throws Exception {
		if (server != null) return;
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/TrackServer.java",
				System.getProperty("trackServerKeyStore")).redirectErrorStream(true).start();
		// The hook keeps its own reference because stopServer may set the field to null first.
		Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { // the next test class's server takes the ports
			started.destroy();
			try {
				started.waitFor();
			} catch (InterruptedException e) {
			}
		}));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the first line of output, which must be ready, or the test fails with that
		// line.
		String line = out.readLine();
		assertTrue("stand-in server: " + line, "ready".equals(line));
		// Drains the rest of the output on its own thread and records each line of the form
		// captcha, id, number into captchas. Reading the output also keeps the pipe from filling
		// up.
		new Thread(() -> {
			try {
				for (String l = out.readLine(); l != null; l = out.readLine()) {
					if (l.startsWith("captcha ")) captchas.put(l.split(" ")[1], l.split(" ")[2]);
				}
			} catch (Exception e) {
			}
		}).start();
	}

	/**
	 * Requires a running server. Setting the field to null lets the next startServer launch a new
	 * one.
	 */
	static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		server = null;
	}

	/** A new start of the app, as a new process: a run left going is ended, statics start over */
	static RunnerActivity launch() throws Exception {
		startServer();
		// The stop flag asks running tasks to end. The brief sleep gives them a chance to notice
		// it.
		RunnerService.stop = true;
		Thread.sleep(50);
		while (true) { // a task that ends no longer queues the next one
			AsyncTask<?, ?, ?> counter = RunnerService.counterTask, gps = RunnerService.gpsTask;
			for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[] {counter, gps}) {
				try {
					if (task != null) task.get(10, TimeUnit.SECONDS);
				} catch (CancellationException e) {
				}
			}
			// Waiting stops only when neither field changed during a pass, because a task ending
			// as this pass began may already have queued a replacement.
			if (counter == RunnerService.counterTask && gps == RunnerService.gpsTask) break;
		}
		RunnerService.counterTask = null;
		RunnerService.gpsTask = null;
		// These statics are reset to their starting values, as a new process would have them.
		RunnerService.curTime = 0;
		RunnerService.userdata = 0;
		RunnerActivity.deviceNum = 0;
		RunnerActivity.saveTrack = true;
		RunnerActivity.rememberPassword = true;
		RunnerActivity.autoLogin = true;
		RunnerActivity.connectStatus = false;
		RunnerActivity.login = "";
		RunnerActivity.password = "";
		RunnerActivity.devicesNames = null;
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(RunnerActivity.class).setup().get();
	}

	static boolean finished(AsyncTask<?, ?, ?> task) {
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static String text(RunnerActivity activity, int id) {
		return text(activity.findViewById(id));
	}

	static void clearPreferences() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** Lets the main looper run, as the phone does, until the condition holds */
	static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// The condition is checked after each idle, so even a zero timeout checks it once.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling the main looper runs posted UI work, such as the results of background tasks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void sleep(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Keeps the looper running while it waits, unlike Thread.sleep. The extra 1000 ms keeps
		// the deadline from failing first.
		waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	/** Start, and the phone starting the service that it asks for */
	static void start(RunnerActivity activity) {
		activity.findViewById(R.id.startButton).performClick();
		// Robolectric only records the service request, so the service is built from that intent
		// and started here.
		Intent intent = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(RunnerService.class, intent).create().startCommand(0, 1);
	}

	static Location fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	/** The GPS answers the next poll with this fix; returns once the poll's results are shown */
	static void poll(Location fix) throws InterruptedException {
		// The current task is captured before waiting, so it is the one whose finish marks this
		// fix as handled.
		shadowOf(RunnerService.mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AsyncTask<?, ?, ?> task = RunnerService.gpsTask;
		waitFor(() -> finished(task), 9000);
	}

	static void select(RunnerActivity activity, int itemId) {
		// Builds a fresh menu each time, filled by the activity, so the item ids match its own.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** Sign up through the dialog, reading the captcha number that the server issued */
	static void signUp(RunnerActivity activity, String login, String password, String number) throws Exception {
		// The hash is cleared first so that the wait cannot match the captcha of an earlier
		// dialog.
		RunnerActivity.capchaHash = null;
		activity.findViewById(R.id.signupButton).performClick();
		// The app's hash and the server's logged number arrive on different threads, so the test
		// waits until both are there.
		waitFor(() -> RunnerActivity.capchaHash != null && captchas.containsKey(RunnerActivity.capchaHash), 5000);
		((EditText) RunnerActivity.signupDlg.findViewById(R.id.emailSignupText)).setText(login);
		((EditText) RunnerActivity.signupDlg.findViewById(R.id.passwordSignupText)).setText(password);
		((EditText) RunnerActivity.signupDlg.findViewById(R.id.captchaText))
				.setText(number != null ? number : captchas.get(RunnerActivity.capchaHash));
		((CheckBox) RunnerActivity.signupDlg.findViewById(R.id.userAgreement)).setChecked(true);
		RunnerActivity.signupDlg.findViewById(R.id.okSingupButton).performClick();
		// The hidden progress bar shows that the server's answer has been handled.
		waitFor(() -> RunnerActivity.signupDlg.findViewById(R.id.loginSignupProgressBar).getVisibility() != View.VISIBLE, 5000);
	}

	/** Sign in through the login dialog */
	static void signIn(RunnerActivity activity, String login, String password, boolean remember, boolean auto)
			throws Exception {
		activity.findViewById(R.id.signinButton).performClick();
		((EditText) RunnerActivity.signinDlg.findViewById(R.id.emailText)).setText(login);
		((EditText) RunnerActivity.signinDlg.findViewById(R.id.passwordText)).setText(password);
		((CheckBox) RunnerActivity.signinDlg.findViewById(R.id.rememberPassword)).setChecked(remember);
		((CheckBox) RunnerActivity.signinDlg.findViewById(R.id.autoLoginCheckBox)).setChecked(auto);
		RunnerActivity.signinDlg.findViewById(R.id.okLoginButton).performClick();
		// The hidden progress bar shows that the server's answer has been handled, whether it
		// failed or not.
		waitFor(() -> RunnerActivity.signinDlg.findViewById(R.id.loginProgressBar).getVisibility() != View.VISIBLE, 5000);
	}
}
