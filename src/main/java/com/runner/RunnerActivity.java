/*
 * Main screen of a running tracker. It starts, pauses and stops a background service, and that
 * service's static fields hold the live figures for the current run. It keeps a ten-run history
 * and all-time totals in the default SharedPreferences. It also talks to a web server through
 * AsyncTasks to log in, sign up with a captcha, open a track for sharing and fetch the latest
 * track with its map image. Every click is routed through one onClick that tests the view id. The
 * options menu swaps the content view between the main, statistics and track layouts. Because each
 * setContentView(R.layout.main) inflates fresh views, setMainView must follow it to re-fetch the
 * static view references and rebind the listeners.
 */
package com.runner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * The activity is its own click listener for screen buttons and dialog buttons alike. In onClick
 * each id test is a separate if rather than else-if, so every test runs on each click and only the
 * matching one acts.
 */
public class RunnerActivity extends ActionBarActivity implements
		OnClickListener {

	/**
	 * Built once in onCreate and reused by the start button, the stop button and onDestroy, so
	 * they all address the same service.
	 */
	public static Intent runnerService;

	// Dialogs
	public static Dialog signinDlg;
	public static Dialog signupDlg;
	public static Dialog selectDeviceDlg;
	/**
	 * The About dialog holds the credits text, the donate button, the ads checkbox and the unit
	 * radio group; it is opened from the logo or the settings menu item.
	 */
	public static Dialog likeDlg;
	/**
	 * Zero-based index into devicesNames, matching the spinner position; requests to the server
	 * send deviceNum + 1.
	 */
	public static int deviceNum = 0;
	/**
	 * -1 means no track has been loaded since the track screen was opened, 0 means the server
	 * reported the window closed, and a positive value is used in the share link; see the share
	 * branch in onClick.
	 */
	public static int gWindowId = -1;
	/**
	 * Stays -1 until TrackTask parses a track number; the share branch turns -1 into 0 before
	 * building the link.
	 */
	public static int gTrackNum = -1;
	/**
	 * Set from TrackTask's distance field, or 0 when that field is not an integer.
	 */
	public static int gDistance = -1;
	/**
	 * Persisted under "saveTrack" when the settings dialog is confirmed.
	 */
	public static boolean saveTrack = true;
	/**
	 * When false, onCreate does not load stored credentials and a manual login removes them from
	 * preferences.
	 */
	public static boolean rememberPassword = true;
	/**
	 * Takes effect only at the next onCreate, and only if a non-empty login was restored there.
	 */
	public static boolean autoLogin = true;
	/**
	 * True while the login started from onCreate is in flight. It lets RequestTask handle the
	 * result even though the sign-in dialog is not showing, and it stops the task from reading
	 * credentials out of the dialog.
	 */
	public static boolean startLogin = false;
	/**
	 * Set only by a successful login or signup and cleared by sign-out, exit or a failed
	 * connection. It decides whether the track menu item works and which account buttons
	 * setMainView shows.
	 */
	public static boolean connectStatus = false;
	/**
	 * Filled only when the statistics layout is shown; the reset branch and the bar click listener
	 * index these arrays 0..9.
	 */
	public static LinearLayout[] topLayout = new LinearLayout[10];
	public static LinearLayout[] bottomLayout = new LinearLayout[10];

	/**
	 * Regenerated as a random value in 1..99999 on start, sign-out and device change; it starts at
	 * 1.
	 */
	public static int sessionId = 1;

	// Strings
	public static String login = "";
	/**
	 * Holds the credentials of the last successful login or signup, or the remembered ones loaded
	 * at startup.
	 */
	public static String password = "";
	/**
	 * Shown as a toast when the caution image is tapped.
	 */
	public static String errorMessage = "";
	/**
	 * Extracted from TrackTask's response headers and appended to the more-info link.
	 */
	public static String phpSessId = "";
	/**
	 * Default credits text, replaced by the stored "thanks" preference and then by whatever
	 * RequestTask downloads.
	 */
	public static String thanksString = "Иван Петров, John Smith";
	/**
	 * 0 selects kilometres and 1 selects miles for the labels; persisted under "measure_of_speed".
	 */
	public static int measureOfSpeed = 0;
	public static String measureTitle = " km";
	public static float measureCoefficient = 1;

	// Captcha hash
	public static String capchaHash;
	/**
	 * One entry per track line of the last successful login or signup response; used as the
	 * spinner items in the settings dialog.
	 */
	public static String[] devicesNames;

	// Start date of the current run
	static String curDateStr;

	/**
	 * Restores settings and run history from preferences, builds the views, buttons and four
	 * dialogs once, and starts an auto-login when one is due. The dialogs must exist before any
	 * click handler or AsyncTask touches them, because they are used without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Load settings
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Each read falls back to the field's current value, so on first run the field
		// initializers act as defaults.
		saveTrack = settings.getBoolean("saveTrack", saveTrack);
		deviceNum = settings.getInt("deviceNum", deviceNum);
		rememberPassword = settings.getBoolean("rememberPassword",
				rememberPassword);
		autoLogin = settings.getBoolean("autoLogin", autoLogin);
		thanksString = settings.getString("thanks", thanksString);
		// A missing key means kilometres.
		measureOfSpeed = settings.getInt("measure_of_speed", 0);

		// Stored credentials are read only when remembering is enabled; otherwise the statics keep
		// their current values, which are empty on a fresh start.
		if (rememberPassword) {
			login = settings.getString("login", login);
			password = settings.getString("password", password);
		}

		// Auto-login needs both the flag and a restored login, so it never fires with empty
		// credentials.
		if (autoLogin) {
			if (!login.equals("")) {
				// Авто Логин
				startLogin = true;
				// The third parameter is posted as "version" by RequestTask.
				new RequestTask().execute(login, password, "1.08");
			}
		}

		// Slot 0 is the newest run and slot 9 the oldest. Keys carry the slot index as a suffix,
		// for example "lastTimeLength3". The "- -" date default splits on its space into two
		// parts, so the statistics labels always get a date and a time piece.
		for (int i = 0; i < 10; i++) {
			RunnerService.lastTimeAvgSpeed[i] = settings.getFloat("lastTimeAvgSpeed"+i, 0);
			RunnerService.lastTimeMaxSpeed[i] = settings.getFloat("lastTimeMaxSpeed"+i, 0);
			RunnerService.lastTimeLength[i] = settings.getFloat("lastTimeLength"+i, 0);
			RunnerService.lastTimeDuration[i] = settings.getLong("lastTimeDuration"+i, 0);
			RunnerService.lastTimeCalorie[i] = settings.getLong("lastTimeCalorie"+i, 0);
			RunnerService.lastTimeDate[i] = settings.getString("lastTimeDate"+i, "- -");
		}
		// All-time totals are stored as separate keys and updated only when a run is stopped or
		// the history is reset.
		RunnerService.allTimeAvgSpeed = settings.getFloat("allTimeAvgSpeed", 0);
		RunnerService.allTimeMaxSpeed = settings.getFloat("allTimeMaxSpeed", 0);
		RunnerService.allTimeLength = settings.getFloat("allTimeLength", 0);
		RunnerService.allTimeDuration = settings.getLong("allTimeDuration", 0);
		RunnerService.allTimeCalorie = settings.getLong("allTimeCalorie", 0);

		// Views
		counterView = (TextView) findViewById(R.id.timeLabel);
		errorGPSView = (TextView) findViewById(R.id.errorGPSLabel);
		errorInternetView = (TextView) findViewById(R.id.errorInternetLabel);
		distanceView = (TextView) findViewById(R.id.distanceLabel);
		speedView = (TextView) findViewById(R.id.speedLabel);

		// Location service
		runnerService = new Intent(this, RunnerService.class);

		// Buttons
		findViewById(R.id.startButton).setOnClickListener(this);
		findViewById(R.id.pauseButton).setOnClickListener(this);
		findViewById(R.id.resumeButton).setOnClickListener(this);
		findViewById(R.id.stopButton).setOnClickListener(this);

		// Login dialog
		signinDlg = new Dialog(this);
		// Created once and only shown or hidden later, so field values and listeners persist
		// between openings.
		signinDlg.setContentView(R.layout.logindlg);
		signinDlg.setTitle(getString(R.string.loginTitleString));
		signinDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Auto-login depends on stored credentials, so its checkbox is enabled only while
		// "remember password" is ticked.
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				signinDlg.findViewById(R.id.autoLoginCheckBox)
						.setEnabled(((CheckBox) signinDlg
								.findViewById(R.id.rememberPassword))
								.isChecked());
			}
		};
		((CheckBox) signinDlg.findViewById(R.id.rememberPassword))
				.setOnCheckedChangeListener(checkedListener);

		// Sign up dialog
		signupDlg = new Dialog(this);
		signupDlg.setContentView(R.layout.signupdlg);
		signupDlg.setTitle(getString(R.string.registrationTitleString));
		signupDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Thanks and like dialog
		likeDlg = new Dialog(this);
		// Filled to the whole screen, unlike the other dialogs, which wrap their content in
		// height.
		likeDlg.setContentView(R.layout.likedlg);
		likeDlg.setTitle("About");
		likeDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		((TextView) likeDlg.findViewById(R.id.thanksLabel))
				.setText("We are very grateful: " + thanksString);
		// Handled by the donate branch of onClick.
		likeDlg.findViewById(R.id.donateButton)
				.setOnClickListener(this);
		((CheckBox) likeDlg.findViewById(R.id.show_ads))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Written at once; onResume and setMainView read this flag to hide the ad
						// view.
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putBoolean("show_ads", isChecked);
						editor.commit();
					}
				});
		// The saved unit is checked before the listener is attached, so restoring it does not
		// write the preference back.
		if (measureOfSpeed == 0)
			((RadioGroup) likeDlg.findViewById(R.id.measure_of_speed))
					.check(R.id.km_per_h);
		else
			((RadioGroup) likeDlg.findViewById(R.id.measure_of_speed))
					.check(R.id.miles_per_h);
		((RadioGroup) likeDlg.findViewById(R.id.measure_of_speed))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							RadioGroup group,
							int checkedId) {
						// Only the two known ids write a value; any other id commits nothing and
						// leaves measureOfSpeed unchanged.
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = settings.edit();

						if (checkedId == R.id.km_per_h)
							editor.putInt("measure_of_speed", 0);
						if (checkedId == R.id.miles_per_h)
							editor.putInt("measure_of_speed", 1);
						editor.commit();
						// Re-read after commit so the static matches exactly what was stored.
						measureOfSpeed = settings.getInt("measure_of_speed", 0);

					}
				});

		// Select device dialog
		selectDeviceDlg = new Dialog(this);
		// Titled as the settings dialog; it holds the save-track checkbox, the device spinner and
		// the account e-mail.
		selectDeviceDlg.setContentView(R.layout.deviceselectdlg);
		selectDeviceDlg.setTitle(getString(R.string.settingsString));
		selectDeviceDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// These account buttons are also rebound in setMainView, because each main-layout
		// inflation creates new button views.
		findViewById(R.id.signinButton).setOnClickListener(this);
		findViewById(R.id.signoutButton).setOnClickListener(this);
		findViewById(R.id.signupButton).setOnClickListener(this);
		findViewById(R.id.settingsButton).setOnClickListener(this);

		// Tapping the logo opens the About dialog.
		logoImageView = (ImageView) findViewById(R.id.logoImageView2);
		logoImageView.setOnClickListener(this);

		((TextView) findViewById(R.id.distanceLabel))
				.setText(String.format("%2.3f %s", 0.0, "km"));
		((TextView) findViewById(R.id.speedLabel))
				.setText(String.format("%2.1f %s", 0.0, "m/s"));

		// Show ad
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// Skipped when the layout has no ad view.
		if (adView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		// Show menu
		ActionBar actionBar = getSupportActionBar();
		// The home/up arrow is routed to onBackPressed by onOptionsItemSelected.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Single dispatcher for every registered view: run controls, the history reset, account and
	 * settings dialogs, external links and track sharing. Several branches depend on a particular
	 * layout or dialog being current, because they look up views that exist only there.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startButton) {
			// The pattern has exactly one space between the date and the time, which the
			// statistics screen relies on when it splits the string into a date label and a time
			// label.
			long curDate = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			curDateStr = sdf.format(new Date(curDate));

			Random rnd = new Random();
			// nextInt(99999) returns 0..99998, so adding 1 gives 1..99999.
			sessionId = rnd.nextInt(99999) + 1;

			// Service statics are reset before startService so a new run does not carry distance,
			// speed, pause time or calories from the previous one.
			RunnerService.stop = false;
			RunnerService.pause = false;
			RunnerService.endGetCoordinates = true;
			RunnerService.counterTask = null;
			RunnerService.gpsTask = null;
			RunnerService.pauseTime = 0;
			RunnerService.distance = 0;
			RunnerService.speed = 0;
			RunnerService.maxSpeed = 0;
			RunnerService.prevLatitude = 0;
			RunnerService.prevLongitude = 0;
			RunnerService.calorie = 0;

			startService(runnerService);

			// While running, only pause and stop are offered; resume appears after a pause.
			this.findViewById(R.id.startButton)
					.setVisibility(View.GONE);
			this.findViewById(R.id.pauseButton)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.stopButton)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.resumeButton)
					.setVisibility(View.GONE);

		}
		if (v.getId() == R.id.pauseButton) {
			// Only the flag is flipped; the service reads it, and the buttons swap between pause
			// and resume.
			RunnerService.pause = true;
			this.findViewById(R.id.pauseButton)
					.setVisibility(View.GONE);
			this.findViewById(R.id.resumeButton)
					.setVisibility(View.VISIBLE);

		}
		if (v.getId() == R.id.resumeButton) {
			RunnerService.pause = false;
			this.findViewById(R.id.pauseButton)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.resumeButton)
					.setVisibility(View.GONE);
		}
		if (v.getId() == R.id.stopButton) {
			// The service's timer and GPS tasks are cancelled before the service is stopped.
			RunnerService.counterTask.cancel(true);
			RunnerService.gpsTask.cancel(true);

			stopService(runnerService);
			// Any failure while removing location updates is ignored, so the rest of the stop
			// sequence still resets the UI and saves the run.
			try {
				RunnerService.mLocationManager
						.removeUpdates(RunnerService.mLocationListener);
			} catch (Exception e) {
			}
			RunnerService.mLocationListener = null;

			// setMainView reads this flag to choose between showing live figures and zeroed
			// labels.
			RunnerService.stop = true;
			this.findViewById(R.id.startButton)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.pauseButton)
					.setVisibility(View.GONE);
			this.findViewById(R.id.stopButton).setVisibility(View.GONE);
			this.findViewById(R.id.resumeButton)
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.timeLabel)).setText("0:00:00");
			// Labels are reset in the selected unit. In each pair the second call writes the same
			// zero text through the format used elsewhere.
			if (measureOfSpeed == 0) {
				((TextView) findViewById(R.id.distanceLabel))
						.setText("0.000 km");
				((TextView) findViewById(R.id.speedLabel)).setText("0.0 m/s");
				((TextView) findViewById(R.id.distanceLabel))
						.setText(String.format("%2.3f %s", 0.0, "km"));
				((TextView) findViewById(R.id.speedLabel))
						.setText(String.format("%2.1f %s", 0.0, "m/s"));
			} else {
				((TextView) findViewById(R.id.distanceLabel))
						.setText("0.000 miles");
				((TextView) findViewById(R.id.speedLabel)).setText("0.0 mi/s");
				((TextView) findViewById(R.id.distanceLabel))
						.setText(String.format("%2.3f %s", 0.0, "miles"));
				((TextView) findViewById(R.id.speedLabel))
						.setText(String.format("%2.1f %s", 0.0, "mi/s"));
			}

			((TextView) findViewById(R.id.calorieLabel)).setText(" 0 cal");
			// Error labels are hidden so a finished run does not keep showing a GPS or connection
			// warning.
			errorGPSView.setVisibility(View.INVISIBLE);
			errorInternetView.setVisibility(View.INVISIBLE);
			
			// Shift the saved history and store this run as the latest one
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
			// Elapsed seconds exclude paused time. For example, curTime 1,000,000 ms, startTime
			// 100,000 ms and pauseTime 300,000 ms give 600 s. A negative result is clamped to 0.
			long lastTimeDuration =
					(RunnerService.curTime - RunnerService.startTime - RunnerService.pauseTime) / 1000;
			if (lastTimeDuration < 0) {lastTimeDuration = 0;}
			double lastTimeLength = RunnerService.distance;
			double lastTimeMaxSpeed = RunnerService.maxSpeed;
			double lastTimeAvgSpeed;
			// Average speed is 1000 × length / seconds, turning the km distance into m/s. For
			// example, 3 km in 600 s gives 5.0 m/s. A zero duration yields 0 instead of dividing
			// by zero.
			if (lastTimeDuration != 0) {
				lastTimeAvgSpeed = 1000 * lastTimeLength / lastTimeDuration;
			} else {
				lastTimeAvgSpeed = 0;
			}
			// Calories are truncated to a whole number for storage.
			long lastTimeCalorie = (long)RunnerService.calorie;

            // The shift runs from slot 9 down to slot 1, so each slot is copied before it is
            // overwritten. Slot 9's old run is dropped. Counting upward would copy slot 0 into
            // every slot.
            for (int i = 9; i > 0; i--) {
                RunnerService.lastTimeAvgSpeed[i] =
                        RunnerService.lastTimeAvgSpeed[i - 1];
                RunnerService.lastTimeMaxSpeed[i] =
                        RunnerService.lastTimeMaxSpeed[i - 1];
                RunnerService.lastTimeLength[i] =
                        RunnerService.lastTimeLength[i - 1];
                RunnerService.lastTimeDuration[i] =
                        RunnerService.lastTimeDuration[i - 1];
				RunnerService.lastTimeCalorie[i] =
						RunnerService.lastTimeCalorie[i - 1];
                RunnerService.lastTimeDate[i] =
                        RunnerService.lastTimeDate[i - 1];
            }
            // The finished run becomes slot 0, dated with the start time recorded by the start
            // button.
            RunnerService.lastTimeAvgSpeed[0] = lastTimeAvgSpeed;
            RunnerService.lastTimeMaxSpeed[0] = lastTimeMaxSpeed;
            RunnerService.lastTimeLength[0] = lastTimeLength;
            RunnerService.lastTimeDuration[0] = lastTimeDuration;
			RunnerService.lastTimeCalorie[0] = lastTimeCalorie;
            RunnerService.lastTimeDate[0] = curDateStr;
            // Totals grow by this run's duration and length; the maximum speed is replaced only
            // when this run beat it.
            RunnerService.allTimeDuration += RunnerService.lastTimeDuration[0];
            RunnerService.allTimeLength += RunnerService.lastTimeLength[0];
			if (RunnerService.allTimeMaxSpeed
					< RunnerService.lastTimeMaxSpeed[0]) {
            	RunnerService.allTimeMaxSpeed
					= RunnerService.lastTimeMaxSpeed[0];}
			// All-time average speed is recomputed from the total length and duration, not
			// averaged from per-run averages. For example, 5 km in 1000 s plus 3 km in 1000 s
			// gives 8000 / 2000 = 4.0 m/s.
			if (RunnerService.allTimeDuration != 0) {
				RunnerService.allTimeAvgSpeed
						= 1000 * RunnerService.allTimeLength / RunnerService.allTimeDuration;
			} else {
				RunnerService.allTimeAvgSpeed = 0;
			}
            RunnerService.allTimeCalorie += RunnerService.lastTimeCalorie[0];
            // All ten slots are written because the shift changed every slot; doubles are narrowed
            // to floats for preferences.
            for (int i = 0; i < 10; i++) {
        		editor.putFloat("lastTimeAvgSpeed"+i, (float)RunnerService.lastTimeAvgSpeed[i]);
        		editor.putFloat("lastTimeMaxSpeed"+i, (float)RunnerService.lastTimeMaxSpeed[i]);
        		editor.putFloat("lastTimeLength"+i, (float)RunnerService.lastTimeLength[i]);
        		editor.putLong("lastTimeDuration"+i, RunnerService.lastTimeDuration[i]);
        		editor.putLong("lastTimeCalorie"+i, RunnerService.lastTimeCalorie[i]);
        		editor.putString("lastTimeDate"+i, RunnerService.lastTimeDate[i]);
            }
    		editor.putFloat("allTimeAvgSpeed", (float)RunnerService.allTimeAvgSpeed);
    		editor.putFloat("allTimeMaxSpeed", (float)RunnerService.allTimeMaxSpeed);
    		editor.putFloat("allTimeLength", (float)RunnerService.allTimeLength);
    		editor.putLong("allTimeDuration", RunnerService.allTimeDuration);
    		editor.putLong("allTimeCalorie", RunnerService.allTimeCalorie);
    		// commit writes synchronously, so the history is on disk before showExitDialog's
    		// System.exit can end the process.
    		editor.commit();

		}

		// The reset button exists only on the statistics layout, where bottomLayout has been
		// filled. Memory and preferences are zeroed, every bar is hidden, and the labels are
		// redrawn from the cleared slot 0 and totals.
		if (v.getId() == R.id.resetButton) {
            for (int i = 0; i < 10; i++) {
                RunnerService.lastTimeAvgSpeed[i] = 0;
                RunnerService.lastTimeMaxSpeed[i] = 0;
                RunnerService.lastTimeLength[i] = 0;
                RunnerService.lastTimeDuration[i] = 0;
				RunnerService.lastTimeCalorie[i] = 0;
                RunnerService.lastTimeDate[i] = "- -";
            }
            RunnerService.allTimeAvgSpeed = 0;
            RunnerService.allTimeMaxSpeed = 0;
            RunnerService.allTimeLength = 0;
            RunnerService.allTimeDuration = 0;
			RunnerService.allTimeCalorie = 0;

    		// Uses the same keys and "- -" default date that onCreate reads, so a restart after a
    		// reset loads empty history.
    		SharedPreferences.Editor editor = PreferenceManager
    	    		.getDefaultSharedPreferences(this).edit();
            for (int i = 0; i < 10; i++) {
        		editor.putFloat("lastTimeAvgSpeed"+i, 0);
        		editor.putFloat("lastTimeMaxSpeed"+i, 0);
        		editor.putFloat("lastTimeLength"+i, 0);
        		editor.putLong("lastTimeDuration"+i, 0);
        		editor.putLong("lastTimeCalorie"+i, 0);
        		editor.putString("lastTimeDate"+i, "- -");
            }
    		editor.putFloat("allTimeAvgSpeed", 0);
    		editor.putFloat("allTimeMaxSpeed", 0);
    		editor.putFloat("allTimeLength", 0);
    		editor.putLong("allTimeDuration", 0);
    		editor.putLong("allTimeCalorie", 0);
    		editor.commit();
            for (int i = 0; i < 10; i++) {
                // All runs are now zero-length, so every bar is hidden, matching what the
                // statistics screen does for zero-length slots.
                bottomLayout[i].setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.lastTimeAvgSpeed)).setText
            	(String.format("%2.1f %s", RunnerService.lastTimeAvgSpeed[0], "m/s"));
            ((TextView) findViewById(R.id.lastTimeMaxSpeed)).setText
        		(String.format("%2.1f %s", RunnerService.lastTimeMaxSpeed[0], "m/s"));
            // Seconds are split into h:mm:ss; for example, 3725 s gives h = 1, m = 2 and s = 5,
            // shown as "1:02:05".
            int h = (int)RunnerService.lastTimeDuration[0]/3600;
            int m = ((int)RunnerService.lastTimeDuration[0]-h*3600)/60;
            int s = ((int)RunnerService.lastTimeDuration[0]-h*3600-m*60)%60;
            ((TextView) findViewById(R.id.lastTimeDuration)).setText
	    		(String.format("%d:%02d:%02d", h, m, s));
            ((TextView) findViewById(R.id.lastTimeLength)).setText
	    		(String.format("%2.3f %s", RunnerService.lastTimeLength[0], "km"));
            ((TextView) findViewById(R.id.lastTimeCalorie)).setText
					(String.format("%2d %s", RunnerService.lastTimeCalorie[0], "cal"));
            ((TextView) findViewById(R.id.lastTimeDate)).setText
				(RunnerService.lastTimeDate[0].split(" ")[0]);
            ((TextView) findViewById(R.id.lastTimeTime)).setText
				(RunnerService.lastTimeDate[0].split(" ")[1]);
            ((TextView) findViewById(R.id.allTimeAvgSpeed)).setText
            	(String.format("%2.1f %s", RunnerService.allTimeAvgSpeed, "m/s"));
            ((TextView) findViewById(R.id.allTimeMaxSpeed)).setText
            	(String.format("%2.1f %s", RunnerService.allTimeMaxSpeed, "m/s"));
            // Same h:mm:ss split, applied to the all-time duration.
            h = (int)RunnerService.allTimeDuration / 3600;
            m = ((int)RunnerService.allTimeDuration-h*3600)/60;
            s = ((int)RunnerService.allTimeDuration-h*3600-m*60)%60;
            ((TextView) findViewById(R.id.allTimeDuration)).setText
            	(String.format("%d:%02d:%02d", h, m, s));
            ((TextView) findViewById(R.id.allTimeLength)).setText
    	    	(String.format("%2.3f %s", RunnerService.allTimeLength, "km"));
            ((TextView) findViewById(R.id.allTimeCalorie)).setText
					(String.format("%2d %s", RunnerService.allTimeCalorie, "cal"));
		}

		// Account and dialog buttons

		if (R.id.signupButton == v.getId()) {
			// Each opening clears the agreement box and the fields, rebinds the dialog buttons and
			// fetches a new captcha. The progress bar stays visible until CaptchaTask finishes.
			signupDlg.show();

			signupDlg.findViewById(R.id.capchaLoadProgressBar)
					.setVisibility(View.VISIBLE);
			((CheckBox) signupDlg.findViewById(R.id.userAgreement))
					.setChecked(false);
			((EditText) signupDlg.findViewById(R.id.emailSignupText))
					.setText("");
			((EditText) signupDlg.findViewById(R.id.passwordSignupText))
					.setText("");
			signupDlg.findViewById(R.id.okSingupButton)
					.setOnClickListener(this);
			signupDlg.findViewById(R.id.cancelSignupButton)
					.setOnClickListener(this);

			new CaptchaTask().execute("");
		}

		if (R.id.okSingupButton == v.getId()) {

			// The checks run in order and each runs only if the previous ones passed, so at most
			// one toast appears per tap.
			boolean fail = false;
			if (((EditText) signupDlg.findViewById(R.id.emailSignupText))
					.getText().toString().trim().equals("")
					|| ((EditText) signupDlg
							.findViewById(R.id.passwordSignupText)).getText()
							.toString().trim().equals("")) {
				Toast.makeText(getApplicationContext(),
						"Enter your e-mail and password", Toast.LENGTH_LONG)
						.show();
				fail = true;
			}
			if (!fail) // Check captcha
			{
				if (((EditText) signupDlg.findViewById(R.id.captchaText))
						.getText().toString().trim().equals("")) {
					String errorString = "You need to enter the numbers from the picture";
					Toast.makeText(getApplicationContext(), errorString,
							Toast.LENGTH_LONG).show();
					fail = true;
				}
			}

			if (!fail) {
				// Check agreement

				if (((CheckBox) signupDlg.findViewById(R.id.userAgreement))
						.isChecked() == false) {
					String errorString = "You must accept the terms of the User Agreement to continue";
					Toast.makeText(getApplicationContext(), errorString,
							Toast.LENGTH_LONG).show();

					fail = true;
				}
			}

			if (!fail) {
				// These locals shadow the static login and password; the statics change only when
				// SignupTask gets a success status.
				String login = ((EditText) signupDlg
						.findViewById(R.id.emailSignupText)).getText()
						.toString();
				String password = ((EditText) signupDlg
						.findViewById(R.id.passwordSignupText)).getText()
						.toString();
				String captchaText = ((EditText) signupDlg
						.findViewById(R.id.captchaText)).getText().toString();

				signupDlg.findViewById(R.id.loginSignupProgressBar)
						.setVisibility(View.VISIBLE);
				// Parameter order must match SignupTask's indices: login, password, captcha hash,
				// captcha text, the "true" license flag, then the version.
				new SignupTask().execute(login, password, capchaHash,
						captchaText, "true", "1.08");
			}
		}

		if (R.id.cancelSignupButton == v.getId()) {
			signupDlg.cancel();
		}

		// The dialog is refreshed from the statics on each opening; credentials are pre-filled
		// only while remembering is enabled.
		if (R.id.signinButton == v.getId()) {
			signinDlg.show();

			((CheckBox) signinDlg.findViewById(R.id.rememberPassword))
					.setChecked(rememberPassword);
			((CheckBox) signinDlg.findViewById(R.id.autoLoginCheckBox))
					.setChecked(autoLogin);
			// Mirrors the checkbox listener, keeping auto-login disabled unless remembering is
			// ticked.
			signinDlg.findViewById(R.id.autoLoginCheckBox)
					.setEnabled(rememberPassword);

			if (rememberPassword) {
				((EditText) signinDlg.findViewById(R.id.emailText))
						.setText(RunnerActivity.login);
				((EditText) signinDlg.findViewById(R.id.passwordText))
						.setText(RunnerActivity.password);
			} else {
				((EditText) signinDlg.findViewById(R.id.emailText)).setText("");
				((EditText) signinDlg.findViewById(R.id.passwordText))
						.setText("");
			}

			signinDlg.findViewById(R.id.okLoginButton)
					.setOnClickListener(this);
			signinDlg.findViewById(R.id.cancelLoginButton)
					.setOnClickListener(this);
		}

		// The entered values go straight to RequestTask; they become the static credentials only
		// when the server answers with status "0".
		if (R.id.okLoginButton == v.getId()) {
			String login = ((EditText) signinDlg.findViewById(R.id.emailText))
					.getText().toString();
			String password = ((EditText) signinDlg
					.findViewById(R.id.passwordText)).getText().toString();

			signinDlg.findViewById(R.id.loginProgressBar)
					.setVisibility(View.VISIBLE);
			new RequestTask().execute(login, password, "1.08");
		}

		if (R.id.cancelLoginButton == v.getId()) {
			signinDlg.cancel();
		}

		// Sign-out is local only: it clears the connection flag, draws a new session id and swaps
		// the account buttons. Stored credentials stay untouched.
		if (R.id.signoutButton == v.getId()) {
			connectStatus = false;
			Random rnd = new Random();
			sessionId = rnd.nextInt(99999) + 1;
			findViewById(R.id.signinButton).setVisibility(View.VISIBLE);
			findViewById(R.id.signupButton).setVisibility(View.VISIBLE);
			findViewById(R.id.signoutButton).setVisibility(View.GONE);
			findViewById(R.id.settingsButton).setVisibility(View.GONE);

		}

		// The spinner is filled from devicesNames of the last login or signup. The second adapter
		// replaces the first, and the saved index is then selected.
		if (R.id.settingsButton == v.getId()) {
			selectDeviceDlg.show();
			((CheckBox) selectDeviceDlg.findViewById(R.id.saveTrackCheckBox))
					.setChecked(saveTrack);

			ArrayAdapter<String> aa = new ArrayAdapter<String>(
					getApplicationContext(), android.R.id.text1, devicesNames);
			((Spinner) selectDeviceDlg.findViewById(R.id.devicesList))
					.setAdapter(aa);

			final Spinner deviceList = (Spinner) selectDeviceDlg
					.findViewById(R.id.devicesList);

			ArrayAdapter<String> ma = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, devicesNames);
			ma.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceList.setAdapter(ma);
			deviceList.setSelection(deviceNum);

			((TextView) selectDeviceDlg.findViewById(R.id.emailTextView))
					.setText(RunnerActivity.login);

			selectDeviceDlg.findViewById(R.id.okSettingButton)
					.setOnClickListener(this);
			selectDeviceDlg.findViewById(R.id.cancelSettingsButton)
					.setOnClickListener(this);

		}

		if (R.id.okSettingButton == v.getId()) {
			saveTrack = ((CheckBox) selectDeviceDlg
					.findViewById(R.id.saveTrackCheckBox)).isChecked();
			// Choosing a different device draws a new session id before the index is stored.
			if (deviceNum != ((Spinner) selectDeviceDlg
					.findViewById(R.id.devicesList)).getSelectedItemPosition()) {
				Random rnd = new Random();
				sessionId = rnd.nextInt(99999) + 1;
			}
			deviceNum = ((Spinner) selectDeviceDlg
					.findViewById(R.id.devicesList)).getSelectedItemPosition();

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit();
			editor.putBoolean("saveTrack", saveTrack);
			editor.putInt("deviceNum", deviceNum);
			editor.commit();

			// Hidden rather than dismissed, so the same dialog instance can be shown again.
			selectDeviceDlg.hide();
		}

		if (R.id.cancelSettingsButton == v.getId()) {
			selectDeviceDlg.cancel();
		}

		// The caution image is bound in setMainView and shows the current errorMessage.
		if (R.id.cautionImage == v.getId()) {
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		}

		// The rating and like buttons are rebound each time the dialog opens.
		if (R.id.logoImageView2 == v.getId()) {
			likeDlg.show();
			likeDlg.findViewById(R.id.ratingButton)
					.setOnClickListener(this);
			likeDlg.findViewById(R.id.likeButton)
					.setOnClickListener(this);
		}

		// The store-app URI is tried first; if starting it throws, for example because no app
		// handles it, the web store page is opened instead.
		if (R.id.ratingButton == v.getId()) {
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.runner"));
				startActivity(viewIntent);
			} catch (Exception e) {
				Intent viewIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.runner"));
				startActivity(viewIntent);
			}
		}

		if (R.id.likeButton == v.getId()) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/tracksitepage"));
			startActivity(viewIntent);
		}

		// The session id taken from TrackTask's cookie is passed in the link's query string.
		if (R.id.moreInfButton == v.getId()) {
			Intent viewIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://tracksite.example/tracking.php?PHPSESSID="
							+ phpSessId));
			startActivity(viewIntent);
		}

		// The action depends on gWindowId: -1 shares a generic site link, 0 asks to open the track
		// window on the server, and a positive id shares a link built from the window id and track
		// number.
		if (R.id.shareTrackButton == v.getId()) {
			if (gWindowId == -1) // No signin
			{
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"You can view my tracks in  http://tracksite.example/");
				startActivity(Intent.createChooser(shareIntent, "Share with"));
			} else if (gWindowId == 0) // Window is closed
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.shareTrackString));
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog
						.setMessage(getString(R.string.allowShareTrackString));
				alertDialog.setButton(getString(R.string.okString),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// On confirmation ShareTask opens the window and then clicks this
								// share button again with the new gWindowId.
								new ShareTask()
										.execute(login, password,
												String.valueOf(deviceNum + 1));
							}
						});
				alertDialog.setButton2(getString(R.string.cancelString),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();

			} else if (gWindowId > 0) // Open window
			{
				// Defaults an unparsed track number to 0 so the link never contains -1.
				gTrackNum = (gTrackNum == -1 ? 0 : gTrackNum);
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"You can view my tracks in  http://tracksite.example/tr"
								+ (gWindowId) + "r" + (gTrackNum));
				// Wrapped in a chooser so the user always picks the target app.
				startActivity(Intent.createChooser(shareIntent, "Share with"));
			}
		}

		// Same store-URI-then-web fallback as the rating button.
		if (v.getId() == R.id.donateButton) {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.bbrather.donate")));
			} catch (Exception anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.bbrather.donate")));
			}
		}
	}

	/**
	 * The service is stopped only when the activity is really finishing, not when it is recreated
	 * for a configuration change such as rotation, so a run survives rotation.
	 */
	@Override
	public void onDestroy() {
		if (!isChangingConfigurations())
			stopService(runnerService);
		super.onDestroy();
	}

	/**
	 * Every resume inflates the main layout again, discarding the statistics or track screen, and
	 * setMainView rebinds the fresh views.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.main);
		setMainView();
		// Show or hide ads
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Ads are hidden when the stored flag is false, which either the About checkbox or a login
		// response sets.
		boolean show_ads = settings.getBoolean("show_ads", true);
		if (!show_ads) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}



	/**
	 * Must run after every setContentView(R.layout.main). It points the static view fields at the
	 * new views, redraws the live run figures if a run is active, restores the button states and
	 * rebinds the click listeners.
	 */
	void setMainView() {
		// Show or hide ads
		SharedPreferences settings = PreferenceManager
		    .getDefaultSharedPreferences(getApplicationContext());
		boolean show_ads = settings.getBoolean("show_ads", true);
		if (!show_ads) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}

		// An ad request is made whether or not the ad view was hidden above.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);		
		// Views
		counterView = (TextView) findViewById(R.id.timeLabel);
		errorGPSView = (TextView) findViewById(R.id.errorGPSLabel);
		errorInternetView = (TextView) findViewById(R.id.errorInternetLabel);
		distanceView = (TextView) findViewById(R.id.distanceLabel);
		speedView = (TextView) findViewById(R.id.speedLabel);
		calorieView = (TextView) findViewById(R.id.calorieLabel);
		cautionImageView = (ImageView) findViewById(R.id.cautionImage);

		// Logo
		logoImageView = (ImageView) findViewById(R.id.logoImageView2);
		logoImageView.setOnClickListener(this);

		// Only while a run is active are the service figures shown. Elapsed time is (curTime −
		// startTime − pauseTime) / 1000; for example, 4,000,000 ms gives 4000 s, shown as
		// "1:06:40".
		if (RunnerService.stop == false) {
			int deltaTime = (int) (RunnerService.curTime
					- RunnerService.startTime -
					RunnerService.pauseTime) / 1000;
			int h = deltaTime / 3600;
			int m = (deltaTime - h * 3600) / 60;
			int s = ((deltaTime - h * 3600 - m * 60)) % 60;
			counterView.setText(String.format("%d:%02d:%02d", h, m, s));
			if (measureOfSpeed == 0) {
				distanceView.setText(String.format("%2.3f %s",
						RunnerService.distance, "km"));
				speedView.setText(String.format("%2.1f %s",
						RunnerService.speed, "m/s"));
			} else {
				distanceView.setText(String.format("%2.3f %s",
						RunnerService.distance, "miles"));
				speedView.setText(String.format("%2.1f %s",
						RunnerService.speed, "mi/s"));			}
			// Calories are truncated to a whole number for display.
			calorieView.setText(String.format("%2d %s",
					(long)(RunnerService.calorie), "cal"));

			// The pause or resume button is restored from the service's flag, so a recreated
			// screen matches the run state.
			if (RunnerService.pause == true) {
				this.findViewById(R.id.pauseButton)
						.setVisibility(View.GONE);
				this.findViewById(R.id.resumeButton)
						.setVisibility(View.VISIBLE);
			} else {
				this.findViewById(R.id.pauseButton)
						.setVisibility(View.VISIBLE);
				this.findViewById(R.id.resumeButton)
						.setVisibility(View.GONE);
			}
			// During a run the start button stays hidden and stop stays visible.
			this.findViewById(R.id.startButton)
					.setVisibility(View.GONE);
			this.findViewById(R.id.stopButton)
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.distanceLabel))
					.setText(String.format("%2.3f %s", 0.0, "km"));
			((TextView) findViewById(R.id.speedLabel))
					.setText(String.format("%2.1f %s", 0.0, "m/s"));
		}

		// Listeners must be set again because the views are new after inflation.
		findViewById(R.id.startButton).setOnClickListener(this);
		findViewById(R.id.pauseButton).setOnClickListener(this);
		findViewById(R.id.resumeButton).setOnClickListener(this);
		findViewById(R.id.stopButton).setOnClickListener(this);
		findViewById(R.id.signinButton).setOnClickListener(this);
		findViewById(R.id.signoutButton).setOnClickListener(this);
		findViewById(R.id.signupButton).setOnClickListener(this);
		findViewById(R.id.settingsButton).setOnClickListener(this);
		findViewById(R.id.cautionImage).setOnClickListener(this);

		// Only a connected state changes the account buttons; otherwise the layout's own default
		// visibility is used.
		if (connectStatus) {
			findViewById(R.id.signinButton).setVisibility(View.GONE);
			findViewById(R.id.signupButton).setVisibility(View.GONE);
			findViewById(R.id.signoutButton)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.settingsButton)
					.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		findViewById(R.id.statisticsView);
		appInstalledOrNot("com.bbrather.donate");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which yields false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	
	/**
	 * Confirms exiting while a run is active. OK clicks the stop button so the run is saved to
	 * history, dismisses the dialogs and ends the process.
	 */
	void showExitDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Stop tracking and exit");
		alertDialog.setMessage("Are you sure?");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RunnerActivity.this.findViewById(R.id.stopButton)
				.performClick();
				if (signinDlg != null)
					signinDlg.dismiss();
				if (selectDeviceDlg != null)
					selectDeviceDlg.dismiss();
				if (signupDlg != null)
					signupDlg.dismiss();
				if (likeDlg != null)
					likeDlg.dismiss();
				connectStatus = false;
				// Terminates the whole process, not just the activity.
				System.exit(0);
			}
		});

		alertDialog.setButton2("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();		
	}


	/**
	 * Each menu id is tested in turn and the method always returns true. The statistics and track
	 * items replace the whole content view, and onBackPressed later restores the main layout.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		if (item.getItemId() == R.id.settingsItem) {
			// The settings item reuses the logo click, which opens the About dialog.
			logoImageView.performClick();
		}
		if (item.getItemId() == R.id.exitItem) {
			// With a run active the user must confirm; otherwise the app closes the dialogs and
			// exits at once.
			if (RunnerService.stop == false) {
				showExitDialog();

			} else {
				if (signinDlg != null)
					signinDlg.dismiss();
				if (selectDeviceDlg != null)
					selectDeviceDlg.dismiss();
				if (signupDlg != null)
					signupDlg.dismiss();
				if (likeDlg != null)
					likeDlg.dismiss();
				connectStatus = false;
				System.exit(0);
			}
		}
		// Swapping layouts discards the main views; the statistics view is recognised later by
		// onBackPressed through R.id.statisticsView.
		if (item.getItemId() == R.id.statisticsItem) {
			setContentView(R.layout.statistic);
			findViewById(R.id.bblButton)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.bbrather.location")));
							} catch (Exception anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.bbrather.location")));
							}
						}
					});
			findViewById(R.id.bblLabel)
			.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.bbrather.location")));
					} catch (Exception anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.bbrather.location")));
					}
				}
			});
			// Shows the run whose bar was tapped; the bar's tag holds its index
			OnClickListener layoutClickListener = new OnClickListener() {
				// The tag must be the slot index as text, 0..9; it picks the run whose details
				// fill the labels.
				@Override
				public void onClick(View v) {
					int num = Integer.valueOf(v.getTag().toString());
		            ((TextView) findViewById(R.id.lastTimeAvgSpeed)).setText
	            		(String.format("%2.1f %s", RunnerService.lastTimeAvgSpeed[num], "m/s"));
		            ((TextView) findViewById(R.id.lastTimeMaxSpeed)).setText
	            		(String.format("%2.1f %s", RunnerService.lastTimeMaxSpeed[num], "m/s"));
		            int h = (int)RunnerService.lastTimeDuration[num]/3600;
		            int m = ((int)RunnerService.lastTimeDuration[num]-h*3600)/60;
		            int s = ((int)RunnerService.lastTimeDuration[num]-h*3600-m*60)%60;
		            ((TextView) findViewById(R.id.lastTimeDuration)).setText
			    		(String.format("%d:%02d:%02d", h, m, s));
		            ((TextView) findViewById(R.id.lastTimeLength)).setText
			    		(String.format("%2.3f %s", RunnerService.lastTimeLength[num], "km"));
		            ((TextView) findViewById(R.id.lastTimeCalorie)).setText
							(String.format("%2d %s", RunnerService.lastTimeCalorie[num], "cal"));
		            ((TextView) findViewById(R.id.lastTimeDate)).setText
						(RunnerService.lastTimeDate[num].split(" ")[0]);
		            ((TextView) findViewById(R.id.lastTimeTime)).setText
						(RunnerService.lastTimeDate[num].split(" ")[1]);
		            // Every bar gets the plain border first, then only the tapped slot gets the
		            // other border, so exactly one bar stands out.
		            for (int i = 0; i < 10; i++) {
		            	bottomLayout[i].setBackgroundDrawable
		            		(getResources().getDrawable(R.drawable.my_border3));
		            }
		            bottomLayout[num].setBackgroundDrawable
	            		(getResources().getDrawable(R.drawable.my_border4));

				}
			};
			
			// Bind the bar layouts of the last runs
	        for (int i = 0; i < 10; i++) {
	        	// Bar ids are resolved by name, so the layout must define layoutTop0..layoutTop9
	        	// and layoutBottom0..layoutBottom9.
	        	int resTop = getResources().getIdentifier("layoutTop" + i,
		                "id", getPackageName());
	        	int resBottom = getResources().getIdentifier("layoutBottom" + i,
		                "id", getPackageName());
	        	topLayout[i] = (LinearLayout) findViewById(resTop);
	        	bottomLayout[i] = (LinearLayout) findViewById(resBottom);
	        	topLayout[i].setOnClickListener(layoutClickListener);
	        	bottomLayout[i].setOnClickListener(layoutClickListener);
	        }
			
            ((TextView) findViewById(R.id.lastTimeAvgSpeed)).setText
	    		(String.format("%2.1f %s", RunnerService.lastTimeAvgSpeed[0], "m/s"));
            ((TextView) findViewById(R.id.lastTimeMaxSpeed)).setText
	    		(String.format("%2.1f %s", RunnerService.lastTimeMaxSpeed[0], "m/s"));
            int h = (int)RunnerService.lastTimeDuration[0]/3600;
            int m = ((int)RunnerService.lastTimeDuration[0]-h*3600)/60;
            int s = ((int)RunnerService.lastTimeDuration[0]-h*3600-m*60)%60;
            ((TextView) findViewById(R.id.lastTimeDuration)).setText
    		(String.format("%d:%02d:%02d", h, m, s));
            ((TextView) findViewById(R.id.lastTimeLength)).setText
    		(String.format("%2.3f %s", RunnerService.lastTimeLength[0], "km"));
            ((TextView) findViewById(R.id.lastTimeCalorie)).setText
            	(String.format("%2d %s", RunnerService.lastTimeCalorie[0], "cal"));
            ((TextView) findViewById(R.id.lastTimeDate)).setText
    			(RunnerService.lastTimeDate[0].split(" ")[0]);
            ((TextView) findViewById(R.id.lastTimeTime)).setText
            	(RunnerService.lastTimeDate[0].split(" ")[1]);
            
            // The longest stored run scales every bar.
            double maxLen = 0;
            for (int i = 0; i < 10; i++) {
            	if (RunnerService.lastTimeLength[i] > maxLen) {
            		maxLen = RunnerService.lastTimeLength[i];
            	}
            }
            // Bar heights are weighted by the run length relative to the longest run
            for (int i = 0; i < 10; i++) {
             	topLayout[i].setVisibility(View.VISIBLE);
            	bottomLayout[i].setVisibility(View.VISIBLE);
            	// Zero-length slots hide their bar. When all slots are empty maxLen stays 0 and
            	// this branch is taken for every slot, so no division by zero happens.
            	if (RunnerService.lastTimeLength[i] == 0) {
            		bottomLayout[i].setVisibility(View.GONE);
            	} else {
            	// k = floor(10 × length / maxLen) lies in 0..10 and the top filler gets 11 − k, so
            	// the two weights always sum to 11. For example, a 3 km run against a 10 km
            	// maximum gives k = 3 and top weight 8, while the longest run gives 10 and 1.
            	long k = (long)(10 * RunnerService.lastTimeLength[i]/maxLen);
            	long topK = 11 - k;
            	topLayout[i].setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT,
            			LinearLayout.LayoutParams.WRAP_CONTENT,
            			topK));
            	bottomLayout[i].setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT,
            			LinearLayout.LayoutParams.WRAP_CONTENT,
            			k));
            	}
            }

            ((TextView) findViewById(R.id.allTimeAvgSpeed)).setText
	    		(String.format("%2.1f %s", RunnerService.allTimeAvgSpeed, "m/s"));
            ((TextView) findViewById(R.id.allTimeMaxSpeed)).setText
	    		(String.format("%2.1f %s", RunnerService.allTimeMaxSpeed, "m/s"));
            h = (int)RunnerService.allTimeDuration / 3600;
            m = ((int)RunnerService.allTimeDuration-h*3600)/60;
            s = ((int)RunnerService.allTimeDuration-h*3600-m*60)%60;
            ((TextView) findViewById(R.id.allTimeDuration)).setText
	    		(String.format("%d:%02d:%02d", h, m, s));
            ((TextView) findViewById(R.id.allTimeLength)).setText
    			(String.format("%2.3f %s", RunnerService.allTimeLength, "km"));
            ((TextView) findViewById(R.id.allTimeCalorie)).setText
            (String.format("%2d %s", RunnerService.allTimeCalorie, "cal"));
            
            // The reset button exists only on this layout, and reset needs the bottomLayout
            // entries bound above.
            findViewById(R.id.resetButton)
        			.setOnClickListener(this);
		}
		// The track screen opens only when connected. Window id and track number go back to -1
		// until TrackTask fills them in, and the image stays hidden behind a progress bar
		// meanwhile.
		if (item.getItemId() == R.id.trackItem) {
			if (connectStatus) {
				setContentView(R.layout.track);
				gWindowId = -1;
				gTrackNum = -1;
				findViewById(R.id.loadTrackProgressBar)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.trackImageView)
						.setVisibility(View.GONE);
				findViewById(R.id.moreInfButton)
						.setOnClickListener(this);
				findViewById(R.id.shareTrackButton)
						.setOnClickListener(this);
				// device_num is one-based, so spinner index 0 is sent as 1.
				new TrackTask().execute(login, password,
						String.valueOf(deviceNum + 1));
			} else {
				// When not connected, the dialog offers sign-in by clicking the main layout's
				// sign-in button.
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.viewingTrackString));
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setMessage(getString(R.string.pleaseSignInString));
				alertDialog.setButton(getString(R.string.loginString),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								findViewById(R.id.signinButton)
										.performClick();
							}
						});
				alertDialog.setButton2(getString(R.string.cancelString),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();

			}
		}
		return true;
	}

	/**
	 * Downloads the captcha image, then takes the captcha key from the Set-Cookie header of the
	 * same connection. onPostExecute stores the key in capchaHash for SignupTask.
	 */
	class CaptchaTask extends AsyncTask<String, String, String> {

		String serverAnswer = " ";
		int errorFlag = 0; // 0 - Ok, 1 - error connection
		Bitmap captchaBitmap = null;
		String captchaId = "";

		@Override
		protected String doInBackground(String... params) {

			try {
				URL newurl = new URL("http://tracksite.example/captcha.php");

				// URLConnection object
				URLConnection uc = newurl.openConnection();

				// Decode and store stream as an image
				InputStream captchaStream = uc.getInputStream();
				// decodeStream returns null for data that is not an image, and that null is then
				// shown as an empty image.
				captchaBitmap = BitmapFactory.decodeStream(captchaStream);
				captchaStream.close();

				captchaId = "";
				// Get the key
				String st = uc.getHeaderField("Set-Cookie");
				// Skips the first ten characters of the cookie and stops at the first ";". A
				// missing header or ";" throws, which ends in errorFlag 1.
				captchaId = st.substring(10, st.indexOf(";"));

			} catch (ClientProtocolException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (IOException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (Exception e) {
				serverAnswer = " ";
				errorFlag = 1;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. The image, the text field and the progress bar are reset even
			// on failure, but the hash is replaced only if the dialog is still showing and the
			// fetch succeeded.
			super.onPostExecute(result);

			((ImageView) signupDlg.findViewById(R.id.captchaImageView))
					.setImageBitmap(captchaBitmap);
			((EditText) signupDlg.findViewById(R.id.captchaText)).setText("");
			signupDlg.findViewById(R.id.capchaLoadProgressBar)
					.setVisibility(View.GONE);

			if (signupDlg.isShowing() == true) {
				if (errorFlag != 1) {
					capchaHash = captchaId;
				}
				if (errorFlag == 1) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.donotconnectionString),
							Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Makes two requests in order: it downloads the credits text, then posts login, password and
	 * version for a login. onPostExecute parses the status and device list and switches the screen
	 * into the connected state.
	 */
	class RequestTask extends AsyncTask<String, String, String> {

		String serverAnswer = " ";
		int errorFlag = 0; // 0 - Ok, 1 - error connection

		@Override
		protected String doInBackground(String... params) {

			HttpClient thanksClient = new DefaultHttpClient();
			HttpPost thanksPost = new HttpPost("http://tracksite.example/thanks.txt");
			// Any failure fetching the credits keeps the current thanksString, which is still
			// stored again below.
			String thanksResponseString = thanksString;
			try {
				HttpResponse thanksResponse = thanksClient.execute(thanksPost);
				StatusLine thanksStatusLine = thanksResponse.getStatusLine();
				if (thanksStatusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream thanksOut = new ByteArrayOutputStream();
					thanksResponse.getEntity().writeTo(thanksOut);
					thanksOut.close();
					thanksResponseString = thanksOut.toString();
				} else {
					// Closes the connection.
					thanksResponse.getEntity().getContent().close();
					throw new IOException(thanksStatusLine.getReasonPhrase());
				}
			} catch (Exception e) {
			}
			SharedPreferences settings = PreferenceManager
	  				.getDefaultSharedPreferences(getApplicationContext());
	  		SharedPreferences.Editor editor = settings.edit();
			thanksString = thanksResponseString;
			editor.putString("thanks", thanksString);
			editor.commit();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://tracksite.example/menter.php");

			// Stays null on any failure, and serverAnswer is set to it; onPostExecute parses only
			// when errorFlag is not 1.
			String responseString = null;
			try {
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(3);
				nameValuePairs
						.add(new BasicNameValuePair("login", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("version",
						params[2]));
						
				// Parameters are form-encoded as UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();

					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (IOException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (Exception e) {
				serverAnswer = " ";
				errorFlag = 1;
			}

			serverAnswer = responseString;
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			((TextView) likeDlg.findViewById(R.id.thanksLabel))
			.setText("We are very grateful: " + thanksString);

			// The result is used only if the sign-in dialog is still showing or this is the
			// startup auto-login; otherwise only the flags and progress bar are reset.
			if (signinDlg.isShowing() || startLogin == true) {
				if (errorFlag != 1) {
					String sError = "";
					// The first character is the status code and the rest are CRLF-separated
					// lines: status, camera count, track count, two lines per camera, then two
					// lines per track. For example,
					// "0\r\n1\r\n2\r\nc1\r\ncam\r\nA\r\nx\r\nB\r\ny\r\n" gives camsCount 1,
					// tracksCount 2 and devicesNames {"A", "B"}.
					if (serverAnswer.substring(0, 1).equals("0")) {
						connectStatus = true;
						int m = 0;
						int n = serverAnswer.indexOf("\r\n", m) + 2; // skip
																	// status
																	// row
						m = serverAnswer.indexOf("\r\n", n); // cameras
															// count
						int camsCount = Integer.valueOf(serverAnswer.substring(
								n, m));

						n = m + 2;
						m = serverAnswer.indexOf("\r\n", n);
						int tracksCount = Integer.valueOf(serverAnswer
								.substring(n, m));

						// Each camera pass only moves m past two lines; nothing is kept from them.
						for (int i = 0; i < camsCount; i++) {
							n = m + 2; // Camera ids
							n = serverAnswer.indexOf("\r\n", n) + 2; // Camera
																	// names
							m = serverAnswer.indexOf("\r\n", n);
						}

						devicesNames = new String[tracksCount];
						// For each track the first of its two lines is stored as the device name
						// and the second is skipped.
						for (int i = 0; i < tracksCount; i++) {
							n = m + 2; // Track ids
							m = serverAnswer.indexOf("\r\n", n);

							String s = serverAnswer.substring(n, m);
							devicesNames[i] = s;

							n = m + 2;
							m = serverAnswer.indexOf("\r\n", n);
						}

						// Show or hide ads
						boolean show;
						// The ads flag is true only if "show_ads=1" occurs past position 0, and it
						// is stored together with the current time.
						if (serverAnswer.indexOf("show_ads=1") > 0) {
							show = true;
						} else {
							show = false;
						}
						SharedPreferences adsSettings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor adsEditor = adsSettings.edit();
						adsEditor.putBoolean("show_ads", show);
						adsEditor.putLong("ads_date", new Date().getTime());
						adsEditor.commit();

						if (!show) {
							AdView adView = (AdView) RunnerActivity.this.findViewById(R.id.adView);
							if (adView != null) {
								adView.setVisibility(View.GONE);
							}
						}

						// Only a manual login copies the dialog's fields and checkboxes into the
						// statics and saves them; auto-login already holds the stored values.
						if (startLogin == false) {
							login = ((EditText) signinDlg
									.findViewById(R.id.emailText)).getText()
									.toString();
							password = ((EditText) signinDlg
									.findViewById(R.id.passwordText)).getText()
									.toString();
							rememberPassword = ((CheckBox) signinDlg
									.findViewById(R.id.rememberPassword))
									.isChecked();
							autoLogin = ((CheckBox) signinDlg
									.findViewById(R.id.autoLoginCheckBox))
									.isChecked();

							// Save login
							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = settings.edit();
							// Without remembering, the stored login and password are removed and
							// auto-login is forced off, so the next onCreate starts signed out.
							if (rememberPassword == true) {
								editor.putBoolean("rememberPassword",
										rememberPassword);
								editor.putString("login", login);
								editor.putString("password", password);
								editor.putBoolean("autoLogin", autoLogin);
							} else {
								editor.putBoolean("rememberPassword",
										rememberPassword);
								editor.remove("login");
								editor.remove("password");
								editor.putBoolean("autoLogin", false);
							}
							editor.commit();

							signinDlg.hide();
						}
						// Cleared here so a later manual login reads its credentials from the
						// dialog.
						startLogin = false;

						findViewById(R.id.signinButton)
								.setVisibility(View.GONE);
						findViewById(R.id.signupButton)
								.setVisibility(View.GONE);
						findViewById(R.id.signoutButton)
								.setVisibility(View.VISIBLE);
						findViewById(R.id.settingsButton)
								.setVisibility(View.VISIBLE);

					} else if (serverAnswer.substring(0, 1).equals("1")) {
						sError = getResources().getString(
								R.string.notFillFieldString);
					} else if (serverAnswer.substring(0, 1).equals("2")) {
						sError = getResources().getString(
								R.string.notRegString);
					} else if (serverAnswer.substring(0, 1).equals("3")) {
						sError = getResources().getString(
								R.string.invalidPassString);
					} else if (serverAnswer.substring(0, 1).equals("6")) {
						sError = getResources().getString(
								R.string.notActivString);
					} else if (serverAnswer.substring(0, 1).equals("8")) {
						sError = getResources().getString(
								R.string.oldVersionString);
					} else {
						Toast.makeText(getApplicationContext(), "Error",
								Toast.LENGTH_LONG).show();
						serverAnswer = "";
					}

					if (!sError.equals("")) {
						Toast.makeText(getApplicationContext(), sError,
								Toast.LENGTH_LONG).show();
					}
				}
				// A network failure also clears the connected state.
				if (errorFlag == 1) {
					connectStatus = false;
					Toast.makeText(getApplicationContext(),
							getString(R.string.donotconnectionString),
							Toast.LENGTH_LONG).show();
				}
			}
			// Cleared even when the result was ignored, so a stale auto-login flag cannot make a
			// later result be processed.
			startLogin = false;
			signinDlg.findViewById(R.id.loginProgressBar)
					.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Posts the six signup fields in the order built by okSingupButton. On status "0" it parses
	 * the device list like RequestTask, adopts the entered credentials and stores them.
	 */
	class SignupTask extends AsyncTask<String, String, String> {

		String serverAnswer = " ";
		int errorFlag = 0; // 0 - Ok, 1 - error connection

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
					"http://tracksite.example/save_userm.php");

			String responseString = null;
			try {
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(3);
				nameValuePairs
						.add(new BasicNameValuePair("login", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("captchaHash",
						params[2]));
				nameValuePairs
						.add(new BasicNameValuePair("captchatxt", params[3]));
				nameValuePairs.add(new BasicNameValuePair("license", params[4]));
				nameValuePairs
				.add(new BasicNameValuePair("version", params[5]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();

					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (IOException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (Exception e) {
				serverAnswer = " ";
				errorFlag = 1;
			}

			// Null after any failure, as in RequestTask; parsing is guarded by errorFlag.
			serverAnswer = responseString;
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Results arriving after the signup dialog was closed are ignored, apart from hiding
			// the progress bar.
			if (signupDlg.isShowing() == true) {
				if (errorFlag != 1) {
					String sError = "";
					if (serverAnswer.substring(0, 1).equals("0")) {
						connectStatus = true;
						int m = 0;
						int n = serverAnswer.indexOf("\r\n", m) + 2; // skip
																	// status
																	// row
						m = serverAnswer.indexOf("\r\n", n); // cameras
															// count
						int camsCount = Integer.valueOf(serverAnswer.substring(
								n, m));

						n = m + 2;
						m = serverAnswer.indexOf("\r\n", n);
						int tracksCount = Integer.valueOf(serverAnswer
								.substring(n, m));

						for (int i = 0; i < camsCount; i++) {
							n = m + 2; // Cams ids
							n = serverAnswer.indexOf("\r\n", n) + 2; // Cams
																	// names
							m = serverAnswer.indexOf("\r\n", n);
						}

						devicesNames = new String[tracksCount];
						for (int i = 0; i < tracksCount; i++) {
							n = m + 2; // Track ids
							m = serverAnswer.indexOf("\r\n", n);

							String s = serverAnswer.substring(n, m);
							devicesNames[i] = s;

							n = m + 2;
							m = serverAnswer.indexOf("\r\n", n);
						}

						login = ((EditText) signupDlg
								.findViewById(R.id.emailSignupText)).getText()
								.toString();
						password = ((EditText) signupDlg
								.findViewById(R.id.passwordSignupText))
								.getText().toString();
						// A new account is always remembered, so the login and password are
						// written to preferences below.
						rememberPassword = true;

						((EditText) signinDlg.findViewById(R.id.emailText))
								.setText(login);
						((EditText) signinDlg.findViewById(R.id.passwordText))
								.setText(password);
						((CheckBox) signinDlg.findViewById(R.id.rememberPassword))
								.setChecked(rememberPassword);

						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						SharedPreferences.Editor editor = settings.edit();

						// Save login
						if (rememberPassword == true) {
							editor.putBoolean("rememberPassword",
									rememberPassword);
							editor.putString("login", login);
							editor.putString("password", password);
						} else {
							editor.putBoolean("rememberPassword",
									rememberPassword);
							editor.remove("login");
							editor.remove("password");
						}
						editor.commit();

						// The sign-in dialog was pre-filled above, so opening it later shows the
						// new account.
						signupDlg.hide();

						findViewById(R.id.signinButton)
								.setVisibility(View.GONE);
						findViewById(R.id.signupButton)
								.setVisibility(View.GONE);
						findViewById(R.id.signoutButton)
								.setVisibility(View.VISIBLE);
						findViewById(R.id.settingsButton)
								.setVisibility(View.VISIBLE);

					} else if (serverAnswer.substring(0, 1).equals("1") && !serverAnswer.startsWith("10")) {
						sError = getResources().getString(
								R.string.notFillFieldString);
					} else if (serverAnswer.substring(0, 1).equals("2")) {
						sError = getResources().getString(
								R.string.notRegString);
					} else if (serverAnswer.substring(0, 1).equals("3")) {
						sError = getResources().getString(
								R.string.invalidPassString);
					} else if (serverAnswer.substring(0, 1).equals("6")) {
						sError = getResources().getString(
								R.string.notActivString);
					} else if (serverAnswer.substring(0, 1).equals("8")) {
						sError = getResources().getString(
								R.string.oldVersionString);
					} else if (serverAnswer.substring(0, 1).equals("9")) {
						sError = getResources().getString(
								R.string.wrongNumberString);
						new CaptchaTask().execute("");
					} else if (serverAnswer.startsWith("10")) {
						sError = getResources().getString(
								R.string.alreadyRegisteredString);
					} else {
						Toast.makeText(getApplicationContext(), "Error",
								Toast.LENGTH_LONG).show();
						serverAnswer = "";
					}
					if (!sError.equals("")) {
						Toast.makeText(getApplicationContext(), sError,
								Toast.LENGTH_LONG).show();
					}
				}
				if (errorFlag == 1) {
					connectStatus = false;
					Toast.makeText(getApplicationContext(),
							getString(R.string.donotconnectionString),
							Toast.LENGTH_LONG).show();
				}

			}
			signupDlg.findViewById(R.id.loginSignupProgressBar)
					.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Posts the credentials, the one-based device number and fixed device_type and state values to
	 * open the track window. It reads the window id from the reply and, on success, repeats the
	 * share click so a link can be sent.
	 */
	class ShareTask extends AsyncTask<String, String, String> {

		String serverAnswer = " ";
		int errorFlag = 0; // 0 - Ok, 1 - error connection
		String windowId = "";

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
					"http://tracksite.example/mopen_device.php");

			String responseString = null;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs
						.add(new BasicNameValuePair("login", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("device_num",
						params[2]));
				nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
				nameValuePairs.add(new BasicNameValuePair("state", "1"));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();

					responseString = out.toString();

					// The window id starts at index 3, after a one-character status and its CRLF.
					// For example, "0\r\n57\r\n" gives "57".
					int m = 3;
					int n = responseString.indexOf("\r\n", m);
					windowId = responseString.substring(m, n);

				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (IOException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (Exception e) {
				serverAnswer = " ";
				errorFlag = 1;
			}

			serverAnswer = responseString;
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Acts only while the track layout is still current; otherwise the result is dropped.
			if (findViewById(R.id.trackView) != null) {

				if (errorFlag != 1) // no connection error
				{
					String sError = "";
					if (serverAnswer.substring(0, 1).equals("0")) {
						// Storing the id first means the repeated share click takes the branch for
						// gWindowId's new value; a non-numeric id throws here.
						gWindowId = Integer.valueOf(windowId);
						if (findViewById(R.id.trackView) != null) {
							findViewById(R.id.shareTrackButton)
									.performClick();
						}
					} else if (serverAnswer.substring(0, 1).equals("1")) {
						sError = getResources().getString(
								R.string.notFillFieldString);
					} else if (serverAnswer.substring(0, 1).equals("2")) {
						sError = getResources().getString(
								R.string.notRegString);
					} else if (serverAnswer.substring(0, 1).equals("3")) {
						sError = getResources().getString(
								R.string.invalidPassString);
					} else if (serverAnswer.substring(0, 1).equals("6")) {
						sError = getResources().getString(
								R.string.notActivString);
					} else if (serverAnswer.substring(0, 1).equals("8")) {
						sError = getResources().getString(
								R.string.oldVersionString);
					} else {
						Toast.makeText(getApplicationContext(), "Error",
								Toast.LENGTH_LONG).show();
						serverAnswer = "";
					}

					if (!sError.equals("")) {
						Toast.makeText(getApplicationContext(), sError,
								Toast.LENGTH_LONG).show();
					}
				}
				if (errorFlag == 1) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.donotconnectionString),
							Toast.LENGTH_LONG).show();
				}
			}

		}

	}

	/**
	 * Fetches the latest track for the selected device: session cookie, track fields and map URL
	 * from one POST, then the map image from that URL. Every step runs in the background, and
	 * onPostExecute fills the track layout.
	 */
	class TrackTask extends AsyncTask<String, String, String> {

		String serverAnswer = " ";
		int errorFlag = 0; // 0 - Ok, 1 - error connection
		String trackNum = "";
		String windowId = "";
		String distance = "";
		String dateStart = "";
		String dateEnd = "";
		String mapUrl = "";
		Bitmap bitmap = null;

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
					"http://tracksite.example/mtrackingstr.php");

			String responseString = null;
			try {
				List<NameValuePair> nameValuePairs = 
						new ArrayList<NameValuePair>(3);
				nameValuePairs
						.add(new BasicNameValuePair("login", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("device_num",
						params[2]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);

				StatusLine statusLine = response.getStatusLine();
				// All headers are joined as text and the session id is cut from the first
				// "Set-Cookie:" entry. The cut skips the colon, one space and the "PHPSESSID="
				// length, and ends at the next ";". For example, "Set-Cookie: PHPSESSID=abc;
				// path=/" gives "abc".
				String cookieValue = "";
				phpSessId = "";
				for (int i = 0; i < response.getAllHeaders().length; i++) {
					cookieValue = cookieValue
							+ response.getAllHeaders()[i].toString();
				}
				String str = "Set-Cookie:";
				// Skip "Set-Cookie: " and the 10-character cookie name prefix
				phpSessId = cookieValue.substring(
						cookieValue.indexOf(str) + str.length() + 1
								+ "PHPSESSID=".length(),
						cookieValue.indexOf(";", cookieValue.indexOf(str)));

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();

					responseString = out.toString();
					// error;track_num;distance;date_start;date_end;map_url;window_id
					int m = 3;
					int n = responseString.indexOf("\r\n", m);
					trackNum = responseString.substring(m, n);

					m = n + 2;
					n = responseString.indexOf("\r\n", m);
					distance = responseString.substring(m, n);

					m = n + 2;
					n = responseString.indexOf("\r\n", m);
					dateStart = responseString.substring(m, n);

					m = n + 2;
					n = responseString.indexOf("\r\n", m);
					dateEnd = responseString.substring(m, n);

					m = n + 2;
					n = responseString.indexOf("\r\n", m);
					mapUrl = responseString.substring(m, n);

					m = n + 2;
					n = responseString.indexOf("\r\n", m);
					windowId = responseString.substring(m, n);

					// Bitmap
					URL newurl = new URL(mapUrl);
					try {
						gWindowId = Integer.valueOf(windowId);
					} catch (Exception e) {
						gWindowId = 0;
					}
					try {
						gTrackNum = Integer.valueOf(trackNum);
					} catch (Exception e) {
						gTrackNum = 0;
					}
					try {
						gDistance = Integer.valueOf(distance);
					} catch (Exception e) {
						gDistance = 0;
					}
					// Get the Bitmap from response stream 
					InputStream mapStream = newurl.openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(mapStream);
					mapStream.close();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (IOException e) {
				serverAnswer = " ";
				errorFlag = 1;
			} catch (Exception e) {
				serverAnswer = " ";
				errorFlag = 1;
			}

			serverAnswer = responseString;
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Acts only if the track layout is still current; the progress bar is hidden before
			// any branch.
			if (findViewById(R.id.trackView) != null) {
				findViewById(R.id.loadTrackProgressBar)
						.setVisibility(View.GONE);

				if (errorFlag != 1) // no connection error
				{
					String sError = "";
					if (serverAnswer.substring(0, 1).equals("0")) {
						if (findViewById(R.id.trackView) != null) {
							((ImageView) findViewById(R.id.trackImageView))
									.setImageBitmap(bitmap);
							findViewById(R.id.trackImageView)
									.setVisibility(View.VISIBLE);
							// An empty track number means no track data, so the labels show "-"
							// and a toast reports it.
							if (trackNum.equals("") == false) {
								((TextView) findViewById(R.id.trackDistanceLabel))
										.setText("(" + distance + ")");
								((TextView) findViewById(R.id.trackNameLabel))
										.setText(getString(R.string.trackNumString)
												+ trackNum);
								((TextView) findViewById(R.id.trackEndDateLabel))
										.setText(dateEnd);
								((TextView) findViewById(R.id.trackStartDateLabel))
										.setText(dateStart);
							} else {
								((TextView) findViewById(R.id.trackDistanceLabel))
										.setText("-");
								((TextView) findViewById(R.id.trackNameLabel))
										.setText("-");
								((TextView) findViewById(R.id.trackEndDateLabel))
										.setText("-");
								((TextView) findViewById(R.id.trackStartDateLabel))
										.setText("-");
								Toast.makeText(getApplicationContext(),
										getString(R.string.noDataString),
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (serverAnswer.substring(0, 1).equals("1")) {
						sError = getResources().getString(
								R.string.notFillFieldString);
					} else if (serverAnswer.substring(0, 1).equals("2")) {
						sError = getResources().getString(
								R.string.notRegString);
					} else if (serverAnswer.substring(0, 1).equals("3")) {
						sError = getResources().getString(
								R.string.invalidPassString);
					} else if (serverAnswer.substring(0, 1).equals("6")) {
						sError = getResources().getString(
								R.string.notActivString);
					} else if (serverAnswer.substring(0, 1).equals("8")) {
						sError = getResources().getString(
								R.string.oldVersionString);
					} else {
						Toast.makeText(getApplicationContext(), "Error",
								Toast.LENGTH_LONG).show();
						serverAnswer = "";
					}

					if (!sError.equals("")) {
						Toast.makeText(getApplicationContext(), sError,
								Toast.LENGTH_LONG).show();
					}
				}
				if (errorFlag == 1) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.donotconnectionString),
							Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	// Time of the last back button press
	long lastBackPressTime = 0;

	/**
	 * On the main screen a running track asks for confirmation before exiting. Otherwise a second
	 * press within 3000 ms exits, and a single press shows a hint toast. On the statistics or
	 * track screen it returns to the main layout.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.mainView) != null) {
			if (RunnerService.stop == false) {
				showExitDialog();

			} else if ((System.currentTimeMillis() - lastBackPressTime) < 3000) {
				if (signinDlg != null)
					signinDlg.dismiss();
				if (selectDeviceDlg != null)
					selectDeviceDlg.dismiss();
				if (signupDlg != null)
					signupDlg.dismiss();
				if (likeDlg != null)
					likeDlg.dismiss();
				connectStatus = false;
				System.exit(0);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.exitToastLabel), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}
			// The press time is recorded on every main-screen press, so the 3000 ms window starts
			// from the latest press.
			lastBackPressTime = System.currentTimeMillis();
		}

		// The statistics and track layouts are left by inflating the main layout and rebinding it
		// through setMainView.
		if (findViewById(R.id.statisticsView) != null) {
			setContentView(R.layout.main);
			setMainView();
		}

		if (findViewById(R.id.trackView) != null) {
			setContentView(R.layout.main);
			setMainView();
		}

	}

	// Views
	public static TextView counterView;
	/**
	 * Static view references, reassigned in onCreate and setMainView after each inflation of the
	 * main layout.
	 */
	public static TextView errorGPSView;
	public static TextView errorInternetView;
	public static TextView speedView;
	public static TextView distanceView;
	public static TextView calorieView;
	public static ImageView cautionImageView;
	public static ImageView logoImageView;

}
