/*
 * Single callback with no arguments, invoked when motion changes.
 */
package com.alnerio.digitiltreader.core;

public interface OnMotionChangeListener {
	public void onMotionChange();
}
