/*
 * Edits the stored list of up to four transfer email addresses. On create, the four fields are
 * filled in order from the shared reader's saved addresses. When the save menu item is chosen, the
 * non-empty fields are gathered into an array, stored back on the shared reader, and the screen
 * closes.
 */
package com.alnerio.digitiltreader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;

import java.util.ArrayList;
import java.util.List;

public class SendFilesSetupActivity extends BaseActivity
{
	EditText emailField1;
	EditText emailField2;
	EditText emailField3;
	EditText emailField4;
	
	@Override
	protected int getLayoutID() 
	{
		return R.layout.send_files_setup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		emailField1 = (EditText)findViewById(R.id.first_email_field);
		emailField2 = (EditText)findViewById(R.id.second_email_field);
		emailField3 = (EditText)findViewById(R.id.third_email_field);
		emailField4 = (EditText)findViewById(R.id.fourth_email_field);
		
		String[] emailAddresses = DigitiltReader.getShared().getTransferEmailAddresses();
		
		// Addresses fill the fields in order, and any address past the fourth is not shown. An
		// array of two fills fields one and two and leaves three and four blank.
		if (emailAddresses != null && emailAddresses.length > 0)
		{
			emailField1.setText(emailAddresses[0]);
			
			if (emailAddresses.length > 1)
			{
				emailField2.setText(emailAddresses[1]);
				
				if (emailAddresses.length > 2)
				{
					emailField3.setText(emailAddresses[2]);
					
					if (emailAddresses.length > 3)
					{
						emailField4.setText(emailAddresses[3]);
					}
				}
			}
		}
	}
	
	@Override
	public int getMenuLayoutID() 
	{
		return R.menu.save;
	}
	
    //Called menu item selected.
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) 
	{
		// The superclass handles the item first. Only the save item stores the addresses.
		super.onMenuItemSelected(featureId, item);

		if (item.getItemId() == R.id.save_item) 
		{
			List<String> emailAddresses = new ArrayList<String>();
			String text = emailField1.getText().toString();
			
			// Empty fields are skipped, so the saved array is compacted. If only fields one and
			// three hold text, a two-element array is saved, and on the next visit those addresses
			// appear in fields one and two.
			if (text != null && text.length() > 0)
			{
				emailAddresses.add(text);
			}
			
			text = emailField2.getText().toString();
			
			if (text != null && text.length() > 0)
			{
				emailAddresses.add(text);
			}
			
			text = emailField3.getText().toString();
			
			if (text != null && text.length() > 0)
			{
				emailAddresses.add(text);
			}
			
			text = emailField4.getText().toString();
			
			if (text != null && text.length() > 0)
			{
				emailAddresses.add(text);
			}
			
			String[] array = new String[emailAddresses.size()];
			emailAddresses.toArray(array);
			DigitiltReader.getShared().setTransferEmailAddresses(array);
			finish();
		}

		// Returns true for every item, whether or not it was the save item.
		return true;
	}
}
