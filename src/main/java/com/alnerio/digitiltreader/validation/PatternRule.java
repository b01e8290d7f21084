package com.alnerio.digitiltreader.validation;

import java.util.regex.Pattern;

/**
 * Passes when the whole value matches the pattern. A null value fails.
 */
public class PatternRule implements Rule {

	Pattern pattern;

	public PatternRule(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean validate(String value) {
		return value != null && pattern.matcher(value).matches();
	}

}
