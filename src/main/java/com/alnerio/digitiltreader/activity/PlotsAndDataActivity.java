/*
 * Menu screen for one inclinometer whose buttons open other screens through ACTION_VIEW intents
 * built from an app URI for an action name. On each click, the inclinometer is replaced by the
 * matching entry of the shared DigitiltReader list. The readings the chosen screen needs are then
 * checked and attached as extras, and a dialog is shown instead of navigating when they are
 * missing. The inclinometer is attached to every intent started here.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

public class PlotsAndDataActivity extends BaseActivity implements View.OnClickListener {
	
	Inclinometer inclinometer;
	Button
	changeFromInitialButton, changeFromLastButton, checksumButton, viewDataButton, profileButton,
	doneButton;

	@Override
	public int getLayoutID() {
		return R.layout.plots_and_data;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inclinometer = (Inclinometer) getIntent().getSerializableExtra("inclinometer");
		
		checksumButton = (Button) findViewById(R.id.checksum_button);
		checksumButton.setOnClickListener(this);
		changeFromInitialButton = (Button) findViewById(R.id.change_from_initial_button);
		changeFromInitialButton.setOnClickListener(this);
		changeFromLastButton = (Button) findViewById(R.id.change_from_last_button);
		changeFromLastButton.setOnClickListener(this);
		viewDataButton = (Button) findViewById(R.id.view_data_button);
		viewDataButton.setOnClickListener(this);
		profileButton = (Button) findViewById(R.id.profile_button);
		profileButton.setOnClickListener(this);
		doneButton = (Button) findViewById(R.id.done_button);
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {
		String action;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		// indexOf finds the entry by equals, so the shared list's object, rather than the one from
		// the intent, supplies the readings looked up below.
		inclinometer = DigitiltReader.getShared().getInclinometers().get(DigitiltReader.getShared().getInclinometers().indexOf(inclinometer));
		
		if (clickedView == checksumButton) {
			action = "checksum";
		} else if (clickedView == changeFromInitialButton) {
			Reading firstReading = DigitiltReader.getShared().getFirstReading(inclinometer);
			// A missing first reading, or one with no A samples, leaves nothing to compare, so the
			// user is asked to complete another survey.
			if (firstReading == null || firstReading.aData.length == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getString(R.string.not_enough_readings));
		    	builder.setMessage(getString(R.string.complete_another_survey));
		    	builder.setPositiveButton(getString(R.string.ok), null);
		    	builder.create().show();
		    	return;
			}
			action = "change_from_initial";
			intent.putExtra("first_reading", firstReading);
			// The second-to-last reading goes under "last_reading" for the change-from-initial
			// plot.
			intent.putExtra("last_reading", DigitiltReader.getShared().getSecondToLastReading(inclinometer));
			intent.putExtra("title", getString(R.string.change_from_initial));
		} else if (clickedView == changeFromLastButton) {
			// Change from last also uses the second-to-last reading, under the same "last_reading"
			// key.
			Reading lastReading = DigitiltReader.getShared().getSecondToLastReading(inclinometer);
			if (lastReading == null || lastReading.aData.length == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getString(R.string.not_enough_readings));
		    	builder.setMessage(getString(R.string.complete_another_survey));
		    	builder.setPositiveButton(getString(R.string.ok), null);
		    	builder.create().show();
		    	return;
			}
			action = "change_from_last";
			intent.putExtra("last_reading", lastReading);
			intent.putExtra("title", getString(R.string.change_from_last));
		} else if (clickedView == viewDataButton) {
			Reading reading = DigitiltReader.getShared().getLastReading(inclinometer);
			// Viewing data needs only one survey, so only a null reading is rejected, and the
			// message asks for one survey.
			if (reading == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getString(R.string.not_enough_readings));
		    	builder.setMessage(getString(R.string.complete_one_survey));
		    	builder.setPositiveButton(getString(R.string.ok), null);
		    	builder.create().show();
		    	return;
			}
			action = "view_data";
			intent.putExtra("reading", reading);
			// Index of the last entry of readings, matching the reading passed with it.
			intent.putExtra("reading_index", inclinometer.readings.size() - 1);
		} else if (clickedView == profileButton) {
			action = "profile";
			// The same extra is put again before startActivity, with the same object.
			intent.putExtra("inclinometer", inclinometer);
		} else if (clickedView == doneButton) {
			action = "home";
			// With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
			// activities above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// Clicks from views other than these buttons start nothing.
			return;
		}
		
		Uri data = DigitiltReader.getShared().getAppUri(action);
		intent.setData(data);
		intent.putExtra("inclinometer", inclinometer);
		startActivity(intent);
	}
	
}
