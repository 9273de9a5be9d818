/*
 * Sets up the activity's fragments so the main view is a SkiMainViewFragment, reusing the one
 * tagged "main_view" after recreation and adding it only when none exists.
 */
package de.garnovik.ecoskitracker;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.garnovik.ecotracker.EcoTrackerActivity;
import de.garnovik.ecotracker.GpsTrackerFragment;

public class EcoSkitrackerActivity extends EcoTrackerActivity	implements GpsTrackerFragment.TrackerCallbacks{
	

	private FragmentManager fm;
	private FragmentTransaction ft;
	private SkiMainViewFragment mainViewFragment;
	

	@Override
	public void createFragments() {
		
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();

		mainViewFragment = (SkiMainViewFragment) fm.findFragmentByTag("main_view");

		if (mainViewFragment == null) {
			mainViewFragment = new SkiMainViewFragment();
			ft.add(R.id.fragment_container, mainViewFragment, "main_view").commit();
		} 
		// The base class keeps its main view field private, so the setter hands this fragment over
		// for onCreate to register as preference listener.
		setMainViewFragment(mainViewFragment);

			
		ft = fm.beginTransaction();
		fm.beginTransaction().add(new SkiGpsTrackerFragment(), "gps_tracker");
	
	}

	
	
}
