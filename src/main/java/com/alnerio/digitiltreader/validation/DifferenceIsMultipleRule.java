package com.alnerio.digitiltreader.validation;

import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Passes when first minus second is an exact multiple of the value: 10, 4 and 3 pass; 10, 4 and 4
 * leave 2 and fail.
 */
public  class DifferenceIsMultipleRule implements Rule {

	EditText firstField;
	EditText secondField;
	
	public DifferenceIsMultipleRule(EditText firstField, EditText secondField) {
		this.firstField = firstField;
		this.secondField = secondField;
	}
	
	@Override
	public boolean validate(String value) {
		NumberFormat format = DecimalFormat.getInstance();
		boolean valid = false;
		try {
			double first = format.parse(firstField.getText().toString()).doubleValue();
			double second = format.parse(secondField.getText().toString()).doubleValue();
			double divisor = format.parse(value).doubleValue();
			// A zero divisor gives NaN here, which never equals 0.
			double remainder = (first - second) % divisor;
			if (remainder == 0) 
				valid = true;
		} catch (ParseException e) {}
		
		return valid;
	}

}
