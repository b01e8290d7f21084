package com.alnerio.digitiltreader.activity;

/**
 * Indicates that a new reading was recorded for one of the given reasons.
 */
public enum RecordSource
{
	Tap,

	Pull,

	Stable
}
