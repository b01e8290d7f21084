package com.alnerio.digitiltreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Drives the app the way a user and the system would: starts it from the launcher entry, opens
 * the activities it starts, hands their results back and waits for background work.
 */
public class AppRun {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what an install of a pre-23 target grants, then starts the launcher entry. */
    public static Activity launch() {
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Builds and resumes the activity that the manifest resolves the intent to. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertTrue("no activity for " + intent, info != null);
        try {
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static final Map<Activity, Intent> requests = new WeakHashMap<>();

    /** Opens the activity that was started last, after those started before it. */
    public static <T extends Activity> T next(Activity parent) {
        idle();
        Intent intent = null;
        for (Intent i; (i = shadowOf(parent).getNextStartedActivity()) != null; ) intent = i;
        assertTrue("nothing started", intent != null);
        T child = start(new Intent(intent));
        requests.put(child, intent);
        return child;
    }

    /** Hands child's result to parent, as the system does when child finishes. */
    public static void returnResult(Activity parent, Activity child) {
        idle();
        assertTrue("child still open", child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(requests.get(child), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Rebuilds an activity this class opened, as turning the device does, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) return (T) controller.recreate().get();
        }
        throw new AssertionError("not opened here");
    }

    /** Closes every activity a test opened, last first, as leaving the app would. */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already paused or destroyed.
            }
        }
        opened.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file in the app's installation folder. */
    public static File data(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "InclinometerReader/Inclinometer Data/" + name);
    }

    /** Puts an installation file in place, as a copy from elsewhere would. */
    public static void write(String name, String text) throws Exception {
        DigitiltReader.getShared();
        try (FileWriter writer = new FileWriter(data(name))) {
            writer.write(text);
        }
    }

    /** The button of a list row, as the list's adapter binds it. */
    public static View row(Activity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.list_view);
        return listView.getAdapter().getView(position, null, listView).findViewById(R.id.title_view);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The title of the alert dialog shown last. */
    public static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the stand-in report a, b until the app has asked for and received it. */
    public static void report(StandInProbe probe, int a, int b) {
        probe.setReading(a, b);
        int seen = probe.commands;
        waitFor("readings", 5, () -> probe.commands >= seen + 2);
        idle();
    }
}
