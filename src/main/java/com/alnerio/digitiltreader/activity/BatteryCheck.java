/*
 * Shows a battery dialog and fills in the device's battery level as battery broadcasts arrive. The
 * constructor presents the dialog and then registers itself through the activity, so it is tracked
 * with the activity's other receivers and registered again on each resume.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alnerio.digitiltreader.R;

public class BatteryCheck extends BroadcastReceiver {
    BaseActivity activity;

    TextView batteryLabel;

    public BatteryCheck(BaseActivity activity) {
        this.activity = activity;

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(activity.getString(R.string.battery));
        alert.setNegativeButton(activity.getString(R.string.ok), null);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.battery_check, null);

        batteryLabel = (TextView)view.findViewById(R.id.battery_label);

        alert.setView(view);

        activity.presentDialog(alert.create());
        // The battery broadcast is sticky, so registering delivers the current level straight
        // away.
        activity.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * @param context The Context in which the receiver is running.
     * @param intent   The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // A missing level extra shows as 0%.
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            batteryLabel.setText(activity.getString(R.string.reader) + " " + batteryStatus + "%");
        }
    }
}
