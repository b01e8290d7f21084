package com.alnerio.digitiltreader.core;

import android.app.Activity;
import android.app.Application;

/**
 * The Android application instance.
 */
public class DigitiltReaderApp extends Application {
    
    protected static DigitiltReaderApp shared;
    
    Activity homeActivity;
    
    public DigitiltReaderApp() {
        // Android creates the Application before any activity or service, so getShared returns
        // this instance from then on. DigitiltReader's static setup relies on this.
        shared = this;
    }
    
    /**
     * Gets the global Application instance.
     * @return the global Application instance.
     */
    public static DigitiltReaderApp getShared() {
        return shared;
    }
    
    /**
     * Gets the home activity.
     * @return the activity, often null.
     */
    public Activity getHomeActivity() {
        return homeActivity;
    }
    
    /**
     * Sets the home activity and passes it on to the shared DigitiltReader.
     * @param activity the activity, often null.
     */
    public void setHomeActivity(Activity activity) {
        homeActivity = activity;
        // This may be the first use of DigitiltReader. In that case it loads the class and builds
        // the shared instance, with its folders and sounds.
        DigitiltReader.getShared().setActivity(activity);
    }
}
