/*
 * Callback that receives a view when told about its layout.
 */
package com.alnerio.digitiltreader.view;

import android.view.View;

public interface OnLayoutListener {
    void onLayout(View view);
}
