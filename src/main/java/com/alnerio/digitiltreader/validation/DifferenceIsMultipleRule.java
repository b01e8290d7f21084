package com.alnerio.digitiltreader.validation;

import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Passes when first minus second is a whole multiple of the value: 10, 4 and 3 pass; 10, 4 and 4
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
			// The quotient is compared with its nearest whole number within a small tolerance,
			// since decimal depths such as tenths are not exact in binary. A zero divisor gives an
			// infinite or NaN quotient, which never passes.
			double quotient = (first - second) / divisor;
			if (Math.abs(quotient - Math.rint(quotient)) < 1e-6) 
				valid = true;
		} catch (ParseException e) {}
		
		return valid;
	}

}
