/*
 * Builds the alert shown when start is pressed with GPS off. OK launches the system
 * location-source settings screen from this fragment. Cancel only cancels the dialog, so the
 * tracker stays idle.
 */
package de.garnovik.ecotracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

/**
 * Asks to switch GPS on when start is pressed while it is off; OK opens the location settings.
 */
public class EnableGpsDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.enable_gps_title)
		.setMessage(R.string.enable_gps_message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Nothing else runs on Cancel; the caller's tracking state is left as it was.
				EnableGpsDialog.this.getDialog().cancel();
			}
		});

		return builder.create();
	}
}
