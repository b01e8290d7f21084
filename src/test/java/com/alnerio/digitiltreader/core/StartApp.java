package com.alnerio.digitiltreader.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.junit.Test;

/**
 * Not a test: the README's start command. Bonds the stand-in probe, starts the app from its
 * launcher entry, waits for the link and prints what the home screen shows.
 */
public class StartApp extends ReaderTest {

    @Test
    public void start() throws Exception {
        StandInProbe.bond();
        Activity home = AppRun.launch();
        System.out.println("Started " + home.getClass().getSimpleName() + ", titled " + home.getTitle());
        print(home.getWindow().getDecorView(), "");
        AppRun.waitFor("probe link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        System.out.println("Probe linked: " + DigitiltReader.getShared().getPreferredDeviceName());
    }

    static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
