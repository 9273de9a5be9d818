/*
 * Main view whose createTracker attaches a SkiGpsTrackerFragment, reusing the retained instance
 * found under the "gps_tracker" tag after recreation and committing a new one otherwise.
 */
package de.garnovik.ecoskitracker;

import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.ImageButton;

import de.garnovik.ecotracker.GpsTrackerFragment;
import de.garnovik.ecotracker.MainViewFragment;

public class SkiMainViewFragment extends MainViewFragment implements
		GpsTrackerFragment.TrackerCallbacks {

	//The number of levels for the accuracy seekbar
	public static int numAccuracyLevels = 6;
	

	protected LocationManager mLocationManager;
	protected ImageButton startBtn;
	protected Handler mHandler;
	protected FragmentManager fm;
	protected Runnable mUpdateClockTask;

	
	private SkiGpsTrackerFragment gpsTracker;

	

	
	@Override
	public void createTracker() {
		
		fm = getActivity().getSupportFragmentManager();

		// The cast assumes that any fragment under this tag is a SkiGpsTrackerFragment.
		gpsTracker = (SkiGpsTrackerFragment) fm.findFragmentByTag("gps_tracker");

		if (gpsTracker == null) {
			gpsTracker = new SkiGpsTrackerFragment();
			fm.beginTransaction().add(gpsTracker,"gps_tracker").commit();
		}else if (gpsTracker.isTracking() && startBtn != null) {
			// From onCreate startBtn is not set yet; onResume then shows the pause image.
			startBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.pause));
		}
		// Both a found tracker and a new one are passed on to setGpsTracker.
		setGpsTracker(gpsTracker);
	}
	

}
