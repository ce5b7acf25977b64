/*
 * Tests a run end to end: start, GPS fixes fed through TestSupport.poll, pause, stop, the saved
 * history and the statistics screen. Fix times step by 6000 ms from T0, and positions move north
 * by whole multiples of M6 or M30, so each leg has a known distance and speed. Expected values are
 * read from the labels, from RunnerService's statics and from the default preferences that the app
 * saves to.
 */
package com.runner;

import static com.runner.TestSupport.text;
import static com.runner.TestSupport.fix;
import static com.runner.TestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunTest {

	/**
	 * LAT and LON are the base position of every fix, and T0 is the base fix time in milliseconds.
	 */
	static final double LAT = 55.75, LON = 37.61;
	/** 30 m and 6 m to the north, in degrees of latitude */
	static final double M30 = 0.00027, M6 = 0.000054;
	static final long T0 = 1_700_000_000_000L;

	/**
	 * Returns the same default preference store that the app reads and writes. Other test classes
	 * import this method.
	 */
	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Keeps only the number before the first space, so "5.0 m/s" gives 5.0.
	 */
	static double number(String label) {
		return Double.parseDouble(label.split(" ")[0].trim());
	}

	@Test
	public void runTicksTheTimeAndMeasuresDistanceSpeedAndCalories() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.start(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.startButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());

		poll(fix(LAT, LON, T0)); // the first read only sets the reference
		// The error label stays visible until a second fix gives a leg to measure.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorGPSLabel).getVisibility());
		poll(fix(LAT, LON, T0 + 6000));
		assertEquals(View.GONE, activity.findViewById(R.id.errorGPSLabel).getVisibility());
		assertEquals("0.000 km", text(activity, R.id.distanceLabel));
		// A 30 m leg in 6 s of fix time gives 0.030 km and 30 / 6 = 5 m/s, allowed within 0.15.
		poll(fix(LAT + M30, LON, T0 + 12000));
		assertEquals("0.030 km", text(activity, R.id.distanceLabel));
		assertEquals(5.0, number(text(activity, R.id.speedLabel)), 0.15);
		assertEquals(" 1 cal", text(activity, R.id.calorieLabel));

		String time = text(activity, R.id.timeLabel);
		// The time label counts real seconds, not fix times. The three polls take real time, and
		// the regex accepts 16 to 19 s of it.
		assertTrue(time, time.matches("0:00:1[6-9]"));
		// The clock keeps ticking, so the label must change within 1.5 s.
		TestSupport.waitFor(() -> !text(activity, R.id.timeLabel).equals(time), 1500);
	}

	@Test
	public void pausedTimeAndDistanceAreLeftOut() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		// The clock is read before the start click, so the expected elapsed time covers the whole
		// run.
		long started = System.currentTimeMillis();
		TestSupport.start(activity);
		poll(fix(LAT, LON, T0));
		poll(fix(LAT, LON, T0 + 6000));
		activity.findViewById(R.id.pauseButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.resumeButton).getVisibility());
		long paused = System.currentTimeMillis();
		String time = text(activity, R.id.timeLabel);
		// This 30 m fix arrives while paused. The time label must not move.
		poll(fix(LAT + M30, LON, T0 + 12000));
		assertEquals(time, text(activity, R.id.timeLabel));
		activity.findViewById(R.id.resumeButton).performClick();
		long pausedFor = System.currentTimeMillis() - paused;
		// After resuming, another 30 m is walked, but the total is 0.030 km, so the leg made while
		// paused was left out.
		poll(fix(LAT + 2 * M30, LON, T0 + 18000));
		assertEquals("0.030 km", text(activity, R.id.distanceLabel));
		TestSupport.sleep(1100);
		String[] shown = text(activity, R.id.timeLabel).split(":");
		// Expected seconds are the real elapsed time minus the pause. The tolerance of 2 covers
		// rounding and looper timing.
		long expected = (System.currentTimeMillis() - started - pausedFor) / 1000;
		assertEquals(expected, Integer.parseInt(shown[1]) * 60 + Integer.parseInt(shown[2]), 2);
	}

	@Test
	public void stopResetsTheLabelsAndSavesTheRun() throws Exception {
		// Speed unit 1 means miles, so after the stop the distance label reads in miles.
		preferences().edit().putInt("measure_of_speed", 1).commit();
		RunnerActivity activity = TestSupport.launch();
		TestSupport.start(activity);
		// The run lasts 2 real seconds before the stop, so 2 is saved as both the last and the
		// total duration.
		TestSupport.waitFor(() -> text(activity, R.id.timeLabel).equals("0:00:02"), 4000);
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals("0:00:00", text(activity, R.id.timeLabel));
		assertEquals("0.000 miles", text(activity, R.id.distanceLabel));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
		assertEquals(2, preferences().getLong("lastTimeDuration0", 0));
		assertEquals(2, preferences().getLong("allTimeDuration", 0));

		// Zeroing the static and relaunching shows that the duration is reloaded from the
		// preferences, together with a full date and time.
		RunnerService.lastTimeDuration[0] = 0;
		TestSupport.launch();
		assertEquals(2, RunnerService.lastTimeDuration[0]);
		assertTrue(RunnerService.lastTimeDate[0].matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aRunStoppedAfterTheScreenTurnsKeepsItsDate() throws Exception {
		TestSupport.launch();
		// A separate controller is needed for recreate. The launch before it only resets the
		// statics and starts the server.
		ActivityController<RunnerActivity> screen = Robolectric.buildActivity(RunnerActivity.class).setup();
		TestSupport.start(screen.get());
		// Recreating the activity, as a screen rotation does, must not stop the service.
		screen.recreate();
		RunnerActivity turned = screen.get();
		assertNull(shadowOf(turned).getNextStoppedService()); // the run goes on
		turned.findViewById(R.id.stopButton).performClick();
		TestSupport.select(turned, R.id.statisticsItem);
		// The statistics screen shows only the date part of the saved timestamp.
		assertTrue(text(turned, R.id.lastTimeDate).matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
	}

	@Test
	public void statisticsShowsTheRunsAsBarsAndResets() throws Exception {
		SharedPreferences.Editor editor = preferences().edit();
		// Two runs and their totals are seeded straight into the preferences that launch reads.
		editor.putFloat("lastTimeLength0", 2).putLong("lastTimeDuration0", 600).putString("lastTimeDate0", "2026.12.01 10:00:00");
		editor.putFloat("lastTimeLength1", 1).putLong("lastTimeDuration1", 3725).putString("lastTimeDate1", "2026.11.30 09:00:00");
		editor.putFloat("allTimeLength", 3).putLong("allTimeDuration", 4325).commit();
		RunnerActivity activity = TestSupport.launch();
		TestSupport.select(activity, R.id.statisticsItem);
		// 600 s shows as 0:10:00, and the total of 4325 s is 1 h 12 min 5 s.
		assertEquals("0:10:00", text(activity, R.id.lastTimeDuration));
		assertEquals("2.000 km", text(activity, R.id.lastTimeLength));
		assertEquals("1:12:05", text(activity, R.id.allTimeDuration));
		// Bar weights 10 and 5 keep the 2:1 ratio of the run lengths 2 and 1. No third run is
		// stored, so the third bar is hidden.
		assertEquals(10, ((LinearLayout.LayoutParams) RunnerActivity.bottomLayout[0].getLayoutParams()).weight, 0);
		assertEquals(5, ((LinearLayout.LayoutParams) RunnerActivity.bottomLayout[1].getLayoutParams()).weight, 0);
		assertEquals(View.GONE, RunnerActivity.bottomLayout[2].getVisibility());

		// Clicking a bar shows that run: 3725 s is 1:02:05, with only the date part. The chosen
		// bar gets border4 and the others border3.
		RunnerActivity.bottomLayout[1].performClick();
		assertEquals("1:02:05", text(activity, R.id.lastTimeDuration));
		assertEquals("2026.11.30", text(activity, R.id.lastTimeDate));
		assertEquals(R.drawable.my_border4, shadowOf(RunnerActivity.bottomLayout[1].getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.my_border3, shadowOf(RunnerActivity.bottomLayout[0].getBackground()).getCreatedFromResId());

		// This label opens a store page through a started activity.
		activity.findViewById(R.id.bblLabel).performClick();
		assertEquals("market://details?id=com.bbrather.location",
				shadowOf(activity).getNextStartedActivity().getData().toString());

		// Reset zeroes the labels and hides the bars. The -1 defaults show that the keys were
		// written as 0 and not removed.
		activity.findViewById(R.id.resetButton).performClick();
		assertEquals("0:00:00", text(activity, R.id.allTimeDuration));
		assertEquals("0.000 km", text(activity, R.id.lastTimeLength));
		assertEquals(View.GONE, RunnerActivity.bottomLayout[0].getVisibility());
		assertEquals(0, preferences().getFloat("lastTimeLength0", -1), 0);
		assertEquals(0, preferences().getLong("allTimeDuration", -1));

		// Back from statistics returns to the main screen, whose clock reads zero.
		activity.onBackPressed();
		assertEquals("0:00:00", text(activity, R.id.timeLabel));
	}

	@Test
	public void fixFilterAndCalorieRates() throws Exception {
		RunnerActivity activity = TestSupport.launch();
		TestSupport.start(activity);
		poll(fix(LAT, LON, T0));
		poll(fix(LAT, LON, T0 + 6000)); // 0,0 to here is over 2 km: only the reference moves
		assertEquals(0, RunnerService.distance, 0);
		poll(fix(LAT + M6, LON, T0 + 12000)); // 1 m/s is walking: 0.07 a second
		assertEquals(0.006, RunnerService.distance, 0.0005);
		// 1 m/s over 6 s at 0.07 a second gives 0.42, and 6 m gives 0.006 km.
		assertEquals(0.42, RunnerService.calorie, 0.03);
		poll(fix(LAT + M6, LON, T0 + 12000)); // the same fix again
		// A repeated fix adds nothing and shows the GPS error label.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorGPSLabel).getVisibility());
		poll(fix(LAT + 2 * M6, LON, T0 + 112000)); // GPS time jumped by 100 s
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorGPSLabel).getVisibility());
		poll(fix(LAT + 0.03, LON, T0 + 118000)); // over 2 km away: adds nothing, moves the reference
		assertEquals(View.GONE, activity.findViewById(R.id.errorGPSLabel).getVisibility());
		assertEquals(0.006, RunnerService.distance, 0.0005);
		poll(fix(LAT + 0.03 + M30, LON, T0 + 124000)); // 5 m/s is running: 0.2 a second
		assertEquals(0.036, RunnerService.distance, 0.0005);
		// 0.42 plus 5 m/s for 6 s at 0.2 a second (1.2) gives 1.62. The distance is 0.006 + 0.030
		// = 0.036 km.
		assertEquals(1.62, RunnerService.calorie, 0.05);
	}

	@Test
	public void eleventhRunShiftsTheHistoryAndARunOfNoTimeHasNoAverageSpeed() throws Exception {
		SharedPreferences.Editor editor = preferences().edit();
		// Ten runs with lengths 1 to 10 fill the history. The 55 below is their sum.
		for (int i = 0; i < 10; i++) {
			editor.putFloat("lastTimeLength" + i, i + 1).putString("lastTimeDate" + i, "2026.12.0" + i + " 10:00:00");
		}
		editor.putFloat("allTimeLength", 55).commit();
		RunnerActivity activity = TestSupport.launch();
		TestSupport.start(activity);
		// Starting and stopping at once saves a run of zero time, which must show an average speed
		// of 0.
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals(0, RunnerService.lastTimeDuration[0]);
		assertEquals(0, RunnerService.lastTimeAvgSpeed[0], 0);
		// The new run takes index 0 and the old ones move up one. Old index 8 (length 9) lands in
		// 9, and old index 9 (length 10) drops out.
		assertNotEquals("2026.12.00 10:00:00", RunnerService.lastTimeDate[0]);
		assertEquals("2026.12.00 10:00:00", RunnerService.lastTimeDate[1]);
		assertEquals(9, preferences().getFloat("lastTimeLength9", 0), 0);
		// The new run has no length, so the total stays at 55.
		assertEquals(55, preferences().getFloat("allTimeLength", 0), 0);
	}
}
