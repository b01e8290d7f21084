/*
 * Plots three series measured against the first reading: the current reading, the last reading,
 * and a series labelled initial and dated with the first reading's date. Every first-side getter
 * returns the first reading's data whatever the index, while the second side is the current
 * reading for index 0 and the last reading for any other index.
 */
package com.alnerio.digitiltreader.activity;

import com.alnerio.digitiltreader.R;

public class ChangeFromInitialActivity extends PlotReadingDifferenceActivity {
    @Override
    protected String getHeaderTitle() {
        return getString(R.string.change_from_initial);
    }

    @Override
    protected String getSeriesDate(int index) {
        // Only series 2 gets the first reading's date; the others use the inherited date.
        return index == 2 ? dateFormatter.format(firstReading.date) : super.getSeriesDate(index);
    }

    @Override
    protected int[] getFirstAData(int index) {
        return firstReading.aData;
    }

    @Override
    protected int[] getFirstBData(int index) {
        return firstReading.bData;
    }

    @Override
    protected int[] getFirstA180Data(int index) {
        return firstReading.aData180;
    }

    @Override
    protected int[] getFirstB180Data(int index) {
        return firstReading.bData180;
    }

    @Override
    protected int getFirstConstant(int index) {
        return firstReading.actualConstant;
    }

    @Override
    protected int[] getSecondAData(int index) {
        return index == 0 ? reading.aData : lastReading.aData;
    }

    @Override
    protected int[] getSecondA180Data(int index) {
        return index == 0 ? reading.aData180 : lastReading.aData180;
    }

    @Override
    protected int[] getSecondBData(int index) {
        return index == 0 ? reading.bData : lastReading.bData;
    }

    @Override
    protected int[] getSecondB180Data(int index) {
        return index == 0 ? reading.bData180 : lastReading.bData180;
    }

    @Override
    protected int getSecondConstant(int index) {
        return index == 0 ? reading.actualConstant : lastReading.actualConstant;
    }

    @Override
    public int getSeriesCount() {
        return 3;
    }

    @Override
    public String getSeriesLabel(int index) {
        // Labels run 0 current, 1 last with a colon, and 2 or more initial.
        return index == 0 ? getString(R.string.current) : index == 1 ? getString(R.string.last) + ":" : getString(R.string.initial);
    }
}
