/*
 * Shows a dialog for choosing between tap and hands-free survey modes. The dialog opens with the
 * current mode checked and saves the choice only when OK is pressed. The two radio buttons are
 * kept mutually exclusive through `onCheckedChanged`.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;

public class SurveyModeChooser implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	RadioButton tapButton;
	RadioButton handsFreeButton;
	
	public SurveyModeChooser(BaseActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.survey_mode));
		builder.setPositiveButton(activity.getString(R.string.ok), this);
		builder.setNegativeButton(activity.getString(R.string.cancel), this);
		
		View view = activity.getLayoutInflater().inflate(R.layout.survey_mode, null);
		
		tapButton = (RadioButton)view.findViewById(R.id.tap_button);
		// The listener is attached before the initial `setChecked`, so that preselection also runs
		// `onCheckedChanged` and unchecks the other button.
		tapButton.setOnCheckedChangeListener(this);
		
		handsFreeButton = (RadioButton)view.findViewById(R.id.hands_free_button);
		handsFreeButton.setOnCheckedChangeListener(this);

		if (DigitiltReader.getShared().isHandsFree())
		{
			handsFreeButton.setChecked(true);
		}
		
		else
		{
			tapButton.setChecked(true);
		}
		
		builder.setView(view);
		
		AlertDialog dialog = builder.create();
		activity.presentDialog(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Cancel, or any other button, leaves the mode unchanged. OK stores whether hands-free is
		// the checked button.
		if (which == AlertDialog.BUTTON_POSITIVE)
		{
			DigitiltReader.getShared().setIsHandsFree(handsFreeButton.isChecked());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Checking either button unchecks the other. An uncheck does nothing, so the
		// `setChecked(false)` it causes does not loop back.
		if (isChecked)
		{
			if (buttonView == tapButton)
			{
				handsFreeButton.setChecked(false);
			}
			
			else
			{
				tapButton.setChecked(false);
			}
		}
	}
}
