/*
 * Accepts an empty or null value, or a number that, after the optional converter, lies within min
 * and max and whose text has at most precision decimal digits.
 */
package com.alnerio.digitiltreader.validation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Pattern;

public class NumberRangeRule implements Rule {

	float min, max;
	int precision;
	UnitConverter converter;

	public NumberRangeRule(float min, float max, int precision, UnitConverter converter) {
		this.min = min;
		this.max = max;
		this.precision = precision;
		this.converter = converter;
	}
	
	@Override
	public boolean validate(String value) {
		boolean valid = false;
		if (value != null && value.length() != 0) {
			try {
				// Test if value is a number
				float number = DecimalFormat.getInstance().parse(value).floatValue();
				
				// Transform value if necessary
				if (converter != null) {
					number = converter.convert(number);
				}
				
				// The negated comparisons keep both bounds inclusive, so with min 0 and max 10
				// both 0 and 10 pass.
				if (!(number < min) && !(number > max)) {
					String pattern;
					if (precision > 0) {
						// The range uses the converted number but the pattern tests the raw text:
						// with precision 2, "3.14" and "3,1" match and "3.141" fails. With
						// precision 0 or less, "3.0" fails.
						pattern = "-?[0-9]*([\\.,][0-9]{1," + precision + "})?";
					} else
						pattern = "-?[0-9]+";
					if (Pattern.matches(pattern, value)) 
						valid = true;
				}
			} catch (ParseException e) {}			
		} else 
			valid = true;
		return valid;
	}

}
