/*
 * Supplies a GraphView's series data when the source is set, plus units, label text, series names
 * and line colors, which are indexed modulo the array length.
 */
package com.alnerio.digitiltreader.graphing;

public interface GraphViewDataSource {

	public abstract int getSeriesCount();
	public abstract void populateDataSet(GraphView graphView, DataSet<Number, Number> dataSet, int index);

	public abstract String formatXLabel(Number value);
	public abstract String formatYLabel(Number value);
	public abstract int[] getLineColors();
	public abstract String getXUnit();
	public abstract String getYUnit();
	public abstract String getSeriesLabel(int index);

}
