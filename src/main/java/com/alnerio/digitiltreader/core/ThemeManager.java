/*
 * Holds the chosen theme, announces changes by an app-wide broadcast, and applies the matching
 * style to a context.
 */
package com.alnerio.digitiltreader.core;

import android.content.Context;
import android.content.Intent;

import com.alnerio.digitiltreader.R;

public class ThemeManager {

    public static final String ACTION_THEME_CHANGED = "ACTION_THEME_CHANGED";
    Theme theme;

    /**
     * The broadcast carries no extras, so receivers read the new value through getTheme.
     */
    public void setTheme(Theme value) {
        this.theme = value;

        Intent intent = new Intent(ACTION_THEME_CHANGED);
        DigitiltReaderApp.getShared().sendBroadcast(intent);
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * A null theme leaves the context unchanged. Android applies the style to views inflated
     * later, so call this before setting content.
     */
    public void applyTheme(Context context) {
        if (theme == Theme.Light) {
            context.setTheme(R.style.light);
        } else if (theme == Theme.Dark) {
            context.setTheme(R.style.dark);
        }
    }
}
