/*
 * Keeps the base class's filtering of GPS fixes but leaves climbs out of the totals. A counter of
 * consecutive rises, each larger than the new fix's accuracy, stops additions to both the altitude
 * and the horizontal distance while it exceeds maxUpwardMovements; with that at 0, one counted
 * rise is enough.
 */
package de.garnovik.ecoskitracker;

import android.annotation.SuppressLint;
import android.location.Location;

import de.garnovik.ecotracker.GpsTrackerFragment;

@SuppressLint("NewApi")
public class SkiGpsTrackerFragment extends GpsTrackerFragment {

	private int upwardMovements =0;
	private int maxUpwardMovements=0;
	
	@SuppressLint("NewApi") @Override
	protected void addToTrack(Location location) {
		float altitudeDistToLast; 
		if(!mTrack.peekLast().isEmpty()){
			
			if(lastAltitudeMeasurePoint != null){
				altitudeDistToLast = (float) (lastAltitudeMeasurePoint.getAltitude() - location.getAltitude());
			  // A rise only counts when it is larger than the fix's accuracy; anything else,
			  // including a small rise, resets the climb streak, as does a segment's first fix.
			  if (Math.abs(altitudeDistToLast) > location.getAccuracy() && altitudeDistToLast < 0){
				  upwardMovements++;
			  }else {
				  upwardMovements = 0;
			  }
			  if(Math.abs(altitudeDistToLast) > location.getAccuracy() && Math.abs(altitudeDistToLast) > lastAltitudeMeasurePoint.getAccuracy() ){
				// Example: a reference at 1500 m and a fix at 1520 m with accuracy 10 give -20, a
				// counted rise, so neither the 20 m nor the leg distance is added; the fix still
				// becomes the new reference if 20 also beats the reference's accuracy.
				if(!upwardMovement()){
					altitudeDist += Math.abs(altitudeDistToLast);
				}
				lastAltitudeMeasurePoint = location;
				}
				
			}else {
				lastAltitudeMeasurePoint = location;
			}
			float distToLast = mTrack.peekLast().get(mTrack.peekLast().size()-1).distanceTo(location);
			if (distToLast > location.getAccuracy()&& distToLast > mTrack.peekLast().get(mTrack.peekLast().size()-1).getAccuracy()){
				mTrack.peekLast().add(location);
				if (!upwardMovement()){
					dist += distToLast;
				}
			}
		} else {
			mTrack.peekLast().add(location);
			lastAltitudeMeasurePoint = null;
			upwardMovements = 0;
		}
		speed = location.getSpeed()*3.6f;
		if (speed> maxSpeed){
			maxSpeed =speed;
		}
	}

	private boolean upwardMovement() {
		return upwardMovements > maxUpwardMovements;
	}
	
}
