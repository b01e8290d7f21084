/*
 * Gives every screen of the app its shared setup and menu behaviour. onCreate loads a shared font,
 * applies the reader's theme and fills the header title, while onResume and onPause start the
 * shared reader and register or unregister every receiver recorded through registerReceiver.
 * Dialogs all go through presentDialog, which shows at most one at a time and only while the
 * screen is visible. checkConnection asks the connected reader for reel or probe information and
 * runs a callback on the UI thread once it answers, showing a disconnected dialog when there is no
 * connection or the link drops. Menu items open choosers, start other screens by app URI, or stop
 * the reader and go home.
 */
package com.alnerio.digitiltreader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.OnResponseListener;
import com.alnerio.digitiltreader.core.ProbeConnectionManager;
import com.alnerio.digitiltreader.core.Theme;
import com.alnerio.digitiltreader.model.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    /**
     * Loaded on the first onCreate and shared by every screen after that.
     */
    protected static Typeface font;

    public static Typeface getFont() {
        return font;
    }

    /**
     * True while checkConnection waits for the reader to reply; cleared on the reply or when there
     * is no connection.
     */
    protected boolean waitingOnReading;
    /**
     * When set, the next reply in checkConnection clears it and skips the callback instead of
     * running it.
     */
    protected boolean cancelledConnect;
    /**
     * True between onResume and onPause; dialogs and toasts are shown only while it is set.
     */
    protected boolean isVisible;

    /**
     * The dialog most recently shown by presentDialog, used to tell whether one is still on
     * screen.
     */
    protected Dialog dialog;
    protected Menu menu;
    protected BaseActivity me = this;
    /**
     * Receivers recorded by registerReceiver, keyed by filter; they stay here across a pause so
     * onResume can register them again.
     */
    protected Map<IntentFilter, BroadcastReceiver> receivers = new HashMap<>();
    /**
     * Kept so a picker result reaching onActivityResult can be passed to the chooser that asked
     * for it.
     */
    protected AlertChooser alertChooser;

    /**
     * Time in milliseconds of the last toast shown, used by showToast to drop repeats.
     */
    long lastToastTimestamp;

    /**
     * Layout resource set as the content view in onCreate.
     */
    protected abstract int getLayoutID();

    /**
     * @return null for not specified. can be overriden to specify.
     */
    protected String getHeaderTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(font == null) {
            font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        }

        // Runs before super.onCreate and setContentView, ahead of the layout being inflated.
        if(isThemed()) {
            DigitiltReader.getShared().applyTheme(this);
        }

        super.onCreate(savedInstanceState);

        setContentView(getLayoutID());

        // Volume keys on these screens adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Layouts without a title_view skip the header. The title is the intent's title extra,
        // else getHeaderTitle, else the activity's own title, the first non-null one winning.
        TextView titleView = (TextView)findViewById(R.id.title_view);
        if(titleView != null) {
            titleView.setTypeface(BaseActivity.getFont());

            String title = getIntent().getStringExtra("title");
            if(title == null) {
                title = getHeaderTitle();
            }
            if(title == null) {
                title = (String)getTitle();
            }

            if(title != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picker results are forwarded. alertChooser is set when the beeper menu
        // item opened the dialog; a screen rebuilt since then has none, and the result is dropped.
        if(requestCode == AlertChooser.ALERT_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK && alertChooser != null) {
            alertChooser.handleFileChooserResult(resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(isThemed()) {
            customizeForTheme();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisible = true;

        // Starts the shared reader on every resume.
        DigitiltReader.getShared().start();
        // Goes to super directly, so the map is only read while it is iterated; this registers
        // again each receiver that onPause unregistered.
        for(IntentFilter filter: receivers.keySet()) {
            super.registerReceiver(receivers.get(filter), filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;

        // Unregisters each recorded receiver but leaves it in the map for the next onResume; one
        // that is already unregistered throws IllegalArgumentException, which is only logged.
        for(BroadcastReceiver receiver: receivers.values()) {
            try {
                unregisterReceiver(receiver);
            } catch(IllegalArgumentException e) {
                Log.i("BaseActivity", "Failed to unregister: " + e.toString() );
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A subclass returning 0 gets no options menu.
     */
    protected int getMenuLayoutID() {
        return R.menu.settings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(getMenuLayoutID() == 0) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuLayoutID(), menu);

        this.menu = menu;
        customizeActionBar();
        return true;
    }

    /**
     * Returning false skips both applyTheme in onCreate and customizeForTheme in onStart.
     */
    protected boolean isThemed() {
        return true;
    }

    /**
     * Hook run on each onStart for themed screens; empty here.
     */
    protected void customizeForTheme() {
    }

    /**
     * Sets each action icon to match the theme: the Light theme gets the dark icons and any other
     * theme the light ones. Items the menu lacks are skipped, and nothing happens before
     * onCreateOptionsMenu has stored the menu.
     */
    protected void customizeActionBar() {
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.save_item);
            if(item != null) {
                item.setIcon(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.ic_action_done_dark : R.drawable.ic_action_done_light);
            }

            item = menu.findItem(R.id.close_item);
            if(item != null) {
                item.setIcon(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.navigation_cancel_dark: R.drawable.navigation_cancel_light);
            }

            item = menu.findItem(R.id.add_item);
            if(item != null) {
                item.setIcon(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.new_dark : R.drawable.new_light);
            }

            item = menu.findItem(R.id.start_item);
            if(item != null) {
                item.setIcon(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.play_dark : R.drawable.play_light);
            }

            item = menu.findItem(R.id.stop_item);
            if(item != null) {
                item.setIcon(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.pause_dark : R.drawable.pause_light);
            }

        }
    }

    /**
     * @param item The menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles one menu id; the chooser and check objects open their own dialogs
        // when constructed. Ids not listed still return true.
        if(item.getItemId() == R.id.change_user_item) {
            new UserChooser(this);
        }
        else if(item.getItemId() == R.id.survey_mode_item) {
            new SurveyModeChooser(this);
        }
        else if(item.getItemId() == R.id.beeper_item) {
            // Stored so the ringtone picker result can reach this chooser.
            alertChooser = new AlertChooser(this);
        }
        else if(item.getItemId() == R.id.probe_check_item) {
            // Without a connection a not-connected dialog is shown instead, and the method returns
            // false.
            if(!DigitiltReader.getShared().getConnectionManager().isConnected()) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.not_connected));
                alert.setMessage(getString(R.string.wait_to_connect));
                alert.setPositiveButton(getString(R.string.ok), null);
                presentDialog(alert.create());
                return false;
            }
            else {
                probeCheck();
            }
        }
        else if(item.getItemId() == R.id.system_information_item) {
            presentSystemInformation();
        }
        else if(item.getItemId() == R.id.send_files_setup_item) {
            startActivity(new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("send_files_setup")));
        }
        else if(item.getItemId() == R.id.diagnostics_item) {
            startActivity(new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("diagnostics")));
        }
        else if(item.getItemId() == R.id.battery_item) {
            new BatteryCheck(this);
        }
        else if(item.getItemId() == R.id.close_item) {
            finish();
        }
        else if(item.getItemId() == R.id.themes_item) {
            new ThemeChooser(this);
        }
        else if(item.getItemId() == R.id.exit_item) {
            // Stops the shared reader and brings up the home screen; this activity itself is not
            // finished.
            DigitiltReader.getShared().stop();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return true;
    }

    /**
     * @param receiver The BroadcastReceiver to handle the broadcast.
     * @param filter Selects the Intent broadcasts to be received.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(filter, receiver);
        return super.registerReceiver(receiver, filter);
    }

    /**
     * With no connection no request is sent and the runnable never runs.
     */
    protected void checkConnection(final Runnable runnable, final boolean checkProbe) {
        if(!DigitiltReader.getShared().getConnectionManager().isConnected()) {
            waitingOnReading = false;
            presentDisconnectedDialog();
            return;
        }
        else {
            waitingOnReading = true;
        }

        // One listener per call; it handles the reply, CRC failures and the timeout for the
        // request sent below.
        final OnResponseListener listener = new OnResponseListener() {
            // CRC failures counted for this request, up to three.
            int crcFailures;
            BroadcastReceiver disconnectReceiver;

            {
                // Registered through the override, so it is tracked like the others. Each call
                // adds another such receiver, which proceed drops once the reply has come.
                registerReceiver(disconnectReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                presentDisconnectedDialog();
                            }
                        });
                    }
                }, new IntentFilter(ProbeConnectionManager.ACTION_DISCONNECTED));
            }

            @Override
            public void onResponse(Response response) {
                proceed();
            }

            protected void proceed() {
                waitingOnReading = false;
                // Takes the receiver out of the map so onResume will not register it again, then
                // unregisters it.
                receivers.values().remove(disconnectReceiver);
                try {
                    unregisterReceiver(disconnectReceiver);
                } catch(IllegalArgumentException e) {
                    // Already unregistered by onPause.
                }

                // A cancel consumes the flag and drops the callback; otherwise the callback is
                // posted to the UI thread, whichever thread delivered the reply.
                if(cancelledConnect) {
                    cancelledConnect = false;
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();
                        }
                    });
                }
            }

            @Override
            public void onCRCFail(Response response) {
                ++crcFailures;
                // The first two failures resend the same request with this listener; the third
                // resets the count, shows a CRC mismatch toast and sends nothing more.
                if(crcFailures == 3) {
                    crcFailures = 0;
                    runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.crc_mismatch), Toast.LENGTH_LONG);
                            }
                        }
                    );
                }
                else {
                    if(checkProbe) {
                        DigitiltReader.getShared().getConnectionManager().getProbeInformation(this);
                    }
                    else {
                        DigitiltReader.getShared().getConnectionManager().getReelInformation(this);
                    }
                }
            }

            @Override
            public void onTimeout() {
                // Only a probe check treats a timeout as a disconnection; a reel check ignores it.
                if(checkProbe) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presentDisconnectedDialog();
                        }
                    });
                }
            }
        };

        // Asks for probe information when checkProbe is true, reel information otherwise.
        if(checkProbe) {
            DigitiltReader.getShared().getConnectionManager().getProbeInformation(listener);
        }
        else {
            DigitiltReader.getShared().getConnectionManager().getReelInformation(listener);
        }
    }

    protected void checkConnection(final Runnable runnable) {
        checkConnection(runnable, false);
    }

    /**
     * Opens the probe check screen once the reader has answered a reel information request.
     */
    protected void probeCheck() {
        checkConnection(
       new Runnable() {
           @Override
           public void run() {
               startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                DigitiltReader.getShared().getAppUri("probe_check")
               )
                );
           }
       }
      );
    }

    public Dialog getDialog() {
        return dialog;
    }

    protected void presentDisconnectedDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.not_connected));
        alert.setMessage(getString(R.string.wait_to_connect));
        alert.setPositiveButton(getString(R.string.ok), null);
        presentDialog(alert.create());
    }

    /**
     * Shows dlg only if no dialog is on screen and the activity is visible; otherwise dlg is
     * dropped, not queued. Shown dialogs cannot be cancelled with the back key or an outside
     * touch, only through their buttons.
     */
    public void presentDialog(Dialog dlg) {
        if(dialog == null || !dialog.isShowing()) {
            if(isVisible) {
                dialog = dlg;
                dialog.setCancelable(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                dialog.show();
            }
        }
    }

    protected boolean isDialogVisible() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * @param receiver The BroadcastReceiver to handle the broadcast.
     * @param filter Selects the Intent broadcasts to be received.
     * @param broadcastPermission String naming a permissions that a
     *      broadcaster must hold in order to send an Intent to you. If null,
     *      no permission is required.
     * @param scheduler Handler identifying the thread that will receive
     *      the Intent. If null, the main thread of the process will be used.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    protected void presentSystemInformation() {
        startActivity(new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("system_information")));
    }

    protected void showToast(String message, int duration) {
        // The gap needed is duration times 1000 ms, where duration is the toast length constant.
        // With Toast.LENGTH_LONG, value 1, a second toast within 1000 ms is dropped; with
        // Toast.LENGTH_SHORT, value 0, none are dropped.
        if(new Date().getTime() - lastToastTimestamp < duration * 1000) {
            return;
        }

        // An invisible screen shows nothing and leaves the timestamp unchanged.
        if(isVisible) {
            lastToastTimestamp = new Date().getTime();
            Toast t = Toast.makeText(this, message, duration);
            t.show();
        }
    }
}
