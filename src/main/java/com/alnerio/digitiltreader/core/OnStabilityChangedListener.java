/*
 * Callback reporting a stability state together with a power flag.
 */
package com.alnerio.digitiltreader.core;

public interface OnStabilityChangedListener {
	public void onStabilityChanged(boolean state, boolean power);
}
