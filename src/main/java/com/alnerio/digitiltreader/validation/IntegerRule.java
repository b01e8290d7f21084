package com.alnerio.digitiltreader.validation;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class IntegerRule implements Rule {

	public IntegerRule() {}

    @Override
	public boolean validate(String value) {
		boolean valid = true;
		// Empty or null values pass; text the locale number format cannot read whole as an
		// integer fails, so "1.5" and "12abc" fail.
		if (value != null && value.length() != 0) {
			NumberFormat format = DecimalFormat.getInstance();
			format.setParseIntegerOnly(true);
			ParsePosition position = new ParsePosition(0);
			// Test if value is a whole number
			if (format.parse(value, position) == null || position.getIndex() != value.length()) {
				valid = false;
			}
		}
		return valid;
	}
	
}
