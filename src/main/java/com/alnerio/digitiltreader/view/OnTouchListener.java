/*
 * Callback that receives a touch position as a Point.
 */
package com.alnerio.digitiltreader.view;

import android.graphics.Point;

public interface OnTouchListener {
    void onTouch(Point location);
}
