/*
 * Plots per-depth checksums of the current reading, with each point built from the A and A180
 * values at one index. calculate scales their sum by the reading's constant and converts the
 * result from native units into the inclinometer's display unit. The first-side getters supply the
 * current reading, and the second-side ones return null. configureXScale then gives both graphs
 * the same symmetric range.
 */
package com.alnerio.digitiltreader.activity;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.model.Reading;

public class ChecksumActivity extends PlotReadingsActivity {
    @Override
    protected float calculate(
            int[] firstAData,
            int[] firstA180Data,
            int firstConstant,
            int[] secondAData,
            int[] secondA180Data,
            int secondConstant,
            int index,
            int externalIndex
    ) {
        // the marker value Reading.EMPTY_VALUE counts as zero in the checksum
        int firstAValue = firstAData[index] == Reading.EMPTY_VALUE ? 0 : firstAData[index];
        int firstA180Value = firstA180Data[index] == Reading.EMPTY_VALUE ? 0 : firstA180Data[index];

        int checksum = firstAValue + firstA180Value;
        // Computed in float, so the fraction is kept. For example, checksum 7 with constant 30000
        // gives 700000 / 30000 = 23.33.
        float value = 100000f * checksum / firstConstant;
        value = DigitiltReader.convertUnit(value, inclinometer.depthInterval, DigitiltReader.Unit.DigiNative, getUnit());
        return value;
    }

    @Override
    protected int[] getFirstAData(int index) {
        return reading.aData;
    }

    @Override
    protected int[] getSecondAData(int index) {
        return null;
    }

    @Override
    protected int[] getFirstBData(int index) {
        return reading.bData;
    }

    @Override
    protected int[] getSecondBData(int index) {
        return null;
    }

    @Override
    protected int[] getFirstA180Data(int index) {
        return reading.aData180;
    }

    @Override
    protected int[] getSecondA180Data(int index) {
        return null;
    }

    @Override
    protected int[] getFirstB180Data(int index) {
        return reading.bData180;
    }

    @Override
    protected int[] getSecondB180Data(int index) {
        return null;
    }

    @Override
    protected int getFirstConstant(int index) {
        return reading.actualConstant;
    }

    @Override
    protected int getSecondConstant(int index) {
        return 100000;
    }

    @Override
    public String getSeriesLabel(int index) {
        return getString(R.string.current);
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.checksums);
    }

    /**
     * The unit calculate converts into, taken from the inclinometer's display setting.
     */
    @Override
    public DigitiltReader.Unit getUnit() {
        return inclinometer.displayUnit;
    }

    @Override
    protected void configureXScale() {
        // Each unit has a minimum half-width, and maxX replaces it when larger; both graphs then
        // run from minus to plus that value. For example, Inch with maxX 0.05 gives -0.12 to 0.12,
        // while maxX 0.3 gives -0.3 to 0.3.
        DigitiltReader.Unit unit = getUnit();
        double minXScale;
        if(unit == DigitiltReader.Unit.DigiEnglish || unit == DigitiltReader.Unit.DigiMetric || unit == DigitiltReader.Unit.DigiNative) {
            minXScale = 100;
        }
        else if(unit == DigitiltReader.Unit.Inch || unit == DigitiltReader.Unit.Foot) {
            minXScale = .12;
        }
        else if(unit == DigitiltReader.Unit.Millimeter || unit == DigitiltReader.Unit.Meter) {
            minXScale = 2.4;
        }
        else {
            minXScale = 100;
        }
        if(maxX > minXScale) {
            minXScale = maxX;
        }

        aGraphView.setMinXScale(-minXScale);
        aGraphView.setMaxXScale(minXScale);
        bGraphView.setMinXScale(-minXScale);
        bGraphView.setMaxXScale(minXScale);
    }
}
