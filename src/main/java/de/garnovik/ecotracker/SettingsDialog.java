/*
 * Shows a settings dialog with a slider for the GPS accuracy level and radio buttons for the unit
 * system. Both are pre-filled from the main view fragment, found by the tag "main_view", and from
 * the default shared preferences. The choices stay local to the dialog until OK is pressed. OK
 * passes the accuracy to the main view and the unit system to the activity, while Cancel drops
 * them.
 */
package de.garnovik.ecotracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Locale;

public class SettingsDialog extends DialogFragment {
	
	/**
	 * The slider position is the accuracy minus one, so its range 0 to numAccuracyLevels-1 maps to
	 * stored levels 1 to numAccuracyLevels.
	 */
	private SeekBar accSeekBar;
	/**
	 * Holds the pending unit-system choice, which is only handed on when OK is pressed.
	 */
	private String unitSys;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.settings_dialog, null);
		
		accSeekBar = (SeekBar)rootView.findViewById(R.id.accuracy_slider);
		final RadioButton selEnRadio = (RadioButton)rootView.findViewById(R.id.radio_lang_en);
		final RadioButton selOtherRadio = (RadioButton)rootView.findViewById(R.id.radio_lang_other);
		
		// With six levels the maximum is 5, and a stored accuracy of 2 shows as progress 1.
		accSeekBar.setMax(MainViewFragment.numAccuracyLevels - 1);
		accSeekBar.setProgress(((MainViewFragment)getActivity().getSupportFragmentManager().findFragmentByTag("main_view")).
					getAccuracy() - 1);
		
		// Uses the same default as the main view: an English device language falls back to
		// non-metric, and any other language to metric.
		unitSys = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.unit_system), "en".equals(Locale.getDefault().getLanguage()) ? getString(R.string.non_metric) : getString(R.string.metric));
		if(unitSys.equals(getString(R.string.non_metric))) {
			selEnRadio.setChecked(true);
		} else {
			selOtherRadio.setChecked(true);
		}
		// Only the English radio button has a listener, so its checked state alone sets the
		// pending value: checked means non-metric, unchecked means metric.
		selEnRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					unitSys = getString(R.string.non_metric);
				} else {
					unitSys = getString(R.string.metric);
				}
				
				Log.d(getClass().getCanonicalName(), "i am listening to this click");
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.action_settings)
		   .setView(rootView)

		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// Progress 2 becomes accuracy 3, which setAccuracy stores and turns into a tracker
			// minimum time of 9000 and a minimum distance of 15.
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((MainViewFragment)getActivity().getSupportFragmentManager().findFragmentByTag("main_view")).
						setAccuracy(accSeekBar.getProgress() + 1);
				((EcoTrackerActivity)getActivity()).changeUnitSystem(unitSys);
				

			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SettingsDialog.this.getDialog().cancel();
			}
		});
		
		
		return builder.create();
		
	}
}
