/*
 * Abstract Android view that holds the series and the scale settings a concrete chart draws from.
 * setDataSource asks a GraphViewDataSource for each series and fills one DataSet per series. The
 * scale getters then take the extremes across those sets unless a fixed value was set, and the
 * label builders spread formatted values between those limits. onDraw paints a white background
 * and hands the canvas to the subclass's drawGraph only once a data source is set, so
 * setDataSource must come before any scale or label call.
 */
package com.alnerio.digitiltreader.graphing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class GraphView extends View {

	protected final int spacing = 10;
	
	protected boolean showLegend;
	protected boolean centerXScaleAroundZero; // center the x axis around zero
	
	protected double xScaleMin; // defaults to the smallest x data point
	protected double xScaleMax; // defaults to the largest x data point
	protected double yScaleMin; // defaults to the smallest y data point
	protected double yScaleMax; // defaults to the largest y data point
	
	protected int xLabelCount; // number of labels along the x axis

	protected int yLabelCount; // number of labels along the y axis
	
	// Used to set the minimum, maximum
	
	public static final double AUTO = Double.MIN_VALUE; 
	
	protected int xLineCount; // number of major lines along the x axis
	protected int yLineCount; // number of major lines along the y axis
	
	protected GraphViewDataSource dataSource;
	
	protected List<DataSet<Number, Number>> dataSets;
	
	protected double[] xValues; // values along the x axis
	protected String[] yValues; // values along the y axis
	
	Rect currentFrame;
	Paint paint;
	
	public GraphView(Context context) {
        super(context);
        initialize();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

	/**
	 * Shared by every constructor: it sets up the white fill paint used by onDraw, AUTO for all
	 * scale limits and nine grid lines per axis, and leaves the label counts at 0.
	 */
	protected void initialize() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		currentFrame = new Rect();
		xScaleMin = AUTO;
		xScaleMax = AUTO;
		yScaleMin = AUTO;
		yScaleMax = AUTO;
		xLineCount = 9;
		yLineCount = 9;
	}

	public GraphViewDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(GraphViewDataSource value) {
		dataSource = value;
		
		Comparator<Number> comparator = new NumberComparator();
		
		// Rebuilds every DataSet from the source, so data that changes in the source later only
		// shows after another call. The source must be non-null, and one comparator instance
		// serves both keys and values.
		dataSets = new ArrayList<DataSet<Number, Number>>();
		for (int i = 0; i < dataSource.getSeriesCount(); i += 1) {
			DataSet<Number, Number> dataSet = new DataSet<Number, Number>(comparator, comparator);
			dataSource.populateDataSet(this, dataSet, i);
			dataSets.add(dataSet);
		}
		
		xValues = null;
	}

	public boolean centerXScaleAroundZero() {
		return centerXScaleAroundZero;
	}

	public void setCenterXScaleAroundZero(boolean value) {
		this.centerXScaleAroundZero = value;
	}

	/**
	 * Widens the range evenly on both sides of value. For example, location 2 and length 6 (2 to
	 * 8) around 0 give a greatest distance of 8, so location -8 and length 16.
	 */
	public static Range centerRangeAroundValue(Range range, double value) {
		double greatestDistance = Math.max(value - range.location, range.location + range.length - value);
		Range result = new Range();
		result.location = value - greatestDistance;
		result.length = 2 * greatestDistance;
		return result;
	}

	public double getMinXScale() {
		if (xScaleMin == AUTO) {
			// Starts at Integer.MAX_VALUE, which is returned when there are no data sets; for
			// example, set minimums of 3 and -2 give -2. The other three getters follow the same
			// pattern.
			double min = Integer.MAX_VALUE;
			for (DataSet<Number, Number> dataSet: dataSets) {
				double value = dataSet.minKey.doubleValue();
				if (value < min) {
					min = value;
				}
			}
			return min;
		} else {
			return xScaleMin;
		}
	}

	public void setMinXScale(double value) {
		xScaleMin = value;
	}

	public double getMaxXScale() {
		if (xScaleMax == AUTO) {
			double max = Integer.MIN_VALUE;
			for (DataSet<Number, Number> dataSet : dataSets) {
				double value = dataSet.maxKey.doubleValue();
				if (value > max) {
					max = value;
				}
			}
			return max;
		} else {
			return xScaleMax;
		}
	}

	public void setMaxXScale(double value) {
		xScaleMax = value;
	}

	public double getMinYScale() {
		if (yScaleMin == AUTO) {
			double min = Integer.MAX_VALUE;
			for (DataSet<Number, Number> dataSet : dataSets) {
				double value = dataSet.minValue.doubleValue();
				if (value < min) {
					min = value;
				}
			}
			return min;
		} else {
			return yScaleMin;
		}
	}

	public void setMinYScale(double value) {
		yScaleMin = value;
	}

	public double getMaxYScale() {
		if (yScaleMax == AUTO) {
			double max = Integer.MIN_VALUE;
			for (DataSet<Number, Number> dataSet : dataSets) {
				double value = dataSet.maxValue.doubleValue();
				if (value > max) {
					max = value;
				}
			}
			return max;
		} else {
			return yScaleMax;
		}
	}

	public void setMaxYScale(double value) {
		yScaleMax = value;
	}

	public int getXLabelCount() {
		return xLabelCount;
	}

	public void setXLabelCount(int value) {
		xLabelCount = (value < 2) ? 2 : value; // we need to count the limits of the axis
	}

	public int getYLabelCount() {
		return yLabelCount;
	}

	public void setYLabelCount(int value) {
		yLabelCount = (value < 2) ? 2 : value; // we need to count the limits of the axis
	}

	public int getXLineCount() {
		return xLineCount;
	}

	public void setXLineCount(int value) {
		xLineCount = value;
	}

	public int getYLineCount() {
		return yLineCount;
	}

	public void setYLineCount(int value) {
		yLineCount = value;
	}  
	
	protected String[] getXLabels() {
		String[] result = new String[xLabelCount];
		double min = getMinXScale();
		double max = getMaxXScale();
		Range range = new Range();
		range.location = min;
		range.length = max - min;
		if (centerXScaleAroundZero()) {
			range = centerRangeAroundValue(range, 0.0d);
		}
		// Labels are evenly spaced and include both ends; for example, a range of -8 to 8 with 5
		// labels gives -8, -4, 0, 4, 8. A count that was never set stays 0 and yields an empty
		// array.
		for (int i = 0; i < xLabelCount; i += 1) {
			result[i] = dataSource.formatXLabel(range.location + range.length * i / (xLabelCount - 1));
		}
		return result;
	}
	
	protected String[] getYLabels() {
		String[] result = new String[yLabelCount];
		double min = getMinYScale();
		double max = getMaxYScale();
		// Unlike the x labels, the y range is never centered.
		double range = max - min;
		for (int i = 0; i < yLabelCount; i += 1) {
			result[i] = dataSource.formatYLabel(min + i * range / (yLabelCount - 1));
		}
		return result;
	}
	
	protected Canvas getCanvas() {
		// Builds a canvas over a fresh ARGB_8888 bitmap sized by the layout params, separate from
		// the canvas onDraw receives.
		return new Canvas(Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Left and top stay 0 from construction, so the rectangle covers the whole measured view.
		currentFrame.right = getMeasuredWidth();
		currentFrame.bottom = getMeasuredHeight();
		canvas.drawRect(currentFrame, paint);
		if (dataSource != null) {
			drawGraph(canvas);
		}		
	}

	public boolean isLegendVisible() {
		return showLegend;
	}

	public void setLegendVisible(boolean value) {
		showLegend = value;
	}
	
	protected abstract void drawGraph(Canvas canvas);
	
	protected class NumberComparator implements Comparator<Number> {

		@Override
		public int compare(Number lhs, Number rhs) {
			double m = lhs.doubleValue();
			double n = rhs.doubleValue();
			// Compares by double value and returns exactly -1, 0 or 1, which DataSet.add relies
			// on; a NaN on either side gives 1.
			return (m < n ? -1 : (m == n ? 0 : 1));
		}
		
	}
	
}
