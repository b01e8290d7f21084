/*
 * Passes when the checked value, read with the default-locale number format, is strictly greater
 * than the number in the given field: 5 against a field holding 3 passes, 3 against 3 fails.
 * Unparsable text on either side fails.
 */
package com.alnerio.digitiltreader.validation;

import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public  class GreaterThanFieldRule implements Rule {

	EditText field;
	
	public GreaterThanFieldRule(EditText field) {
		this.field = field;
	}
	
	@Override
	public boolean validate(String value) {
		NumberFormat format = DecimalFormat.getInstance();
		boolean valid = false;
		try {
			double fieldValue = format.parse(field.getText().toString()).doubleValue();
			double compareValue = format.parse(value).doubleValue();
			if (compareValue > fieldValue) {
				valid = true;
			}
		} catch (ParseException e) {}
		
		return valid;
	}

}
