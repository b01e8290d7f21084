/*
 * Dialog for editing the list of user names and choosing one to log in as. `populateListView`
 * loads up to six saved names, pads the list to six, and builds one row per name, each with a
 * radio button and a text field that share the row index as their tag. Focus changes copy field
 * text back into `userNames`, and a long press toggles editing for all the fields. Pressing OK
 * stores all six names and logs in as the checked row. The `setUp` flag makes clicks wait until
 * the first focus event, or until creation on newer Android versions.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;

import java.util.ArrayList;
import java.util.List;

public class UserChooser
{
	/**
	 * Index of the checked row, or -1 when no row is checked.
	 */
	int selectedIndex;
	ViewGroup listView;
	List<String> userNames;
	/**
	 * While false, clicks and long-clicks on rows are ignored, and the next focus event only sets
	 * it to true.
	 */
	boolean setUp;
	BaseActivity activity;
	List<EditText> fields;
	List<CompoundButton> buttons;
	/**
	 * The field whose text `saveActiveField` copies into `userNames`. It is found through that
	 * field's tag.
	 */
	EditText lastActiveField;
	boolean editing;
	
    public UserChooser(BaseActivity a)
    {
    	activity = a;
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.user));
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The field that still has focus never got a focus-lost event, so its text is
				// saved here first.
				saveActiveField();
				// The array always holds six entries, with padded empty strings included.
				String[] userNameArray = new String[userNames.size()];
				userNames.toArray(userNameArray);
				DigitiltReader.getShared().setUserNames(userNameArray);
				
				// selectedIndex is -1 when no row is checked, and then login is skipped, as it is
				// for a checked row left empty.
				if (selectedIndex >= 0 && userNames.get(selectedIndex).length() > 0)
				{
					DigitiltReader.getShared().logIn(userNames.get(selectedIndex));
				}
			}
		});
		
		View view = activity.getLayoutInflater().inflate(R.layout.change_user, null);
		listView = (ViewGroup)view.findViewById(R.id.list_view);
	    // `populateListView` creates the fields list, so it must run before `setEditingEnabled`
	    // loops over that list.
	    populateListView();
	    setEditingEnabled(false);
	    // From Android 8 on a disabled field takes no focus, so the first focus event that would
	    // set this when the dialog shows never comes.
	    setUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		builder.setView(view);
		
		AlertDialog dialog = builder.create();
		activity.presentDialog(dialog);
		// Clearing these window flags lets the text fields take focus and bring up the soft
		// keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    
    /**
     * Sets every field enabled or disabled. When enabling, the first empty field takes focus, the
     * keyboard is forced open and that field's row is checked. With names "a" and "b", the third
     * row gets focus. If every field holds text, nothing gets focus.
     */
    protected void setEditingEnabled(boolean b)
    {
    	editing = b;
    	boolean focused = false;

    	for (EditText f : fields)
    	{
    		setFieldEnabled(f, editing);
    		
    		if (editing && !focused && f.getText().length() == 0)
    		{
    			f.requestFocus();
    			lastActiveField = f;
    			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    			focused = true;
    			selectButton(buttons.get(fields.indexOf(f)));
    		}
    	}

    	// A null dialog means the soft input mode is left unchanged.
    	if (activity.getDialog() != null)
    	{
    		activity.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
    	}
    }
    
    protected void populateListView()
	{
    	fields = new ArrayList<EditText>();
    	buttons = new ArrayList<CompoundButton>();
    	userNames = new ArrayList<String>();
    	int i = 0;
    	
    	// at most 6 users are shown
    	for (String s : DigitiltReader.getShared().getUserNames())
    	{
    		userNames.add(s);
    		
    		// The loop stops once the sixth name has been added, so any further saved names are
    		// dropped.
    		if (++i == 6)
    		{
    			break;
    		}
    	}
    	
    	// Pads with empty strings, so there are always exactly six rows.
    	for (i = userNames.size(); i < 6; ++i)
    	{
    		userNames.add("");
    	}
    	
    	String userName = DigitiltReader.getShared().getUserName();
    	selectedIndex = -1;
    	
    	if (userName != null)
    	{
    		int j = 0;
    		
    		// The first row whose name equals the logged-in user is preselected. If no row
    		// matches, `selectedIndex` stays -1.
    		for (String name : userNames)
    		{    			
    			if (userName.equals(name))
    			{
    				selectedIndex = j;
    				break;
    			}
    			
    			++j;
    		}
    	}
    	
	    for (i = 0; i < userNames.size(); i++) 
	    {
            View view = getView(i);
            listView.addView(view);
        }
	}
	
	protected View getView (int position) 
	{
		String s = userNames.get(position);
		View view = activity.getLayoutInflater().inflate(R.layout.radio_text_field, null);
		final CompoundButton radioButton = (CompoundButton)view.findViewById(R.id.radio_button);
		// The tag is the row index. The text field copies it, so either view maps back to its slot
		// in `buttons`, `fields` and `userNames`.
		radioButton.setTag(position);
		
		if (position < buttons.size())
		{
			buttons.set(position, radioButton);
		}
		else
		{ 
			buttons.add(radioButton);
		}

		radioButton.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		    	if (setUp)
		    	{
		    		selectButton((CompoundButton)view);
		    	}
		    }
		});

		radioButton.setOnLongClickListener(new View.OnLongClickListener() 
		{	
			@Override
			public boolean onLongClick(View v) 
			{
				if (setUp)
				{
					setEditingEnabled(!editing);
				}
				
				// Returning false leaves the press unconsumed.
				return false;
			}
		});
		
		setButtonChecked(radioButton, selectedIndex == position);
		EditText textField = (EditText)view.findViewById(R.id.text_field);
		textField.setTag(radioButton.getTag());
		textField.setFocusable(true);
		// Any insertion that contains a comma is replaced with "" and so dropped whole: pasting
		// "a,b" adds nothing. Returning null accepts the input as it is. The second filter caps
		// the text at 12 characters.
		InputFilter commaFilter = new InputFilter()
		{
		    public CharSequence filter (CharSequence source, 
		                                     int start, 
		                                     int end, 
		                                     Spanned dest, 
		                                     int dstart, 
		                                     int dend) 
		    {
		    	for (int i = start; i < end; i++) 
		    	{
		            if (source.charAt(i) == ',') 
		            {
		            	return "";
		            }
		        }

		        return null;
		    }
		};
		textField.setFilters(new InputFilter[] { commaFilter, new InputFilter.LengthFilter(12) });
		textField.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{		
			@Override
			public void onFocusChange(View view, boolean gainedFocus) 
			{
				// The first focus event, from the dialog's initial focus, only turns on `setUp`,
				// so it neither checks a row nor saves text.
				if (!setUp)
				{
					setUp = true;
				}
				
				else if (gainedFocus)
				{
					lastActiveField = (EditText)view;
					// Gaining focus checks that field's row. Losing focus, below, copies the text
					// into `userNames` and then forgets the field.
					selectButton(buttons.get((Integer)view.getTag()));
				}
				
				else
				{
					saveActiveField();
					lastActiveField = null;
				}
			}
		});

		textField.setOnLongClickListener(new View.OnLongClickListener() 
		{	
			@Override
			public boolean onLongClick(View v) 
			{
				if (setUp)
				{
					setEditingEnabled(!editing);
				}
				
				return false;
			}
		});

		if (position < fields.size())
		{
			fields.set(position, textField);
		}
		
		else
		{
			fields.add(textField);
		}
		
		textField.setText(s);
		
		return view;
	}
	
	/**
	 * Unchecks every other row and then checks this one. `selectedIndex` becomes the button's
	 * position, or -1 if the button is not in the list.
	 */
	protected void selectButton(CompoundButton button)
	{
    	for (int i = 0; i < buttons.size(); ++i)
    	{
    		CompoundButton b = buttons.get(i);
    		
    		if (b != button)
    		{
    			setButtonChecked(b, false);
    		}
    	}
    	
    	selectedIndex = buttons.indexOf(button);
    	button.setChecked(true);
    }
	
	protected void setFieldEnabled(EditText f, boolean b)
	{
		f.setEnabled(b);
		
		if (b)
		{
			// An enabled field gets the text-field background, and a disabled one a transparent
			// background.
			f.setBackgroundResource(R.drawable.text_field);
		}
		
		else
		{
			f.setBackgroundResource(R.drawable.transparent);
		}
	}
	
	protected void setButtonChecked(CompoundButton button, boolean checked)
	{
		button.setChecked(checked);
	}

	protected void saveActiveField()
	{
		if (lastActiveField != null)
		{
			// The tag holds the row index, which is the slot in `userNames` that gets overwritten.
			userNames.set((Integer)lastActiveField.getTag(), lastActiveField.getText().toString());
		}
	}
}
