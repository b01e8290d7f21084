/*
 * One-method callback type, so implementations can be written as lambdas taking a View.
 */
package com.alleno.digitiltreader.validation;

import android.view.View;

public interface OnFieldChangedListener {
	void onFieldChanged(View view);
}
