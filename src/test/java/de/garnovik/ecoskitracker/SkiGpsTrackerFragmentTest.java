package de.garnovik.ecoskitracker;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.garnovik.ecotracker.GpsTrackerFragment;

/** The ski rule, through the ski app's own fragments: nothing is counted while the track climbs. */
@RunWith(RobolectricTestRunner.class)
public class SkiGpsTrackerFragmentTest {

	/** About the distance between two rows below, which are 0.001 degrees of latitude apart. */
	private static final double STEP = 111.2;

	private EcoSkitrackerActivity activity;
	private GpsTrackerFragment tracker;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(EcoSkitrackerActivity.class).setup().get();
		tracker = (GpsTrackerFragment) activity.getSupportFragmentManager().findFragmentByTag("gps_tracker");
	}

	/** A saved track of one segment a list of altitudes, each fix 0.001 degrees north of the last. */
	private String save(int[]... segments) throws Exception {
		List<String> rows = new ArrayList<String>();
		rows.add("Timestamp, Longitude, Latitude, Altitude, Accuracy, Speed");
		int fix = 0;
		for (int[] altitudes : segments) {
			rows.add("new Segment");
			for (int altitude : altitudes) {
				fix++;
				// Fixes are 10 s apart and each lies 0.001 degrees north of the last; the first
				// fix is at 48.001.
				rows.add((1700000000000L + fix * 10000) + ", 11.0, " + (48 + fix / 1000.0) + ", " + altitude + ".0, 5.0, 8.0");
			}
		}
		// loadTrack gets only the file name, so the track is written to the app's files folder.
		Files.write(new File(activity.getFilesDir(), "ski.csv").toPath(), rows);
		return "ski.csv";
	}

	@Test
	public void fallingFixesCountAndClimbingOnesDoNot() throws Exception {
		// The two falling steps count, about 222 m in all; the final climb from 960 to 1000 adds
		// nothing.
		tracker.loadTrack(save(new int[] {1000, 980, 960, 1000}));
		assertEquals(2 * STEP, tracker.getDist(), 1);
		assertEquals(20, tracker.getAltitudeDist(), 0);
	}

	@Test
	public void aTrackLoadsToTheSameTotalsEachTime() throws Exception {
		// Two segments with the same shape give twice the one-segment totals.
		String track = save(new int[] {1000, 980, 960, 1000}, new int[] {990, 970, 950, 1000});
		tracker.loadTrack(track);
		assertEquals(4 * STEP, tracker.getDist(), 1);
		assertEquals(40, tracker.getAltitudeDist(), 0);
		// A second load must replace the totals, not add to them.
		tracker.loadTrack(track);
		assertEquals(4 * STEP, tracker.getDist(), 1);
		assertEquals(40, tracker.getAltitudeDist(), 0);
	}
}
