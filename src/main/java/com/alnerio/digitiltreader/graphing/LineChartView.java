/*
 * Draws the data sets as a line chart inside a framed plot area. drawGraph lays out the unit
 * captions and sizes the plot rectangle around the widest axis labels. It then draws the frame,
 * labels, grey grid lines, an optional zero line, each series as dots joined by segments, and the
 * legend. The scaled plotPoint overload turns data coordinates into pixels, and Double.MIN_VALUE
 * as the second point tells both overloads to draw a dot with no segment.
 */
package com.alnerio.digitiltreader.graphing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.Map;

public class LineChartView extends GraphView {

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawGraph(Canvas canvas) {


		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// Position the labels
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(16f);
		paint.setStrokeWidth(1.0f);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		String text;
		Rect xBounds;
		Rect yBounds;
		{
			text = dataSource.getXUnit();
			xBounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), xBounds);
			// The x unit is centered horizontally, and its baseline sits one text height above the
			// bottom edge.
			canvas.drawText(text, (float)Math.round((w - xBounds.width()) / 2.0), h - xBounds.height(), paint);
		}
		{
			text = dataSource.getYUnit();
			yBounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), yBounds);
			// The y unit is rotated a quarter turn counterclockwise about its own center near the
			// left edge.
			drawRotatedText(canvas, paint, dataSource.getYUnit(),
					spacing - yBounds.width() / 2, Math.round((h - yBounds.width()) / 2.0), -90.0f);
		}

		// The left margin holds the rotated y unit, the widest y label and three spacings; the
		// bottom margin holds the x unit, the widest x label's height and three spacings. For
		// example, with w 600, h 400, text heights of 12 and a widest y label of 40, left is
		// 12+10+10+40+10=82, right 580 and bottom 400-10-12-10-12-10=346.
		Rect graphBounds = new Rect(
				yBounds.height() + spacing + spacing + getLongestText(getYLabels(), paint).width() + spacing,
				spacing,
				w - spacing - spacing,
				h - spacing - xBounds.height() - spacing - getLongestText(getXLabels(), paint).height() - spacing);


		double minX = getMinXScale();
		double maxX = getMaxXScale();
		Range range = new Range();
		range.location = minX;
		range.length = maxX - minX;
		// Centering keeps minX and maxX in step with the labels drawn by drawVerticalAxisLabel.
		if (centerXScaleAroundZero()) {
			range = centerRangeAroundValue(range, 0.0d);
			minX = range.location;
			maxX = range.location + range.length;
		}
		double minY = getMinYScale();
		double maxY = getMaxYScale();

		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(graphBounds, paint);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// Draw the horizontal axis labels (y values)
		drawHorizontalAxisLabel(0.0f, graphBounds, paint, canvas);
		for (int i = 0; i < yLabelCount; ++i) {
			drawHorizontalAxisLabel( (float)i / (((float)yLabelCount) - 1.0f), graphBounds, paint, canvas);
		}
		drawHorizontalAxisLabel(1.0f, graphBounds, paint, canvas);

		// Draw the horizontal axis lines (y values)
		for (int i = 0; i < yLineCount; ++i) {
			// Draws only interior lines: with 9 lines they fall at 0.1 to 0.9 of the height,
			// leaving the frame edges to the rectangle.
			drawHorizontalAxis((float)(i + 1) / ((float)yLineCount + 1.0f), graphBounds, paint, canvas);
		}

		// Draw the vertical axis labels (x values)
		drawVerticalAxisLabel(0.0f, graphBounds, paint, canvas);
		for (int i = 0; i < xLabelCount; ++i) {
			drawVerticalAxisLabel( (float)i / (((float)xLabelCount) - 1.0f), graphBounds, paint, canvas);
		}
		drawVerticalAxisLabel(1.0f, graphBounds, paint, canvas);

		// Draw the vertical axis lines (x values)
		for (int i = 0; i < xLineCount; ++i) {
			drawVerticalAxis(((float)(i + 1) / ((float)xLineCount + 1.0f)), graphBounds, paint, canvas);
		}

		paint.setColor(Color.BLACK);

		// Draw the vertical axis through (0, 0)
		if (centerXScaleAroundZero()) {
			// After centering the range is symmetric, so x = 0 is the middle of the plot.
			double x = graphBounds.left + graphBounds.width() / 2;
			canvas.drawLine((float) x, graphBounds.top + 1.0f, (float) x, graphBounds.bottom - 1.0f, paint);
		}

		// Draw each dataset
		int[] lineColors = dataSource.getLineColors();
		paint.setStrokeWidth(4.0f);
		// Each series needs at least one point, since its last entry is read unconditionally;
		// colors repeat once there are more series than colors.
		for (int i = 0; i < dataSource.getSeriesCount(); i += 1) {
			DataSet<Number, Number> dataSet = dataSets.get(i);
			paint.setColor(lineColors[i % lineColors.length]);
			for (int j = 0; j < dataSet.getData().size() - 1; j += 1) {
				Map.Entry<Number, Number> entry = dataSet.getData().get(j);
				Map.Entry<Number, Number> nextEntry = dataSet.getData().get(j + 1);
				plotPoint(entry.getKey().doubleValue(), entry.getValue().doubleValue(), nextEntry.getKey().doubleValue(), nextEntry.getValue().doubleValue(), minX, maxX, minY, maxY, graphBounds, canvas, paint);
			}
			Map.Entry<Number, Number> entry = dataSet.getData().get(dataSet.getData().size() - 1);
			// The sentinel second point draws the final dot without a segment.
			plotPoint(entry.getKey().doubleValue(), entry.getValue().doubleValue(), Double.MIN_VALUE, Double.MIN_VALUE, minX, maxX, minY, maxY, graphBounds, canvas, paint);
		}

		if (showLegend) {
			drawLegend(canvas, paint, graphBounds);
		}

	}

	protected void plotPoint(double x, double y, double xx, double yy, double minX, double maxX, double minY, double maxY, Rect graphBounds, Canvas canvas, Paint paint) {
		// Maps the data range linearly onto the rectangle; for example, minX 0, maxX 10, left 100
		// and width 200 put x = 5 at 200. Larger y values land lower, matching the labels, which
		// put the minimum at the top.
		double screenX = graphBounds.left + (x - minX) * graphBounds.width() / (maxX - minX);
		double screenY = graphBounds.top + (y - minY) * graphBounds.height() / (maxY - minY);
		// A sentinel pair passes through unmapped, so the next overload still recognizes it.
		if (xx != Double.MIN_VALUE && yy != Double.MIN_VALUE) {
			xx = graphBounds.left + (xx - minX) * graphBounds.width() / (maxX - minX);
			yy = graphBounds.top + (yy - minY) * graphBounds.height() / (maxY - minY);
		}
		plotPoint(screenX, screenY, xx, yy, graphBounds, canvas, paint);
	}

	protected void plotPoint(double x, double y, double xx, double yy, Rect graphBounds, Canvas canvas, Paint paint) {
		canvas.drawCircle((float) x, (float) y, 3.0f, paint);
		if (xx != Double.MIN_VALUE && yy != Double.MIN_VALUE) {
			canvas.drawLine((float) x, (float) y, (float) xx, (float) yy, paint);
		}
	}

	// Bounds of the widest text
	protected static Rect getLongestText(String[] text, Paint paint) {

		Rect bounds = new Rect();
		Rect longest = new Rect();

		for (String str : text) {
			paint.getTextBounds(str, 0, str.length(), bounds);
			// Picks by width alone, and an empty array gives an empty rectangle; callers also use
			// the chosen rectangle's height.
			if (bounds.width() > longest.width()) {
				longest.set(bounds);
			}
		}

		return longest;
	}

	// Grid lines
	protected void drawHorizontalAxis(float i, Rect bounds, Paint paint, Canvas canvas) {
		float y;
		y = bounds.top + bounds.height() * i;
		paint.setColor(Color.GRAY);
		canvas.drawLine(bounds.left + 1, y, bounds.right - 1, y, paint);
	}

	protected void drawVerticalAxis(float i, Rect bounds, Paint paint, Canvas canvas) {
		float x;
		x = bounds.left + bounds.width() * i;
		paint.setColor(Color.GRAY);
		canvas.drawLine(x, bounds.top + 1, x, bounds.bottom - 1, paint);
	}

	// Axis labels
	protected void drawHorizontalAxisLabel(float i, Rect bounds, Paint paint, Canvas canvas) {
		Rect rect;
		rect = new Rect();
		double min = getMinYScale();
		double max = getMaxYScale();
		double y = bounds.top + bounds.height() * i;
		// Fraction 0 is the top edge and gets the minimum. The label is right-aligned one spacing
		// left of the plot and vertically centered on its line.
		String label = dataSource.formatYLabel(min + (max - min) * i);
		paint.setColor(Color.BLACK);
		paint.getTextBounds(label, 0, label.length(), rect);
		canvas.drawText(label, bounds.left - spacing - rect.width(), (float) (y + rect.height() / 2.0), paint);
	}

	protected void drawVerticalAxisLabel(float i, Rect bounds, Paint paint, Canvas canvas) {
		Rect rect;
		rect = new Rect();
		double xMin = getMinXScale();
		double xMax = getMaxXScale();
		Range range;
		range = new Range();
		range.location = xMin;
		range.length = xMax - xMin;
		double x;
		double min;
		double max;
		// Recomputes the same centered range as drawGraph, so label values match plotted
		// positions.
		if (centerXScaleAroundZero()) {
			range = centerRangeAroundValue(range, 0.0d);
			min = range.location;
			max = range.location + range.length;
		} else {
			min = xMin;
			max = xMax;
		}
		x = bounds.left + bounds.width() * i;
		String label = dataSource.formatXLabel(min + (max - min) * i);
		paint.getTextBounds(label, 0, label.length(), rect);
		paint.setColor(Color.BLACK);
		canvas.drawText(label, (float) (x - rect.width() / 2.0), bounds.bottom + spacing + spacing + rect.height() / 2, paint);
	}

	protected static void drawRotatedText(Canvas canvas, Paint paint, String text, float x, float y, float angle) {
		Rect bounds;
		bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Rotates about the text's center, draws, then rotates back so later drawing is
		// unaffected.
		canvas.rotate(angle, bounds.exactCenterX() + x, bounds.exactCenterY() + y);
		canvas.drawText(text, x, y, paint);
		canvas.rotate(-angle, bounds.exactCenterX() + x, bounds.exactCenterY() + y);
	}

	// Legend
	protected void drawLegend(Canvas canvas, Paint paint, Rect graphBounds) {
		Rect rect;
		String string;
		{
			int[] lineColors = dataSource.getLineColors();
			// Sizes come from the plot: the left gap is width/10 by integer division, the row step
			// height/20 and the sample length width/10. For example, width 500, height 400 and two
			// series put the block 100 px in from the right edge, with rows at bottom-40 and
			// bottom-20.
			float left = (graphBounds.width() / 10);
			float top = (graphBounds.height() / 20);
			float right = (graphBounds.width() / 10.0f);
			left = graphBounds.right - right - left;
			float x;
			float x2;
			float y = graphBounds.bottom - dataSource.getSeriesCount() * top;
			for (int i = 0; i < dataSource.getSeriesCount(); i += 1) {
				paint.setColor(lineColors[i % lineColors.length]);
				// Draw the text
				{
					rect = new Rect();
					string = dataSource.getSeriesLabel(i);
					paint.getTextBounds(string, 0, string.length(), rect);
					// The name is right-aligned one spacing before the sample line.
					canvas.drawText(string, left - spacing - rect.width(), y + rect.height() / 2f, paint);
				}
				// Draw the point
				{
					x = left;
					x2 = left + (right / 3);
					// Draws three segments, each a third of the sample length, then a closing dot,
					// using the stroke width drawGraph already set on this paint.
					for (int j = 0; j < 3; j +=1) {
						plotPoint(x, y, x2, y, graphBounds, canvas, paint);
						x = x2;
						x2 += (right / 3);
					}
					plotPoint(x, y, Double.MIN_VALUE, Double.MIN_VALUE, graphBounds, canvas, paint);
				}
				y += top;
			}
		}
	}

}
