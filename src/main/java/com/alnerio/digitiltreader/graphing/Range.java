/*
 * Plain interval: starts at location and ends at location plus length.
 */
package com.alnerio.digitiltreader.graphing;

public class Range {

	public double location;
	public double length;
	
}
