/*
 * Generic holder exposing one public, mutable value field.
 */
package com.alnerio.digitiltreader.core;

public class OutputParameter<T> {

	public T value;
	
}
