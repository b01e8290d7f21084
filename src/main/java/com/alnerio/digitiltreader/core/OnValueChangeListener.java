/*
 * Callback passing the sending object and a new float value.
 */
package com.alnerio.digitiltreader.core;

public interface OnValueChangeListener {
	public void onValueChange(Object sender, float value);
}
