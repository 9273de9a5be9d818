/*
 * Records GPS fixes into a track made of segments and keeps its running totals: distance, altitude
 * change, current and top speed, and elapsed time. The retained fragment registers with the
 * location manager in onAttach and unregisters in onDetach. start, pause, resume and stop drive
 * the state and report to the main view fragment and to the host activity through
 * TrackerCallbacks. Every fix, whether live or read by loadTrack, goes through addToTrack, which
 * subclasses override to change how the totals grow. A new segment opens on start and on each
 * resume, so the gap over a pause adds no distance.
 */
package de.garnovik.ecotracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GpsTrackerFragment extends Fragment {

	private boolean paused;
	private LocationManager mLocationManager;
	private boolean tracking;
	protected float dist;
	protected float speed;
	protected float maxSpeed;
	private long startTime;
	private int gpsStatus;
	private LocationListener locationListener;
	private GpsStatus.Listener statusListener;
	// GpsStatus listeners are refused above API 30, so the GNSS events reach statusListener from here.
	private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
		public void onStarted() { statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
		public void onStopped() { statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
		public void onFirstFix(int ttffMillis) { statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }
	};

	private TrackerCallbacks mCallbacks;
	protected LinkedList<ArrayList<Location>> mTrack;
	protected float avgSpeed;
	private boolean trackSaved;
	private TrackerCallbacks mainActCallbacks;
	private long elapsedTime;
	private long minTime = 0;
	private long minDist = 0;
	protected float altitudeDist;
	protected Location lastAltitudeMeasurePoint;
	private boolean timerPaused;
	private String language;
	// the callback interface
	public interface TrackerCallbacks {
		public void onLocationChange(Location location);
		public void onGpsStatusChange(int newStatus);
		public void onStartTracking();
		public void onPauseTracking();
		public void onStopTracking();
		public void onResumeTracking();
		public void onTrackLoaded();
	}

	public void setLocationListener(LocationListener locationListener){
		this.locationListener=locationListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept when the activity is recreated, so a recording goes on and is only attached again.
		setRetainInstance(true);
		mTrack = new LinkedList<ArrayList<Location>>();
		trackSaved = true;
		language = getActivity().getSharedPreferences("eco_tracker",
				Activity.MODE_PRIVATE).getString("locale", null);
		if(language==null){
			language = Locale.getDefault().getLanguage();
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"SimpleGpsTracker", Activity.MODE_PRIVATE);
		// With the default accuracy level of 3 this gives 15 m and 9000 ms; the same level scales
		// both, e.g. level 6 gives 30 m and 18000 ms.
		minDist = (prefs.getInt("accuracy", 3) * 5);
		minTime = (prefs.getInt("accuracy", 3) * 3000);
		// The main view is found by its "main_view" tag, and the host activity must implement
		// TrackerCallbacks or the cast fails.
		mCallbacks = (TrackerCallbacks) getActivity()
				.getSupportFragmentManager().findFragmentByTag("main_view");
		mainActCallbacks = (TrackerCallbacks) getActivity();
		if(locationListener==null){
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onLocationChanged(Location location) {
				// Updates keep arriving during a pause, since pause does not remove them; they are
				// dropped here because tracking is false.
				if (isTracking()) {
					addToTrack(location);
					mCallbacks.onLocationChange(location);
				}				
			}
		  };
		}
		
		// The status starts as stopped on every attach until the GNSS callback reports otherwise.
		gpsStatus = GpsStatus.GPS_EVENT_STOPPED;
		if (statusListener == null) {
			statusListener = new GpsStatus.Listener() {
				public void onGpsStatusChanged(int newStatus) {

					gpsStatus = newStatus;
					if(mCallbacks!=null){
						mCallbacks.onGpsStatusChange(newStatus);
					}
				}

			};
		}
		// A recording that goes on after recreation gets back the updates that onDetach removed.
		if (isTracking() || isPaused()) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
					minDist, locationListener);
		}
		mLocationManager.registerGnssStatusCallback(gnssStatusCallback);

		Log.d(getClass().toString(), "atached");

	}
	
	/**
	 * Needs at least one segment in mTrack, which start, resume and loadTrack provide. A fix is
	 * kept only if it lies farther from the last kept fix than both fixes' accuracies: with the
	 * last fix at 8 m accuracy, a new one at 5 m and 6 m between them, the new fix is dropped and
	 * adds nothing. Altitude is measured against a separate reference point that moves only when a
	 * change beats both accuracies, so slow drift below the noise still counts once it has built
	 * up past it.
	 */
	protected void addToTrack(Location location) {
		float altitudeDistToLast; 
		if(!mTrack.peekLast().isEmpty()){
			
			if(lastAltitudeMeasurePoint != null){
				altitudeDistToLast = (float) (lastAltitudeMeasurePoint.getAltitude() - location.getAltitude());
			  if(Math.abs(altitudeDistToLast) > location.getAccuracy() && Math.abs(altitudeDistToLast) > lastAltitudeMeasurePoint.getAccuracy() ){
				altitudeDist += Math.abs(altitudeDistToLast);
				lastAltitudeMeasurePoint = location;
				}
				
			}else {
				lastAltitudeMeasurePoint = location;
			}
			float distToLast = mTrack.peekLast().get(mTrack.peekLast().size()-1).distanceTo(location);
			if (distToLast > location.getAccuracy()&& distToLast > mTrack.peekLast().get(mTrack.peekLast().size()-1).getAccuracy()){
				mTrack.peekLast().add(location);
				dist += distToLast;
			}
		} else {
			// The first fix of a segment only anchors it; clearing the altitude reference makes
			// the next fix the new reference instead of comparing across the gap.
			mTrack.peekLast().add(location);
			lastAltitudeMeasurePoint = null;
		}
		// getSpeed is in m/s, and times 3.6 gives km/h, so 10 m/s shows as 36.
		speed = location.getSpeed()*3.6f;
		if (speed> maxSpeed){
			maxSpeed =speed;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(getClass().toString(), "detached");
		mCallbacks = null;
		mainActCallbacks = null;

		// Updates and the GNSS callback are removed so the detached fragment keeps no
		// registration; onAttach registers them again.
		if (mLocationManager != null) {
			mLocationManager.unregisterGnssStatusCallback(gnssStatusCallback);
			mLocationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * @param minTime
	 *            the minTime to set
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
		// A running or paused recording is registered again so the new interval takes effect at
		// once; otherwise the value is used by the next start.
		if (isTracking() || isPaused()){
			mLocationManager.removeUpdates(locationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
							minDist, locationListener);
		}
	}

	/**
	 * @param minDist
	 *            the minDist to set
	 */
	public void setMinDist(long minDist) {
		this.minDist = minDist;
		// Same re-registration as setMinTime, here for the distance limit.
		if (isTracking()|| isPaused()){
			mLocationManager.removeUpdates(locationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
							minDist, locationListener);
		}
	}



	
	public void start() {
		Log.d("mintime and dist",String.valueOf(minTime) + ", " + String.valueOf(minDist));
		// The track (a loaded one too) and every total are reset, and a fresh segment is opened
		// before updates are requested, so addToTrack always has a last segment to work with.
		mTrack.clear();
		mTrack.add(new ArrayList<Location>());
		trackSaved = false;
		dist = 0;
		altitudeDist=0;
		speed = 0;
		maxSpeed = 0;
		elapsedTime = 0;
		avgSpeed = 0;
		timerPaused=false;
		tracking = true;
		startTime = System.currentTimeMillis();
		mCallbacks.onStartTracking();
		mainActCallbacks.onStartTracking();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				minTime, minDist, locationListener);
	}

	public void resume() {
		Log.d("mintime and dist",
				String.valueOf(minTime) + ", " + String.valueOf(minDist));
		mTrack.add(new ArrayList<Location>());
		// Shifting startTime back by the stored time lets now minus startTime continue where pause
		// left off: paused at 60000 ms, a read right after resuming gives about 60000 again.
		startTime = System.currentTimeMillis() - elapsedTime;
		tracking = true;
		
		paused = false;
		mCallbacks.onResumeTracking();

	}

	public void pause() {
		tracking = false;
		paused = true;
		// Freezes the elapsed time, since getElapsedTime only recomputes it while tracking.
		setElapsedTime((System.currentTimeMillis() - startTime));

		mCallbacks.onPauseTracking();
	}

	public void stop() {
		tracking = false;
		paused = false;
		mCallbacks.onStopTracking();
		mainActCallbacks.onStopTracking();
		// The track is dropped and marked saved, so isSaved returns true and loadTrack is allowed
		// afterwards.
		mTrack.clear();
		mLocationManager.removeUpdates(locationListener);
		trackSaved = true;
	}

	public boolean isTracking() {
		return tracking;
	}
	
	public void setGpsStatusListener(GpsStatus.Listener statusListener){
		this.statusListener = statusListener;
	}

	/**
	 * @return the elapsed time in ms
	 */
	public long getElapsedTime() {

		if (tracking && !timerPaused) {
			setElapsedTime((System.currentTimeMillis() - startTime));

		}
		return elapsedTime;
	}

	/**
	 * @param elapsedTime
	 *            the elapsedTime to set
	 */
	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * @return the mTrack
	 */
	public LinkedList<ArrayList<Location>> getTrack() {
		return mTrack;
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @return the avgSpeed
	 */
	public float getAvgKmh() {
		if(elapsedTime > 0){
			// dist in m times 1000 over time in ms gives m/s, and 3.6 turns that into km/h: 3000 m
			// in 600000 ms is 5 m/s, shown as 18 km/h. With no elapsed time the last average is
			// kept.
			avgSpeed = ((dist * 1000) / elapsedTime);
		}
		return (float) (avgSpeed * 3.6);
	}

	/**
	 * @return the speed in km/h
	 */
	public float getSpeed() {
		return speed;
	}

	/**
	 * @return the maxSpeed in km/h
	 */
	public float getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * @return the dist in m
	 */
	public float getDist() {
		return dist;
	}
	
	/**
	 * @return the cumulative altitudeDistance in m
	 */
	public float getAltitudeDist() {
		return altitudeDist;
	}

	/**
	 * @return true if the currently displayed Track was saved
	 */
	public boolean isSaved() {
		// An empty track counts as saved, so nothing blocks loading when nothing was recorded.
		if (mTrack.isEmpty() || trackSaved) {
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void loadTrack(String fname) {
		// A recording made since start and not yet stopped blocks loading, so it is not
		// overwritten.
		if (trackSaved == false) {

			Toast.makeText(getActivity(), " press Stop to save Track first!",
					Toast.LENGTH_SHORT).show();

		} else {
			// read the tracklist
			mTrack.clear();
			dist = 0;
			altitudeDist=0;
			speed = 0;
			maxSpeed = 0;
			elapsedTime = 0;
			avgSpeed = 0;
			File trackFile = new File(getActivity().getFilesDir(), fname);
			if (trackFile.exists()) {
				Log.d("GpsTrackerFragment", trackFile.getName() + " exists!");
			}
			// read line by line
			try {

				BufferedReader br = new BufferedReader(new FileReader(trackFile));
				String line;
				mTrack.add(new ArrayList<Location>());
					
				while ((line = br.readLine()) != null) {
					Log.d("filecontent", line);

					// A marker opens a new segment only when the current one has fixes, so
					// repeated markers, or one at the top of the file, add no empty segment.
					if (line.contains("new Segment")
							&& !mTrack.peekLast().isEmpty()) {

						mTrack.add(new ArrayList<Location>());
			
					} else {
						if (line.contains("Timestamp")) {
							Log.d("filecontent", "header detected");
						} else {
							Location currentLocation = new Location(
									LocationManager.GPS_PROVIDER);
							// Data lines hold time in ms, longitude, latitude, altitude, accuracy
							// and speed, separated by a comma and a space; any other field count
							// is logged and skipped.
							String[] data = line.split(", ");
							if (data.length == 6) {
								currentLocation
										.setTime(Long.parseLong(data[0]));
								currentLocation
										.setLongitude(Double.parseDouble(data[1]));
								currentLocation.setLatitude(Double
										.parseDouble(data[2]));
								currentLocation.setAltitude(Double
										.parseDouble(data[3]));
								currentLocation.setAccuracy(Float
										.parseFloat(data[4]));
								currentLocation.setSpeed(Float
										.parseFloat(data[5]));
				
								// Going through addToTrack applies the same filtering and totals
								// as live tracking, including any subclass override.
								addToTrack(currentLocation);
							} else {
								Log.d("filecontent", "line not matching, "
										+ String.valueOf(data.length)
										+ " items in dataarray");

							}
						}

					}
				}
				br.close();
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			// calculate average speed
			calculateStats();

			mCallbacks.onTrackLoaded();
			Toast.makeText(getActivity(), fname + " loaded", Toast.LENGTH_LONG)
					.show();

			// A loaded track counts as saved, so another file can be loaded over it.
			trackSaved = true;
		}
	}

	/**
	 * Sums up the duration of all segments and derives the average speed.
	 */
	private void calculateStats() {
		
		elapsedTime=0;
		// Only time inside segments counts: segments from 0 to 120000 ms and from 300000 to 360000
		// ms give 180000 ms, leaving out the pause between them.
		for (ArrayList<Location> segment : mTrack) {
			if (!segment.isEmpty()) {
				elapsedTime = elapsedTime
						+ (segment.get(segment.size() - 1).getTime() - segment
								.get(0).getTime());
			}
		}
		if(elapsedTime > 0){
			avgSpeed = ((dist * 1000) / elapsedTime);
		}
	}

	/**
	 * @return the gpsStatus
	 */
	public int getGpsStatus() {
		return gpsStatus;
	}
}
