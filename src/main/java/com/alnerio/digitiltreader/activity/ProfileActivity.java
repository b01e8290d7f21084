/*
 * Plots a running profile by adding up a value from each reading pair and returning the total so
 * far. `preCalculate` resets that total before a pass, and each `calculate` call adds one step to
 * it. The total is converted from native units to the display unit using the inclinometer's depth
 * interval.
 */
package com.alnerio.digitiltreader.activity;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.model.Reading;

public class ProfileActivity  extends PlotReadingsActivity 
{
	protected float sum = Float.MIN_VALUE;

	@Override
	protected boolean isTopToBottom() 
	{
		return false;
	}
	
	@Override
	protected void preCalculate() 
	{
		// Each pass must start from zero, so this has to run before the first `calculate` call of
		// a plot.
		sum = 0;
	}
	
	@Override
	protected float calculate(int[] first0Data, int[] first180Data, int firstRollingAverage, int[] second0Data, int[] second180Data, int secondRollingAverage, int j, int i)
	{
		// Reading.EMPTY_VALUE marks a missing reading
		int first0 = first0Data[j] == Reading.EMPTY_VALUE ? 0 : first0Data[j];
		int first180;

		if (first180Data[j] == Reading.EMPTY_VALUE)
		{
			first180 = 0;
		}
		else
		{
			first180 = first180Data[j];
		}

		float v = averageReading(first0, first180);

		v *= 100000;
		// The value is scaled by 100000 before it is divided by the rolling average. A zero
		// rolling average makes the float infinite or NaN, and that value then stays in `sum`.
		v /= firstRollingAverage;
		sum += v;
		
		// The running total is converted, not the single step `v`, so each point is the sum of
		// every step computed since `preCalculate`.
		return DigitiltReader.convertUnit(sum, inclinometer.depthInterval, DigitiltReader.Unit.DigiNative, getUnit());  
	}

	@Override
	public String getSeriesLabel(int i) 
	{
		return getString(R.string.current);
	}

	@Override
	public String getHeaderTitle() 
	{
		return getString(R.string.profile);
	}
}
