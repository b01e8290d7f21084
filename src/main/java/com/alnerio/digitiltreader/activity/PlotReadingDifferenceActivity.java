/*
 * Plots the cumulative change between two readings on the A and B charts. Each row's normalised
 * difference is added to a running sum, the rows are walked from the bottom row upward, and the
 * sum is converted to the display unit. The second data set is always the current reading. The
 * second of the two series is drawn as a flat zero line.
 */
package com.alnerio.digitiltreader.activity;

import android.os.Bundle;

import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReader.Unit;
import com.alnerio.digitiltreader.model.Reading;

public abstract class PlotReadingDifferenceActivity extends PlotReadingsActivity {
	
	Reading firstReading, lastReading;
	protected float sum;
	int zeroData[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These extras are read before super.onCreate because the base onCreate already calls
		// getSeriesDate, which uses lastReading for series 1.
		lastReading = (Reading) getIntent().getSerializableExtra("last_reading");
		firstReading = (Reading) getIntent().getSerializableExtra("first_reading");
		super.onCreate(savedInstanceState);
		// Sized after super.onCreate, which is where inclinometer is loaded.
		zeroData = new int[inclinometer.getMaximumReadings()];
	}
	
	@Override
	protected void configureXScale() {
		double halfScale;
		// Example: Inch with bottomDepth 120 gives 0.5 * ceil(2.4) = 1.5; any other unit gives 10
		// * ceil(12) = 120.
		if (getUnit() == Unit.Inch) {
			halfScale = 0.5 * Math.ceil(inclinometer.bottomDepth / 50.0f);
		} else {
			halfScale = 10 * Math.ceil(inclinometer.bottomDepth / 10.0f);
		}
		// Widened to the largest plotted magnitude so no point falls outside the symmetric range.
		if (this.maxX > halfScale) {
			halfScale = this.maxX;
		}
		aGraphView.setMinXScale(-halfScale);
		aGraphView.setMaxXScale(halfScale);
		bGraphView.setMinXScale(-halfScale);
		bGraphView.setMaxXScale(halfScale);
	}

	@Override
	protected String getSeriesDate(int series) {
		if (series == 1) {
			return dateFormatter.format(lastReading.date);
		}
		return super.getSeriesDate(series);
	}

	@Override
	protected int[] getSecondAData(int series) {
		return reading.aData;
	}
	
	@Override
	protected int[] getSecondBData(int series) {
		return reading.bData;
	}
	
	@Override
	protected int[] getSecondA180Data(int series) {
		return reading.aData180;
	}
	
	@Override
	protected int[] getSecondB180Data(int series) {
		return reading.bData180;
	}
	
	@Override
	protected int getSecondConstant(int series) {
		return reading.actualConstant;
	}
	
	@Override
	protected void preCalculate() {
		// Reset at the start of each populateDataSet pass, so each chart and series starts its
		// running total at zero.
		sum = 0;
	}
	
	@Override
	protected float calculate(int[] firstA, int[] firstA180, int firstConstant, int[] secondA, int[] secondA180, int secondConstant, int index, int series) {
		float b = 0;
		// Series 1 is the last one, so it plots 0 at every depth.
		if (series == getSeriesCount() - 1) {
			b = 0.0f;
		} else {
			// Reading.EMPTY_VALUE marks a missing sample, counted as 0
			float a1 = averageReading(
					firstA[index] == Reading.EMPTY_VALUE ? 0 : firstA[index],
					firstA180[index] == Reading.EMPTY_VALUE ? 0 : firstA180[index]
			);
			// Example: samples 700 and -300 average to 500; with constant 50000 this gives 100000
			// * 500 / 50000 = 1000.
			a1 = (100000.0f * a1) / firstConstant;
			
			float b2 = averageReading(
					secondA[index] == Reading.EMPTY_VALUE ? 0 : secondA[index],
					secondA180[index] == Reading.EMPTY_VALUE ? 0 : secondA180[index]
			);
			b2 = (100000.0f * b2) / secondConstant;
			
			b = b2 - a1;
			// Rows are visited from the last one toward 0 because isTopToBottom is false, so sum
			// holds the total from the deepest row up to this one.
			sum += b;
			b = DigitiltReader.convertUnit(sum, inclinometer.depthInterval, DigitiltReader.Unit.DigiNative, getUnit());
		}
		return b;
	}

	@Override
	protected boolean isTopToBottom() {
		return false;
	}

	@Override
	public int getSeriesCount() {
		return 2;
	}

}
