/*
 * Runs the same user jobs against both apps: the parameter list yields the ski activity and the
 * plain tracker, and each test starts a fresh activity through setup. Helpers find the tracker and
 * main view fragments by tag, click views and drain the main looper so posted work has run before
 * each assert. Fixes go through the shadow location manager with a clock that moves 10 s per fix.
 * After any recreate, lookUp must run again, because the activity, its fragments and the location
 * manager handle are new. Tests check screen text, the saved CSV file, dialogs, toasts and started
 * intents.
 */
package de.garnovik.ecotracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.garnovik.ecoskitracker.EcoSkitrackerActivity;
import de.garnovik.ecoskitracker.SkiGpsTrackerFragment;
import de.garnovik.ecoskitracker.SkiMainViewFragment;

/** The jobs of ../shared/JOBS.md, each run in the ski app and in the plain tracker. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackerJobsTest {

	/**
	 * The {0} pattern labels each run by its activity class, so a failure shows which app broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> apps() {
		return Arrays.asList(new Object[] {EcoSkitrackerActivity.class}, new Object[] {EcoTrackerActivity.class});
	}

	private final Class<? extends EcoTrackerActivity> appClass;
	private ActivityController<? extends EcoTrackerActivity> controller;
	private EcoTrackerActivity activity;
	private LocationManager locationManager;
	private GpsTrackerFragment tracker;
	/**
	 * Base for fix timestamps; fix adds 10 000 ms before each use, so the first fix is stamped
	 * 1700000010000 and the fifth 1700000050000.
	 */
	private long fixTime = 1700000000000L;

	public TrackerJobsTest(Class<? extends EcoTrackerActivity> appClass) {
		this.appClass = appClass;
	}

	@Before
	public void startApp() {
		// setup runs create, start, postCreate, resume and visible, so the fragments are attached
		// and laid out before lookUp.
		controller = Robolectric.buildActivity(appClass).setup();
		lookUp();
	}

	private void lookUp() {
		activity = controller.get();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on for every test; the test that needs it off switches it off afterwards.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tracker = (GpsTrackerFragment) activity.getSupportFragmentManager().findFragmentByTag("gps_tracker");
	}

	private MainViewFragment mainView() {
		return (MainViewFragment) activity.getSupportFragmentManager().findFragmentByTag("main_view");
	}

	private boolean clockTicks(MainViewFragment view) {
		// True while the view's clock task is still queued on its handler, which is how a running
		// clock shows.
		return view.mHandler.hasCallbacks(view.mUpdateClockTask);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted, so the following asserts see its effect.
		ShadowLooper.idleMainLooper();
	}

	private int startImage() {
		// The drawable's source resource tells the play image from the pause image.
		return shadowOf(((ImageButton) activity.findViewById(R.id.start_btn)).getDrawable()).getCreatedFromResId();
	}

	/** One GPS fix, 10 s after the last, so that the location service lets it through. */
	private void fix(double latitude, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(11.0);
		location.setAltitude(altitude);
		location.setAccuracy(5);
		location.setSpeed(10);
		location.setTime(fixTime += 10000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// The looper is moved on 10 s as well, so timed work such as the clock keeps step with the
		// fix timestamps.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
	}

	/** Records three falling fixes of about 111 m each, then stops. */
	private void recordTrack() {
		click(R.id.start_btn);
		fix(48.000, 1000);
		fix(48.001, 980);
		fix(48.002, 960);
		// Stopping writes the track to a file in the activity's files directory, which callers
		// then read back.
		click(R.id.stop_btn);
	}

	private AlertDialog dialog(String tag) {
		// Dialog fragments are looked up by tag; getDialog gives the AlertDialog whose buttons
		// press can click.
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsTheMainView() {
		// The ski app must supply its own subclasses of both fragments under the same tags; the
		// plain tracker uses the base classes.
		boolean ski = appClass == EcoSkitrackerActivity.class;
		assertEquals(ski, activity.getSupportFragmentManager().findFragmentByTag("main_view") instanceof SkiMainViewFragment);
		assertEquals(ski, tracker instanceof SkiGpsTrackerFragment);
		assertEquals("Accuracy: 5", text(R.id.accuracy_txt).getText().toString());
		assertEquals("0:00:00", text(R.id.time_tv).getText().toString());
		assertEquals("0.00", text(R.id.dist_tv).getText().toString());
		assertEquals("0 f", text(R.id.altitude_tv).getText().toString());
		assertEquals(R.drawable.play, startImage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void startWithGpsOffAsksToSwitchItOn() {
		// Switched off only now, so this start click finds GPS off and shows the enable_gps dialog
		// instead of tracking.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(R.id.start_btn);
		press(dialog("enable_gps"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A second start with GPS still off shows the dialog again; Cancel must close it and leave
		// tracking off.
		click(R.id.start_btn);
		AlertDialog second = dialog("enable_gps");
		press(second, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(second.isShowing());
		assertFalse(tracker.isTracking());
	}

	@Test
	public void recordingPausesResumesAndSavesTheTrackAsCsv() throws Exception {
		click(R.id.start_btn);
		assertEquals(R.drawable.pause, startImage());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		fix(48.000, 1000);
		fix(48.001, 980);
		fix(48.002, 960);
		// 0.14 matches two steps of about 111 m, 222 m in miles (222 / 1609 ≈ 0.138); 22.4 matches
		// the fixes' 10 m/s in mph (10 × 2.237).
		assertEquals("0.14", text(R.id.dist_tv).getText().toString());
		assertEquals("22.4", text(R.id.speed_tv).getText().toString());
		assertEquals("22.4", text(R.id.maxspeed_tv).getText().toString());
		assertEquals("66 f", text(R.id.altitude_tv).getText().toString());

		// Start while recording pauses, and the far-off fix at 48.010 taken while paused must add
		// no distance.
		click(R.id.start_btn);
		assertEquals(R.drawable.play, startImage());
		fix(48.010, 900);
		assertEquals("0.14", text(R.id.dist_tv).getText().toString());
		click(R.id.start_btn);
		assertEquals(R.drawable.pause, startImage());
		// After resuming, only the gap inside the new segment counts, 48.003 to 48.004: three
		// steps in all, 333 m ≈ 0.21 mi.
		fix(48.003, 940);
		fix(48.004, 920);
		click(R.id.stop_btn);

		assertEquals(R.drawable.play, startImage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals("0.21", text(R.id.dist_tv).getText().toString());
		assertFalse(clockTicks(mainView()));
		// Header, one "new Segment" row for start and one for resume, plus one row per recorded
		// fix: 1 + 1 + 3 + 1 + 2 = 8 rows, with no row for the paused fix.
		File[] files = activity.getFilesDir().listFiles();
		assertEquals(1, files.length);
		List<String> rows = Files.readAllLines(files[0].toPath());
		assertEquals("Timestamp, Longitude, Latitude, Altitude, Accuracy, Speed", rows.get(0));
		assertEquals(Arrays.asList("new Segment", "new Segment"), Arrays.asList(rows.get(1), rows.get(5)));
		assertEquals(8, rows.size());
		// Row 6 is the fifth simulated fix, stamped 1700000000000 + 5 × 10000, so the paused fix
		// still advanced the clock.
		assertEquals("1700000050000, 11.0, 48.003, 940.0, 5.0, 10.0", rows.get(6));

		// A stop while not recording must not write a second file.
		click(R.id.stop_btn);
		assertEquals(1, activity.getFilesDir().listFiles().length);
	}

	@Test
	public void recordingGoesOnWhenTheScreenIsRecreated() throws Exception {
		click(R.id.start_btn);
		fix(48.000, 1000);
		fix(48.001, 980);
		MainViewFragment before = mainView();
		// Recreate destroys the activity and its fragments; the old main view must stop its clock
		// while the new one runs it.
		controller.recreate();
		lookUp();
		assertFalse(clockTicks(before));
		assertTrue(clockTicks(mainView()));
		assertEquals(R.drawable.pause, startImage());
		// The distance so far survives: one step of about 111 m shows as 0.07.
		assertEquals("0.07", text(R.id.dist_tv).getText().toString());
		fix(48.002, 960);
		assertEquals("0.14", text(R.id.dist_tv).getText().toString());

		// A paused state must survive recreation too, and resuming on the new screen restarts its
		// clock.
		click(R.id.start_btn);
		controller.recreate();
		lookUp();
		click(R.id.start_btn);
		assertTrue(clockTicks(mainView()));
		fix(48.003, 940);
		fix(48.004, 920);
		assertEquals("0.21", text(R.id.dist_tv).getText().toString());
		click(R.id.stop_btn);
		// Still 8 rows, as in the uninterrupted recording: recreation adds no segment rows of its
		// own.
		assertEquals(8, Files.readAllLines(activity.getFilesDir().listFiles()[0].toPath()).size());
	}

	private void assertDot(int colour) {
		// Pending UI posts run first, so the marker left of the accuracy text has its new colour.
		ShadowLooper.idleMainLooper();
		GradientDrawable dot = (GradientDrawable) text(R.id.accuracy_txt).getCompoundDrawables()[0];
		assertEquals(activity.getColor(colour), dot.getColor().getDefaultColor());
	}

	@Test
	public void gpsStatusColoursTheDot() {
		// Searching gives yellow, stopped gives red and a first fix gives green, each checked
		// right after its event.
		shadowOf(locationManager).simulateGnssStatusStarted();
		assertDot(R.color.yellow);
		shadowOf(locationManager).simulateGnssStatusStopped();
		assertDot(R.color.red);
		shadowOf(locationManager).simulateGnssStatusFirstFix(1000);
		assertDot(R.color.green);
	}

	@Test
	public void settingsStoreAccuracyAndSwitchUnits() {
		// Tracking runs while the settings change, so the location request checked at the end is
		// the one in use.
		click(R.id.start_btn);
		shadowOf(activity).clickMenuItem(R.id.accuracy_settings);
		ShadowLooper.idleMainLooper();
		AlertDialog settings = dialog("settings_dialog");
		SeekBar slider = (SeekBar) settings.findViewById(R.id.accuracy_slider);
		assertEquals(1, slider.getProgress());
		slider.setProgress(5);
		// Cancel discards the slider move: the text keeps showing 5.
		press(settings, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Accuracy: 5", text(R.id.accuracy_txt).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.accuracy_settings);
		ShadowLooper.idleMainLooper();
		settings = dialog("settings_dialog");
		assertTrue(((RadioButton) settings.findViewById(R.id.radio_lang_en)).isChecked());
		((SeekBar) settings.findViewById(R.id.accuracy_slider)).setProgress(3);
		settings.findViewById(R.id.radio_lang_other).performClick();
		press(settings, DialogInterface.BUTTON_POSITIVE);

		// Saving stores the accuracy and re-requests GPS updates every 12 000 ms and 20 m; the
		// unit radio moves altitude to metres and the distance field to the km layer.
		assertEquals(4, activity.getSharedPreferences("SimpleGpsTracker", 0).getInt("accuracy", 0));
		assertEquals("Accuracy: 3", text(R.id.accuracy_txt).getText().toString());
		List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(12000, requests.get(0).getIntervalMillis());
		assertEquals(20f, requests.get(0).getMinUpdateDistanceMeters(), 0);
		assertEquals("0 m", text(R.id.altitude_tv).getText().toString());
		assertEquals(R.drawable.layer_km, shadowOf(text(R.id.dist_tv).getBackground()).getCreatedFromResId());
	}

	@Test
	public void historyLoadsThePickedTrack() throws Exception {
		recordTrack();
		// Totals from the live recording, to compare with the same track loaded from its file.
		float dist = tracker.getDist(), altitude = tracker.getAltitudeDist();
		shadowOf(activity).clickMenuItem(R.id.history_settings);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.track_list);
		File track = activity.getFilesDir().listFiles()[0];
		assertEquals(1, list.getCount());
		// Each file is listed by its last-modified time in the default date-time format.
		assertEquals(DateFormat.getDateTimeInstance().format(track.lastModified()), list.getItemAtPosition(0));
		click(R.id.load_btn);
		// Load with no track picked only shows a toast.
		assertEquals(activity.getString(R.string.no_track_selected), ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(0);
		click(R.id.load_btn);
		assertEquals(track.getName() + " loaded", ShadowToast.getTextOfLatestToast());
		// A successful load closes the list and restores the totals; 222 m over the 20 s spanned
		// by three fixes 10 s apart is 11.1 m/s, shown as 24.9 mph.
		assertNull(activity.findViewById(R.id.track_list));
		assertEquals(dist, tracker.getDist(), 0);
		assertEquals(altitude, tracker.getAltitudeDist(), 0);
		assertEquals("24.9", text(R.id.avg_speed_tv).getText().toString());
		assertEquals("0:00:20", text(R.id.time_tv).getText().toString());

		assertTrue(track.delete());
		recordTrack();
		// With the old file deleted, a new recording starts afresh: header, one segment and three
		// fixes make 5 rows.
		assertEquals(5, Files.readAllLines(activity.getFilesDir().listFiles()[0].toPath()).size());
	}

	@Test
	public void loadIsRefusedWhileRecording() {
		recordTrack();
		// Start after the stop begins a new recording at distance 0; loading is then refused and
		// leaves that 0 in place.
		click(R.id.start_btn);
		shadowOf(activity).clickMenuItem(R.id.history_settings);
		ShadowLooper.idleMainLooper();
		shadowOf((ListView) activity.findViewById(R.id.track_list)).performItemClick(0);
		click(R.id.load_btn);
		assertEquals(activity.getString(R.string.stop_tracking), ShadowToast.getTextOfLatestToast());
		assertEquals(0f, tracker.getDist(), 0);

		// Back closes the history list without stopping the recording.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(activity.findViewById(R.id.track_list));
		assertTrue(tracker.isTracking());
	}

	@Test
	public void feedbackOpensTheFeedbackAddress() {
		shadowOf(activity).clickMenuItem(R.id.feedback_link);
		// The feedback menu item must start a VIEW intent for the feedback address.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.tracker-feedback.example"), intent.getData());
	}
}
