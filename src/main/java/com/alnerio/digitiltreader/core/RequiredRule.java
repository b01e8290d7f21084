/*
 * Rule that passes only non-null, non-empty strings; a string of spaces passes.
 */
package com.alnerio.digitiltreader.core;

import com.alnerio.digitiltreader.validation.Rule;

public class RequiredRule implements Rule {
	@Override
	public boolean validate(String value) {
		return value != null && value.length() > 0;
	}
}
