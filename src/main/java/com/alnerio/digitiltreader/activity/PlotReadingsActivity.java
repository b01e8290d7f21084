/*
 * Draws readings on two line charts, one from A-axis data and one from B-axis data, and acts as
 * their data source. onCreate loads the inclinometer and reading from the intent, using the
 * inclinometer's last reading when no reading is passed, then sets up scales, grid counts and the
 * series legend. For each chart and series, populateDataSet picks the A or B arrays through
 * overridable getters and limits the rows to the shortest data set. It then calls preCalculate
 * once and the subclass's calculate for each row, pairing each value with its depth. maxX is
 * shared state that only grows as values are plotted and feeds the x scale.
 */
package com.alnerio.digitiltreader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReader.Unit;
import com.alnerio.digitiltreader.graphing.DataSet;
import com.alnerio.digitiltreader.graphing.GraphView;
import com.alnerio.digitiltreader.graphing.GraphViewDataSource;
import com.alnerio.digitiltreader.graphing.LineChartView;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public abstract class PlotReadingsActivity extends BaseActivity implements GraphViewDataSource {

	protected Inclinometer inclinometer;
	protected Reading reading;
	protected double[] domain;
	/**
	 * Largest absolute x value plotted so far across both charts and all series; nothing here
	 * lowers it.
	 */
	protected float maxX;
	protected LineChartView aGraphView, bGraphView;
	
	protected DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	@Override
	protected int getLayoutID() {
		return R.layout.plot;
	}
	
	@Override
	public int getMenuLayoutID() {
		return R.menu.close;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only close_item is consumed here; any other item returns false whatever super returned.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.close_item) {
			finish();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inclinometer = (Inclinometer) getIntent().getSerializableExtra("inclinometer");
		reading = (Reading) getIntent().getSerializableExtra("reading");
		// Without a "reading" extra, the inclinometer's last reading is plotted.
		if (reading == null) {
			reading = inclinometer.readings.get(inclinometer.readings.size() - 1);
		}
		int rows = getFirstAData(0).length;
		for (int i = 1; i < getSeriesCount(); ++i) {
			if (getFirstAData(i).length < rows) {
				rows = getFirstAData(i).length;
			}
			if (getSecondAData(i) != null && getSecondAData(i).length < rows) {
				rows = getSecondAData(i).length;
			}
		}
		
		aGraphView = (LineChartView) findViewById(R.id.a_view);
        aGraphView.setDataSource(this);
        bGraphView = (LineChartView) findViewById(R.id.b_view);
        bGraphView.setDataSource(this);
        
        aGraphView.setXLabelCount(5);
        aGraphView.setXLineCount(3);
        // configureXScale and configureYScale set both charts, so the b chart needs no separate
        // scale calls.
        configureXScale();
        configureYScale();
        aGraphView.setYLabelCount(6);
        aGraphView.setYLineCount(4);
        aGraphView.setCenterXScaleAroundZero(true);
        
        bGraphView.setXLabelCount(5);
        bGraphView.setXLineCount(3);
        bGraphView.setYLabelCount(6);
        bGraphView.setYLineCount(4);
        bGraphView.setCenterXScaleAroundZero(true);
        
    	// The legend rows for series 2 and 3 are made visible only when getSeriesCount reaches 2
    	// or 3; at most three series are labelled.
    	if (getSeriesCount() >= 1) {
    		((TextView) findViewById(R.id.series_label_1)).setText(getSeriesLabel(0));
    		((TextView) findViewById(R.id.series_field_1)).setText(getSeriesDate(0));
    		if (getSeriesCount() >= 2) {
        		((TextView) findViewById(R.id.series_label_2)).setText(getSeriesLabel(1));
        		((TextView) findViewById(R.id.series_field_2)).setText(getSeriesDate(1));
        		findViewById(R.id.series_view_2).setVisibility(View.VISIBLE);
	    		if (getSeriesCount() >= 3) {
	        		((TextView) findViewById(R.id.series_label_3)).setText(getSeriesLabel(2));
	        		((TextView) findViewById(R.id.series_field_3)).setText(getSeriesDate(2));
	        		findViewById(R.id.series_view_3).setVisibility(View.VISIBLE);
	        	}
        	}
    	}
	}
	
	protected void configureXScale() {
		// A zero maxX would give an empty range, so 0.02 is used instead, giving -0.02 to 0.02.
		if (maxX == 0) {
			maxX = 0.02f;
		}
		aGraphView.setMinXScale(-maxX);
		aGraphView.setMaxXScale(maxX);
		bGraphView.setMinXScale(-maxX);
		bGraphView.setMaxXScale(maxX);
	}
	
	protected void configureYScale() {
		double y = inclinometer.bottomDepth * getDepthConversion();
		// Example: bottomDepth 37 feet shown in metres gives 37 * 0.3048 = 11.28, which becomes
		// 15.
		y = 5 * Math.ceil(y / 5.0);	// round up to a multiple of 5
		aGraphView.setMinYScale(0);
		aGraphView.setMaxYScale(y);
		bGraphView.setMinYScale(0);
		bGraphView.setMaxYScale(y);
	}

	@Override
	public String getSeriesLabel(int series) {
		// Only the first series has a label; every other series gets null.
		if (series == 0) {
			return getString(R.string.current);
		} else {
			return null;
		}
	}
	
	protected String getSeriesDate(int series) {
		if (series == 0) {
			return dateFormatter.format(reading.date);
		} else {
			return null;
		}
	}
	
	protected int[] getFirstAData(int series) {
		return reading.aData;
	}
	
	protected int[] getFirstBData(int series) {
		return reading.bData;
	}
	
	protected int[] getFirstA180Data(int series) {
		return reading.aData180;
	}
	
	protected int[] getFirstB180Data(int series) {
		return reading.bData180;
	}
	
	protected int getFirstConstant(int series) {
		return reading.actualConstant;
	}
	
	/**
	 * By default there is no second data set; the row-count loops skip null second arrays.
	 */
	protected int[] getSecondAData(int series) {
		return null;
	}
	
	protected int[] getSecondBData(int series) {
		return null;
	}
	
	protected int[] getSecondA180Data(int series) {
		return null;
	}
	
	protected int[] getSecondB180Data(int series) {
		return null;
	}
	
	protected int getSecondConstant(int series) {
		return 100000;
	}
	
	/**
	 * Hook run once at the start of each populateDataSet pass, before the first calculate call.
	 */
	protected void preCalculate() {}
	
	/**
	 * Returns the x value for row index of the given series; the array arguments are the A or the
	 * B arrays depending on which chart is being filled.
	 */
	protected abstract float calculate(int[] firstA, int[] firstA180, int firstConstant, int[] secondA, int[] secondA180, int secondConstant, int index, int series);
	
	@Override
	public String getYUnit() {
		return getString(DigitiltReader.isUnitMetric(getUnit()) ? R.string.meters : R.string.feet);
	}
	
	@Override
	public String getXUnit() {
		Unit unit = getUnit();
		if (unit == Unit.Inch) {
			return getString(R.string.inches);
		} else if (unit == Unit.DigiEnglish) {
			return getString(R.string.digi_english);
		} else if (unit == Unit.DigiMetric) {
			return getString(R.string.digi_metric);
		} else if (unit == Unit.Millimeter) {
			return getString(R.string.millimeters);
		} else if (unit == Unit.Meter) {
			return getString(R.string.meters);
		} else if (unit == Unit.Foot) {
			return getString(R.string.feet);
		} else {
			return null;
		}
	}

	/**
	 * Factor from the inclinometer's depth unit to the system of getUnit. Metric depths shown in
	 * English units are multiplied by 3.28083 (metres to feet). English depths shown in metric
	 * units are multiplied by 0.3048 (feet to metres). Matching systems use 1.
	 */
	public float getDepthConversion() {
		float conversion;
		Unit unit = getUnit();
		if (unit == Unit.Inch || unit == DigitiltReader.Unit.DigiEnglish || unit == Unit.Foot) {
			if (DigitiltReader.isUnitMetric(inclinometer.depthUnit)) {
				conversion = 3.28083f;
			} else {
				conversion = 1.0f;
			}
		} else {
			if (DigitiltReader.isUnitMetric(inclinometer.depthUnit)) {
				conversion = 1;
			} else {
				conversion = 0.3048f;
			}
		}
		return conversion;
	}
	
	@Override
	public int[] getLineColors() {
		// Colours follow the series index: 0 blue, 1 red, 2 green.
		return new int[]{ Color.BLUE, Color.RED, Color.GREEN };
	}
	
	protected boolean isTopToBottom() {
		// true walks rows from 0 upward; false walks from the last row down to 0.
		return true;
	}
	
	@Override
	public void populateDataSet(GraphView graphView, DataSet<Number, Number> dataSet, int series) {
		int[] firstA, firstA180, secondA, secondA180;
		int firstConstant, secondConstant;
		// The chart is matched by reference; any other view adds no points.
		if (graphView == aGraphView) {
			firstA = getFirstAData(series);
			firstA180 = getFirstA180Data(series);
			firstConstant = getFirstConstant(series);
			secondA = getSecondAData(series);
			secondA180 = getSecondA180Data(series);
			secondConstant = getSecondConstant(series);
		} else if (graphView == bGraphView) {
			firstA = getFirstBData(series);
			firstA180 = getFirstB180Data(series);
			firstConstant = getFirstConstant(series);
			secondA = getSecondBData(series);
			secondA180 = getSecondB180Data(series);
			secondConstant = getSecondConstant(series);
		} else {
			return;
		}
		
		// The row count is the shortest of all first A arrays and non-null second A arrays over
		// every series; A lengths also bound the B chart. Example: lengths 50 and 48 give end 48.
		int end = firstA.length;
		for (int i = 0; i < getSeriesCount(); ++i) {
			if (getFirstAData(i).length < end) {
				end = getFirstAData(i).length;
			}
			if (getSecondAData(i) != null && getSecondAData(i).length < end) {
				end = getSecondAData(i).length;
			}
		}
		int begin = 0, iterator = 1;
		// Reverse walk: with end 48 the loop visits 47 down to 0 and stops at -1. With end 0,
		// begin and end are both -1 and no point is added.
		if (!isTopToBottom()) {
			begin = end - 1;
			end = -1;
			iterator = -1;
		}
		
		float conversion = getDepthConversion();
		float val;
		
		preCalculate();
		
		int i = begin;
		// The loop tests for inequality, so begin and end must be the exact start and
		// one-past-the-end for the chosen direction.
		while (i != end) {
			val = calculate(firstA, firstA180, firstConstant, secondA, secondA180, secondConstant, i, series);
			// Every plotted value can raise maxX; it is never lowered here.
			if (Math.abs(val) > maxX) {
				maxX = Math.abs(val);
			}
			// Example: topDepth 1, interval 2, i 3, conversion 0.3048 gives 2.13. The whole depth
			// is scaled.
			dataSet.add(
					val,
					(double) ((inclinometer.topDepth + inclinometer.depthInterval * i) * conversion)
			);
			
			i += iterator;
		}
	}
	
	@Override
	public String formatXLabel(Number number) {
		// At most two fraction digits, e.g. 0.456 becomes "0.46"; separators follow the default
		// locale.
		NumberFormat nf = (NumberFormat) NumberFormat.getInstance().clone();
		nf.setMaximumFractionDigits(2);
		return nf.format(number.doubleValue());
	}
	
	@Override
	public String formatYLabel(Number number) {
		NumberFormat nf = (NumberFormat) NumberFormat.getInstance().clone();
		// Whole numbers only, e.g. 12.6 becomes "13".
		nf.setMaximumFractionDigits(0);
		return nf.format(number.doubleValue());
	}
	
	@Override
	public int getSeriesCount() {
		return 1;
	}

	public Unit getUnit() {
		// Only Millimeter or Inch is returned here, so the x unit and the depth conversion follow
		// whether displayUnit is metric.
		return DigitiltReader.isUnitMetric(inclinometer.displayUnit) ? Unit.Millimeter : Unit.Inch;
	}
	
	/**
	 * Float division keeps the half unit: (7 - 2) / 2 gives 2.5, and -5 / 2 gives -2.5.
	 */
	protected float averageReading(int a0, int a180) { return (a0 - a180) / 2.0f; }
	
}
