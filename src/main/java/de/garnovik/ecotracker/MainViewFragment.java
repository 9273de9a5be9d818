package de.garnovik.ecotracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class that holds all basic gui elements of
 * the EcoTracker that are:
 * <li>Field to display gps accuracy</li>
 * <li>Field to display current speed</li>
 * <li>Field to display distance travelled</li>
 * <li>Field to display maximum speed</li>
 * <li>Field to display average speed</li>
 * <li>Field to display altitude</li>
 * <li>Field to display stop watch (hh:mm:ss)</li>
 * <li>Start/Pause/Continue button</li>
 * <li>Stop button</li>
 * @see GpsTrackerFragment 
 *
 */
public class MainViewFragment extends Fragment implements 
	GpsTrackerFragment.TrackerCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {

	private GpsTrackerFragment gpsTracker;
	private TextView gpsAccuracyView, distanceView, speedView, 
		sumAltView, timerView, maxSpeedView, avgSpeedView;
	private SimpleDateFormat timerFormat;
	private String timerFormatString = "H:mm:ss";
	protected Handler mHandler;

	private GradientDrawable gpsStatusDrawable;
	private SharedPreferences prefs;
	protected ImageButton startBtn;
	private ImageButton stopBtn;

	public static  int numAccuracyLevels = 6;

	private BufferedWriter mBW;

	protected FragmentManager fm;

	protected Runnable mUpdateClockTask;
	protected LocationManager mLocationManager;
	
	private String unitSys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Initialize the gps tracker fragment 
		createTracker();
		// Runs before any view exists, so gpsAccuracyView is still null here and the icon is
		// skipped until a later status change.
		setGpsStatusIcon();

		mHandler = new Handler();
		// Refreshes the stop watch and reschedules itself
		mUpdateClockTask = new Runnable() {
			public void run() {
				updateClock();
				// Reschedules itself every 200 ms; a pending tick is dropped first, so starting the
				// clock twice keeps one loop. Stop and onDestroy remove it.
				mHandler.removeCallbacks(mUpdateClockTask);
				mHandler.postDelayed(mUpdateClockTask, 200);
			}
		};

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		

		// Initialize shared preferences to preserve values between sessions
		if (prefs == null)
			prefs = getActivity().getSharedPreferences("SimpleGpsTracker", Context.MODE_PRIVATE);
		
	}
	
	public void createTracker() {
		fm = getActivity().getSupportFragmentManager();
		gpsTracker = (GpsTrackerFragment) fm.findFragmentByTag("gps_tracker");

		// if no track tracker has been created (first start)
		if (gpsTracker == null) {
			gpsTracker = new GpsTrackerFragment();
			fm.beginTransaction().add(gpsTracker, "gps_tracker").commit();

		} else if (gpsTracker.isTracking() && startBtn != null){
			startBtn.setImageDrawable( getResources().getDrawable(R.drawable.pause));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundle) {

		View v = inflater.inflate(R.layout.main_fragment, viewGroup, false);

		gpsAccuracyView = (TextView) v.findViewById(R.id.accuracy_txt);
		distanceView = (TextView) v.findViewById(R.id.dist_tv);
		speedView = (TextView) v.findViewById(R.id.speed_tv);
		maxSpeedView = (TextView) v.findViewById(R.id.maxspeed_tv);
		sumAltView = (TextView) v.findViewById(R.id.altitude_tv);
		timerView = (TextView) v.findViewById(R.id.time_tv);
		avgSpeedView = (TextView) v.findViewById(R.id.avg_speed_tv);
		
		setBackgrounds();
		
		startBtn = (ImageButton) v.findViewById(R.id.start_btn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStatusPlay();
			}
		});
		
		stopBtn = (ImageButton) v.findViewById(R.id.stop_btn);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStatusStop();
			}
		});

		
		gpsAccuracyView.setText(getResources().getString(R.string.accuracy) + 
				": " + (numAccuracyLevels - getAccuracy() + 1));

		// UTC formatting makes the elapsed milliseconds read as a duration, e.g. 3723000 ms gives
		// "1:02:03"; any other zone would add its offset. Durations of 24 hours or more wrap back
		// to 0.
		timerFormat	= new SimpleDateFormat(timerFormatString, Locale.US);
		timerFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
		timerView.setText(timerFormat.format(gpsTracker.getElapsedTime()));

		updateViews();

		return v;
	}

	private void setBackgrounds() {
		// The default depends on the device language: English defaults to non-metric, all other
		// languages to metric.
		unitSys = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.unit_system), "en".equals(Locale.getDefault().getLanguage()) ? getString(R.string.non_metric) : getString(R.string.metric));
		if(unitSys.equals(getString(R.string.non_metric))) {
			distanceView.setBackgroundResource(R.drawable.layer_m);
			maxSpeedView.setBackgroundResource(R.drawable.layer_maxmph);
			avgSpeedView.setBackgroundResource(R.drawable.layer_avgmph);
			speedView.setBackgroundResource(R.drawable.layer_mph);
		} else {
			distanceView.setBackgroundResource(R.drawable.layer_km);
			maxSpeedView.setBackgroundResource(R.drawable.layer_maxkmh);
			avgSpeedView.setBackgroundResource(R.drawable.layer_avgkmh);
			speedView.setBackgroundResource(R.drawable.layer_kmh);
		}
	}

	protected void toggleStatusPlay() {
		
		if( gpsTracker.isTracking() ){
			startBtn.setImageDrawable(getResources().getDrawable(R.drawable.play));
			gpsTracker.pause();
			
		} else if (gpsTracker.isPaused()) {
			gpsTracker.resume();
			startBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
		} else {

			// we start tracking and the gps is switched off
			if( !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) {	
				EnableGpsDialog gpsDialog = new EnableGpsDialog();
				gpsDialog.show(getActivity().getSupportFragmentManager(), "enable_gps");
			} else {
				startBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
				gpsTracker.start();
				// Starts the clock loop on this thread; onStartTracking runs it too, if the
				// tracker calls back.
				mUpdateClockTask.run();
			}
		}
	}	
	
	protected void toggleStatusStop() {

		// Stopping in the idle state does nothing, so no empty track is dumped.
		if ( gpsTracker.isTracking() || gpsTracker.isPaused() ) {
			startBtn.setImageDrawable(getResources().getDrawable(R.drawable.play));
			gpsTracker.stop();
		}
	}

	protected void updateClock() {
			timerView.setText(timerFormat.format(gpsTracker.getElapsedTime()));
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public int getAccuracy() {
		// Stored levels run from 1 to numAccuracyLevels; the default is 2.
		return prefs.getInt("accuracy", 2);
	}

	public void setAccuracy(int accuracy) {
		prefs.edit().putInt("accuracy", accuracy).commit();
		
		if (gpsTracker != null) {
			// Each level scales both thresholds linearly, e.g. level 3 gives 9000 ms and 15 m
			// between updates.
			gpsTracker.setMinTime(3000 * getAccuracy());
			gpsTracker.setMinDist(5 * getAccuracy());
		}
		
		gpsAccuracyView.setText(getResources().getString(R.string.accuracy) + 
				": " + (numAccuracyLevels - getAccuracy() + 1));
	}

	@SuppressLint("NewApi")
	public void dumpTrackToCSV(LinkedList<ArrayList<Location>> track){
		
		// Skipped entirely on SDK 8 and below, so no CSV is written there.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			File f;

			try {
				// The name uses the locale date-time format and can contain spaces, commas or
				// colons; two dumps within the same minute can produce the same name, and the
				// later one overwrites the earlier.
				f = new File(getActivity().getFilesDir(), 
						getResources().getString(R.string.activity) + "_" +
								SimpleDateFormat.getDateTimeInstance().format(System.currentTimeMillis()) + ".csv" );
				
		
				mBW = new BufferedWriter(new FileWriter(f));
				
				mBW.write("Timestamp, Longitude, Latitude, Altitude, Accuracy, Speed\n"); // Write headline into csv file

				

				for(ArrayList<Location> segment : track) {
					// Each segment starts with a marker row that has no columns, so readers must
					// skip it when parsing.
					mBW.write("new Segment\n");
					for (Location l : segment) {
						// Field order is time, longitude, latitude, matching the header row, which
						// differs from the usual lat/lon order.
						mBW.write( String.valueOf(l.getTime()) + ", " + String.valueOf(l.getLongitude()) + ", " 
						+ String.valueOf(l.getLatitude()) + ", " + String.valueOf(l.getAltitude()) + ", " 
						+ String.valueOf(l.getAccuracy()) + ", " + String.valueOf(l.getSpeed()) + "\n");
					}
				} 
				mBW.flush();
				Log.d("MainFragment", "Wrote data to " +f.getAbsolutePath());
			} catch(IOException e) {
				// The partial file stays in place.
				e.printStackTrace();
				Toast.makeText(getActivity(), "Track not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				try {
					if (mBW != null) mBW.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	public void setGpsTracker(GpsTrackerFragment gpsTracker) {
		this.gpsTracker = gpsTracker;
	}

	/**
	 * Callback method called, if new location is found
	 */
	@Override
	public void onLocationChange(Location location) {
		updateViews();
	}

	/**
	 * Callback method called, if tracking has started
	 * (again update views and start timer)
	 */	
	@Override
	public void onStartTracking() {
		updateViews();
		mUpdateClockTask.run();
	}

	/**
	 * Callback method called, if tracking has been paused
	 */
	@Override
	public void onPauseTracking() {
	}

	/**
	 * Callback method called, if tracking has been stopped
	 *  (dump track)
	 */
	@Override
	public void onStopTracking() {		
		mHandler.removeCallbacks(mUpdateClockTask);
		dumpTrackToCSV(gpsTracker.getTrack());
	}

	/**
	 * Callback method called  if tracking has been resumed
	 * (the stop watch runs again, if the screen was recreated while paused)
	 */
	@Override
	public void onResumeTracking(){
		mUpdateClockTask.run();
	}

	/**
	 * Callback method called if gps status has changed
	 *  (then only eventfully set the icon of gps accuracy view)
	 */
	
	@Override
	public void onGpsStatusChange(int status) {
		setGpsStatusIcon();
	}
	
	/**
	 * Sets the icon for gps accuracy view depending on gps status 
	 */
	private void setGpsStatusIcon() {
		// eventfully set gps status icon
		if (gpsTracker != null && gpsAccuracyView != null)
			switch(gpsTracker.getGpsStatus()) {
				case GpsStatus.GPS_EVENT_STARTED:
					// Assumes the left compound drawable of the accuracy view is a
					// GradientDrawable; other statuses leave the colour unchanged.
					gpsStatusDrawable = (GradientDrawable) gpsAccuracyView.getCompoundDrawables()[0];
					gpsStatusDrawable.setColor(getResources().getColor(R.color.yellow));
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					gpsStatusDrawable = (GradientDrawable) gpsAccuracyView.getCompoundDrawables()[0];
					gpsStatusDrawable.setColor(getResources().getColor(R.color.red));
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					gpsStatusDrawable = (GradientDrawable) gpsAccuracyView.getCompoundDrawables()[0];
					gpsStatusDrawable.setColor(getResources().getColor(R.color.green));
					break; 
			}
	}


	/**
	 * Updates all UI fields in the main view
	 */
	private void updateViews() {
		unitSys = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.unit_system), "en".equals(Locale.getDefault().getLanguage()) ? getString(R.string.non_metric) : getString(R.string.metric));
		setBackgrounds();
		boolean nonMetric = unitSys.equals(getString(R.string.non_metric));
		// getDist is in metres and is divided by 1000 to get km; the speeds are passed through as
		// km/h and divided by the mile factor in non-metric mode.
		distanceView.setText(String.format("%.2f", nonMetric ? gpsTracker.getDist() / 1000f / HelperFormats.MileKilometerFactor : gpsTracker.getDist() / 1000f ) );
		speedView.setText(String.format("%.1f", nonMetric ? gpsTracker.getSpeed() / HelperFormats.MileKilometerFactor : gpsTracker.getSpeed() ) );
		maxSpeedView.setText(String.format("%.1f", nonMetric ? gpsTracker.getMaxSpeed() / HelperFormats.MileKilometerFactor : gpsTracker.getMaxSpeed() ));
		sumAltView.setText(String.format("%.0f", nonMetric ? gpsTracker.getAltitudeDist() / HelperFormats.FootMeterFactor : gpsTracker.getAltitudeDist() )  + (nonMetric ? " f" : " m"));
		avgSpeedView.setText(String.format("%.1f", nonMetric ? gpsTracker.getAvgKmh() / HelperFormats.MileKilometerFactor : gpsTracker.getAvgKmh()));
	}

	
	/**
	 * Called if the app starts/is resumed from background
	 * If it is still tracking, the start button
	 * shows the pause icon and the stop watch runs
	 */
	public void onResume() {
		// gpsTracker is assigned in onCreate, so it is non-null here.
		if (gpsTracker.isTracking()){
			startBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			mUpdateClockTask.run();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mUpdateClockTask);
		super.onDestroy();
	}

	@Override
	public void onTrackLoaded() {
		updateViews();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Without braces, the detach check guards only the nested if statement.
		if ( !isDetached() )
		if(key.equals(getString(R.string.unit_system))) {
			updateViews();
			Log.d(getClass().getCanonicalName(), "unit system change call " + sharedPreferences.getString(key, ""));
		}
		
	}

	}
