package com.alnerio.digitiltreader.validation;

import java.text.DecimalFormat;
import java.text.ParseException;

public class IntegerRule implements Rule {

	public IntegerRule() {}

    @Override
	public boolean validate(String value) {
		boolean valid = true;
		// Empty or null values pass; only text the locale number format cannot parse fails.
		if (value != null && value.length() != 0) {
			try {
				// Test if value is a number
			    DecimalFormat.getInstance().parse(value);
			} catch (ParseException e) {
				valid = false;
			}		
		}
		return valid;
	}
	
}
