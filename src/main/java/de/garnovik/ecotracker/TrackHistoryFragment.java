/*
 * Lists the files in the app's private files directory, labelled by their last-modified date and
 * time, and lets the user pick one to load as a track. A click on the list only records the file
 * name. The Load button hands that name to the fragment tagged "gps_tracker", but only when that
 * tracker reports its track as saved; otherwise it shows a hint. The selection is cleared on each
 * resume.
 */
package de.garnovik.ecotracker;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;

@TargetApi(Build.VERSION_CODES.FROYO)
public class TrackHistoryFragment extends Fragment {

	private ListView histroyListView;
	/**
	 * Holds the display labels, index-aligned with historyFiles so that a list position maps to
	 * the same file.
	 */
	private String[] fNames;
	/**
	 * Holds the selected file name, or null when nothing has been picked since the last resume.
	 */
	private String fName;
	private File[] historyFiles;
	
	@Override
	public void onResume() {
		super.onResume();
		fName = null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.track_history_fragment, container, false);
		if (getActivity().getFilesDir() == null) {
			Toast.makeText(getActivity(), "Private directory not accessable!", Toast.LENGTH_LONG).show();
		}

		// Every file in the directory is listed, whatever its name.
		historyFiles = getActivity().getFilesDir().listFiles();	
		
		if (historyFiles.length == 0){
			Toast.makeText(getActivity(), "No files found in " + getActivity().getFilesDir().getPath(), Toast.LENGTH_LONG).show();
		}

		fNames = new String[historyFiles.length];
		
		for(int i = 0; i < historyFiles.length; i++) {
			// The label is the file's modification time in the default locale's date-time format,
			// so files with equal times get identical labels.
			fNames[i] = SimpleDateFormat.getDateTimeInstance().format(historyFiles[i].lastModified());
		}
		histroyListView = (ListView) v.findViewById(R.id.track_list);
		histroyListView.setAdapter(new ArrayAdapter(getActivity(), R.layout.history_item,  fNames));
		histroyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("Filename clicked",fNames[position]);
				// Stores the real file name, not the label shown in the list.
				fName = historyFiles[position].getName();	
			}
		});
		
		Button loadButton = (Button) v.findViewById(R.id.load_btn);
		loadButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Three outcomes are possible: a selection with a saved track loads the file, an
				// unsaved track asks the user to stop tracking first, and a saved track without a
				// selection asks the user to pick one.
				if(fName != null && ((GpsTrackerFragment)getActivity().getSupportFragmentManager().findFragmentByTag("gps_tracker")).isSaved()) {
						// Leaves the history screen, then loads the chosen file into the tracker.
						getActivity().getSupportFragmentManager().popBackStack();
						((GpsTrackerFragment)getActivity().getSupportFragmentManager().findFragmentByTag("gps_tracker")).
							loadTrack(fName);
				} else if(!((GpsTrackerFragment)getActivity().getSupportFragmentManager().findFragmentByTag("gps_tracker")).isSaved()){
					Toast.makeText(getActivity(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.no_track_selected, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		return v;
	}
}
