/*
 * Receives a field and its failed rules, or null when none failed.
 */
package com.alnerio.digitiltreader.validation;

import android.view.View;

import java.util.List;

public interface OnFieldValidatedListener {
    void onFieldValidated(View view, List<Rule> rules);
}
