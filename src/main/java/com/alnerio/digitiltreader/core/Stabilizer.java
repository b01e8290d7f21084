/*
 * Tells when a stream of readings has settled by keeping the latest sampleSize values in a
 * shifting window. A new value is stable when it is within threshold of the values kept. values is
 * allocated only by reset(), so setSampleSize() must run before isStable().
 */
package com.alnerio.digitiltreader.core;

public class Stabilizer {
	int sampleSize;
	double[] values;
	int initialized;
	double threshold;
	boolean ready;
	
	public int getSampleSize()
	{
		return sampleSize;
	}
	public void setSampleSize(int value)
	{
		this.sampleSize = value;
		reset();
	}
	
	public double getThreshold()
	{
		return this.threshold;
	}
	public void setThreshold(double value)
	{
		this.threshold = value;
	}
	
	public boolean isStable(double value)
	{
		boolean result = true;
		double diff;
		
		// The first sampleSize calls only fill the window and return false; with size 3, the
		// fourth call is the first that can return true.
		if(initialized < values.length)
		{
			initialized++;
			result = false;
		} else {
			ready = true;
		}
		
		for(int i = values.length - 1; i > 0; i--)
		{
			values[i] = values[i - 1];
			diff = Math.abs(value - values[i]);
			if(ready && diff > threshold)
				result = false;
		}
		
		diff = Math.abs(value - values[0]);
		if(ready && diff > threshold)
			result = false;

		values[0] = value;
		
		return result;
	}
	
	public double[] getValues()
	{
		return values.clone();
	}
	
	public void reset()
	{
		this.values = new double[sampleSize];
		initialized = 0;
		ready = false;
	}
	
	public boolean isReady()
	{
		return ready;
	}
}
