/*
 * The two UI themes that ThemeManager can apply.
 */
package com.alnerio.digitiltreader.core;

public enum Theme {
    Light,
    Dark
}
