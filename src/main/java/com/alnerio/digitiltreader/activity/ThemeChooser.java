/*
 * Shows a dialog for choosing between the light and dark themes. The dialog opens with the current
 * theme checked and saves the choice only when OK is pressed. The two radio buttons are kept
 * mutually exclusive through `onCheckedChanged`.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.Theme;

public class ThemeChooser implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	RadioButton lightButton;
	RadioButton darkButton;
	
	public ThemeChooser(BaseActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.themes));
		builder.setPositiveButton(activity.getString(R.string.ok), this);
		builder.setNegativeButton(activity.getString(R.string.cancel), this);
		
		View view = activity.getLayoutInflater().inflate(R.layout.themes, null);
		
		lightButton = (RadioButton)view.findViewById(R.id.light_button);
		// The listeners are attached before the initial `setChecked`, so the preselection also
		// unchecks the other button.
		lightButton.setOnCheckedChangeListener(this);
		
		darkButton = (RadioButton)view.findViewById(R.id.dark_button);
		darkButton.setOnCheckedChangeListener(this);

		// Any stored theme other than `Light` preselects the dark button.
		if (DigitiltReader.getShared().getTheme() == Theme.Light)
		{
			lightButton.setChecked(true);
		}
		
		else
		{
			darkButton.setChecked(true);
		}
		
		builder.setView(view);
		
		AlertDialog dialog = builder.create();
		activity.presentDialog(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if (which == AlertDialog.BUTTON_POSITIVE)
		{
			// OK stores `Light` only if the light button is checked, and `Dark` otherwise. Cancel
			// stores nothing.
			DigitiltReader.getShared().setTheme(lightButton.isChecked() ? Theme.Light : Theme.Dark);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Only a check event matters. It unchecks the other button, and the resulting uncheck
		// event does nothing.
		if (isChecked)
		{
			if (buttonView == lightButton)
			{
				darkButton.setChecked(false);
			}
			
			else
			{
				lightButton.setChecked(false);
			}
		}
	}
}
