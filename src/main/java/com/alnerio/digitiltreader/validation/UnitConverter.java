/*
 * Maps a number to another scale before NumberRangeRule checks its bounds.
 */
package com.alnerio.digitiltreader.validation;

public interface UnitConverter {
    float convert(float value);
}
