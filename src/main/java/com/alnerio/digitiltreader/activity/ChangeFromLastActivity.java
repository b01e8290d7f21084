/*
 * Plots each series against the last reading: every first-side getter returns the last reading's
 * data for any index, and the rest of the comparison comes from the parent class.
 */
package com.alnerio.digitiltreader.activity;

import com.alnerio.digitiltreader.R;

public class ChangeFromLastActivity extends PlotReadingDifferenceActivity {
    @Override
    protected String getHeaderTitle() {
        return getString(R.string.change_from_last);
    }

    @Override
    protected int[] getFirstAData(int index) {
        return lastReading.aData;
    }

    @Override
    protected int[] getFirstBData(int index) {
        return lastReading.bData;
    }

    @Override
    protected int[] getFirstA180Data(int index) {
        return lastReading.aData180;
    }

    @Override
    protected int[] getFirstB180Data(int index) {
        return lastReading.bData180;
    }

    @Override
    protected int getFirstConstant(int index) {
        return lastReading.actualConstant;
    }

    @Override
    public String getSeriesLabel(int index) {
        // Index 0 is labelled current, and every other index last with a colon.
        return index == 0 ? getString(R.string.current) : getString(R.string.last) + ":";
    }
}
