/*
 * Accepts an empty or null value, or text the locale number format can parse that also matches a
 * signed digit pattern allowing at most precision decimal digits.
 */
package com.alnerio.digitiltreader.validation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Pattern;

public  class NumberRule implements Rule {

	int precision;
	
	public NumberRule(int precision) {
		this.precision = precision;
	}
	
	/**
	 * Leaves precision at zero, so only whole numbers such as "-12" pass.
	 */
	public NumberRule() {}
	
	
	@Override
	public boolean validate(String value) {
		boolean valid = false;
		if (value != null && value.length() != 0) {
			try {
				// Test if value is a number
				DecimalFormat.getInstance().parse(value);
				String pattern;
				if (this.precision > 0) {
					pattern = "-?[0-9]*([\\.,][0-9]{1," + this.precision + "})?";
				} else 
					pattern = "-?[0-9]+";
				if (Pattern.matches(pattern, value)) 
					valid =  true;		
			} catch (ParseException e) {}
		} else 
			valid = true;
		return valid;
	}

}
