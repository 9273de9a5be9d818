/*
 * Host activity that shows an ad banner, puts the main view fragment into the container and
 * handles menu choices. onCreate runs createFragments, settles the unit system preference and only
 * then registers the main view for preference changes, so a subclass that overrides
 * createFragments must supply its main view through setMainViewFragment. As tracker callback it
 * only toggles the banner, hiding it when a recording starts and showing it again when it stops;
 * the other events do nothing here.
 */
package de.garnovik.ecotracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class EcoTrackerActivity extends FragmentActivity 
implements GpsTrackerFragment.TrackerCallbacks{

	private AdView mAdView;
	private MainViewFragment mainViewFragment;
	private SharedPreferences prefs;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private TrackHistoryFragment mHistoryFragment;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		createFragments();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored unit system wins; without one, English locales default to non-metric and all
		// others to metric, and changeUnitSystem then persists that default. This write happens
		// before the listener is registered, so the main view is not told about it.
		changeUnitSystem(prefs
				.getString(getString(R.string.unit_system),"en".equals(Locale.getDefault().getLanguage()) ?
						getString(R.string.non_metric):getString(R.string.metric)));

		// Unregistered again in onDestroy, so a recreated activity's old main view gets no calls.
		prefs.registerOnSharedPreferenceChangeListener(mainViewFragment);
		
	}
	
	public void createFragments() {
		
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();

		// After recreation the fragment manager still holds the main view under this tag, so it is
		// reused and added only when missing.
		mainViewFragment = (MainViewFragment) fm.findFragmentByTag("main_view");

		if (mainViewFragment == null) {
			mainViewFragment = new MainViewFragment();
			ft.add(R.id.fragment_container, mainViewFragment, "main_view").commit();
		} 

			
		ft = fm.beginTransaction();
		fm.beginTransaction().add(new GpsTrackerFragment(), "gps_tracker");
	
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.accuracy_settings) {

			SettingsDialog settingsDialog = new SettingsDialog();
			settingsDialog.show(getSupportFragmentManager(), "settings_dialog");

		} else if (id == R.id.history_settings) {
			// One history fragment is kept and reused; replacing the container's content with a
			// back stack entry lets Back return to the main view.
			if (mHistoryFragment == null) {
				mHistoryFragment = new TrackHistoryFragment();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, mHistoryFragment,"track_histroy").addToBackStack(null).commit();

		} else if(id == R.id.feedback_link){
			Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
			openLinkIntent.setData(Uri.parse("http://www.tracker-feedback.example"));
			startActivity(openLinkIntent);
		}
		// Every branch falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(mainViewFragment);
		super.onDestroy();
		

	}


	@Override
	protected void onPause() {
		Log.d(getClass().getCanonicalName(),"paused");
		super.onPause();
	}



	 
	@Override
	public void onLocationChange(Location location) {
	
		
	}


	@Override
	public void onGpsStatusChange(int newStatus) {

	}


	@Override
	public void onStartTracking() {
		// INVISIBLE, unlike GONE, keeps the banner's space, so the layout does not shift while
		// recording.
		mAdView.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public void onPauseTracking() {
		

	}

	@Override
	public void onStopTracking() {
		mAdView.setVisibility(View.VISIBLE);
		
	}


	@Override
	public void onResumeTracking() {
	

	}
	
	@Override
	public void onTrackLoaded() {
	}
	
	
	
	
	/**
	 * Empty values are ignored and an equal stored value is left alone, so a write, and with it a
	 * preference change notification, happens only on a real change.
	 */
	public void changeUnitSystem(String unitSys){
		Log.d(getClass().getCanonicalName(),"trying to set unit system to "+unitSys);
		if(!"".equals(unitSys) && !PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.unit_system),"").equals(unitSys)){
			SharedPreferences.Editor ed= PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putString(getString(R.string.unit_system), unitSys);
			ed.commit();
			Log.d(getClass().getCanonicalName(),"Unit system set to: " + unitSys);
		}
	}


	public void setMainViewFragment(MainViewFragment mainViewFragment) {
		this.mainViewFragment = mainViewFragment;
	}


}
