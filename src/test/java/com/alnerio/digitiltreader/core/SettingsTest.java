/*
 * Drives the settings reached from the home screen's menu through Robolectric shadows. Each test
 * launches the home screen, clicks a menu item or button and works the dialog or screen that
 * opens. It then checks what the shared DigitiltReader holds, which intents were started, what
 * dialogs and toasts said, or which sounds the SoundPool played. Tests that need the probe bond a
 * StandInProbe and wait for the link; they silence it or spoil its answers to reach the error
 * paths. The nested PickedFiles provider answers the media query that turns a picked ringtone into
 * a file path.
 */
package com.alnerio.digitiltreader.core;

import static com.alnerio.digitiltreader.AppRun.type;
import static com.alnerio.digitiltreader.AppRun.app;
import static com.alnerio.digitiltreader.AppRun.next;
import static com.alnerio.digitiltreader.AppRun.waitFor;
import static com.alnerio.digitiltreader.AppRun.data;
import static com.alnerio.digitiltreader.AppRun.press;
import static com.alnerio.digitiltreader.AppRun.dialog;
import static com.alnerio.digitiltreader.AppRun.text;
import static com.alnerio.digitiltreader.AppRun.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends ReaderTest {

    @Test
    public void usersAreEditedAndTheChosenOneLogsIn() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.change_user_item);
        ViewGroup rows = (ViewGroup) dialog().findViewById(R.id.list_view);
        // The user dialog lists six rows.
        assertEquals(6, rows.getChildCount());
        CompoundButton second = (CompoundButton) rows.getChildAt(1).findViewById(R.id.radio_button);
        // A long press on a row's radio button makes its name editable and leaves the row checked.
        // The positive button saves the name into slot 1 and logs that user in.
        second.performLongClick();
        AppRun.idle();
        EditText name = (EditText) rows.getChildAt(1).findViewById(R.id.text_field);
        assertTrue(name.isEnabled());
        name.requestFocus();
        name.setText("Bob");
        assertTrue(second.isChecked());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob", DigitiltReader.getShared().getUserName());
        assertEquals("Bob", DigitiltReader.getShared().getUserNames()[1]);
        // A new Survey takes its userName from the logged-in user.
        assertEquals("new surveys carry the user", "Bob", new Survey(app()).getReading().userName);
    }

    @Test
    public void transferEmailsTheOutboxOrSaysWhatIsMissing() throws Exception {
        Activity home = AppRun.launch();
        File outbox = new File(data("").getParentFile(), "Outbox");
        new File(outbox, "S1-I1.dux").createNewFile();
        new File(outbox, "S1-I2.dux").createNewFile();
        home.findViewById(R.id.send_button).performClick();
        Activity transfer = next(home);

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the no-network case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        transfer.findViewById(R.id.email_button).performClick();
        // Each missing precondition is reported as a dialog title: the network is checked first,
        // then the addresses.
        assertEquals(transfer.getString(R.string.network_unavailable), title());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        transfer.findViewById(R.id.email_button).performClick();
        assertEquals(transfer.getString(R.string.no_email_addresses), title());

        DigitiltReader.getShared().setTransferEmailAddresses(new String[] {"a@example.com"});
        transfer.findViewById(R.id.email_button).performClick();
        Intent chooser = shadowOf(transfer).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both Outbox files are attached.
        assertEquals(2, files.size());

        // The empty button deletes every file in the Outbox.
        transfer.findViewById(R.id.empty_button).performClick();
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void sendFilesSetupSavesTheAddressesGiven() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.send_files_setup_item);
        Activity setup = next(home);
        // The second field is left blank. Saving drops the gap, so the stored list is a then c,
        // and the reopened setup screen shows c in the second field.
        type(setup, R.id.first_email_field, "a@example.com");
        type(setup, R.id.third_email_field, "c@example.com");
        shadowOf(setup).clickMenuItem(R.id.save_item);
        assertTrue(setup.isFinishing());
        assertArrayEquals(new String[] {"a@example.com", "c@example.com"},
                DigitiltReader.getShared().getTransferEmailAddresses());

        shadowOf(home).clickMenuItem(R.id.send_files_setup_item);
        setup = next(home);
        assertEquals("c@example.com", text(setup, R.id.second_email_field));
    }

    @Test
    public void surveyModeChooserSetsHandsFree() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.survey_mode_item);
        ((CompoundButton) dialog().findViewById(R.id.hands_free_button)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DigitiltReader.getShared().isHandsFree());
    }

    @Test
    public void soundSettingsAndACustomAlertFromThePicker() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.beeper_item);
        dialog().findViewById(R.id.default_button).performClick();
        // The default button plays the chime resource.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.chime));

        // Registers PickedFiles so that a picked URI under its authority resolves to PATH.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // A long press on a sound slot starts the ringtone picker for a result.
        dialog().findViewById(R.id.second_button).performLongClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                Uri.parse("content://" + PickedFiles.AUTHORITY + "/7"));
        // A result whose URI resolves stores PATH as the Custom2 alert.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(PickedFiles.PATH, DigitiltReader.getShared().getCustomAlert(DigitiltReader.AlertType.Custom2));

        dialog().findViewById(R.id.third_button).performLongClick();
        picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // A URI with no provider behind it gives nothing to read, so Custom3 stays unset.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://no.such.media/1")));
        assertNull("nothing to read: slot unchanged", DigitiltReader.getShared().getCustomAlert(DigitiltReader.AlertType.Custom3));
        dialog().findViewById(R.id.first_button).performLongClick();
        picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The result for the first slot reaches a recreated screen rather than the one that
        // started the picker, so Custom1 stays unset.
        Activity turned = AppRun.recreate(home);
        shadowOf(turned).receiveResult(picker, Activity.RESULT_OK, picked);
        assertNull("the rebuilt screen drops the pick", DigitiltReader.getShared().getCustomAlert(DigitiltReader.AlertType.Custom1));
        home = turned;
        shadowOf(home).clickMenuItem(R.id.beeper_item);

        // Choosing the second slot and confirming plays PATH and makes Custom2 the alert type.
        // With the check box cleared, confirming also turns sound off.
        dialog().findViewById(R.id.second_button).performClick();
        ((CompoundButton) dialog().findViewById(R.id.check_box)).setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(soundPool()).wasPathPlayed(PickedFiles.PATH));
        assertEquals(DigitiltReader.AlertType.Custom2, DigitiltReader.getShared().getAlertType());
        assertFalse(DigitiltReader.getShared().isSoundEnabled());
    }

    static SoundPool soundPool() {
        return DigitiltReader.getShared().soundPool;
    }

    /** The media store's answer for a picked sound: its file path. */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "media.test";
        static final String PATH = "/sdcard/Ringtones/bell.ogg";

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row holding PATH. The projection must therefore have
         * exactly one column, since MatrixCursor rejects a row whose length differs from its
         * column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {PATH});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void probeCheckShowsLiveValuesAndRetriesFailures() throws Exception {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.probe_check_item);
        // With no probe linked, the menu item only shows a not-connected dialog.
        assertEquals(home.getString(R.string.not_connected), title());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        StandInProbe probe = StandInProbe.bond();
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        probe.setReading(2000, -1000);
        shadowOf(home).clickMenuItem(R.id.probe_check_item);
        Activity check = next(home);
        // Native 2000 and -1000 show as +10.00 and -5.00 in mm. After the unit label switches to
        // inch, A shows +0.480.
        waitFor("live values", 5, () -> "+10.00".equals(text(check, R.id.a_field)));
        assertEquals("-5.00", text(check, R.id.b_field));
        check.findViewById(R.id.unit_label).performClick();
        assertEquals(check.getString(R.string.inch), text(check, R.id.unit_label));
        waitFor("inches", 5, () -> "+0.480".equals(text(check, R.id.a_field)));

        // A spoiled CRC brings a crc mismatch toast. The check keeps polling, so the new value
        // 4000 then shows as +0.960 inch.
        probe.spoilCrc(3);
        waitFor("CRC toast", 10, () -> check.getString(R.string.crc_mismatch).equals(ShadowToast.getTextOfLatestToast()));
        probe.setReading(4000, 0);
        waitFor("retried", 5, () -> "+0.960".equals(text(check, R.id.a_field)));
        // A silent probe brings the timeout toast.
        probe.silent = true;
        waitFor("timeout toast", 10, () -> check.getString(R.string.timeout).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void systemInformationShowsReelAndProbe() throws Exception {
        StandInProbe probe = StandInProbe.bond();
        Activity home = AppRun.launch();
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        shadowOf(home).clickMenuItem(R.id.system_information_item);
        Activity info = next(home);
        // Probe details arrive after the screen opens, so the test waits for the calibration date
        // before checking the other fields.
        waitFor("probe details", 5, () -> probe.calibrationDate.equals(text(info, R.id.calibration_date_field)));
        assertEquals("2016-02-18", text(info, R.id.version_field));
        assertEquals(StandInProbe.NAME, text(info, R.id.name_field));
        assertEquals(probe.reelFirmware, text(info, R.id.reel_firmware_field));
        assertEquals(probe.probeModel, text(info, R.id.probe_model_field));
        assertEquals(probe.probeSerial, text(info, R.id.probe_serial_field));
        assertEquals(probe.probeFirmware, text(info, R.id.probe_firmware_field));
        assertEquals("0.5 m", text(info, R.id.probe_length_field));

        probe.silent = true;
        shadowOf(home).clickMenuItem(R.id.system_information_item);
        Activity again = next(home);
        // The watcher records each text the reel firmware field takes, so the disconnected mark
        // counts even if the field changes again afterwards.
        List<String> shown = new ArrayList<>();
        ((TextView) again.findViewById(R.id.reel_firmware_field)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        waitFor("reel marked disconnected", 10, () -> shown.contains(again.getString(R.string.disconnected)));
    }

    @Test
    public void diagnosticsSavesValidFieldsAndRestoresDefaults() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.diagnostics_item);
        Activity diagnostics = next(home);
        // The fields start at the defaults: a tap delay of 2 and a stability count of 3.
        assertEquals("2", text(diagnostics, R.id.tap_delay_field));
        assertEquals("3", text(diagnostics, R.id.stability_count_field));
        type(diagnostics, R.id.tap_delay_field, "5");
        type(diagnostics, R.id.stability_count_field, "4");
        EditText motion = (EditText) diagnostics.findViewById(R.id.motion_threshold_field);
        // 1000 is rejected for the motion threshold, so saving marks that field invalid and keeps
        // the screen open. The valid fields are still saved: tap delay 5 becomes 5000, the
        // threshold stays at 100, and new surveys' stabilizers use a count of 4.
        motion.setText("1000");
        shadowOf(diagnostics).clickMenuItem(R.id.save_item);
        assertFalse(diagnostics.isFinishing());
        assertEquals(R.drawable.invalid_field, shadowOf(motion.getBackground()).getCreatedFromResId());
        assertEquals(5000, DigitiltReader.getShared().getTapDelay());
        assertEquals(100, DigitiltReader.getShared().getMotionThreshold(), 0);
        assertEquals("surveys use the new count", 4, new Survey(app()).stabilizerA.getSampleSize());

        // Restore puts the defaults back into the fields. With every field valid, saving finishes
        // the screen and the tap delay returns to 2000.
        diagnostics.findViewById(R.id.restore_button).performClick();
        assertEquals("2", text(diagnostics, R.id.tap_delay_field));
        shadowOf(diagnostics).clickMenuItem(R.id.save_item);
        assertTrue(diagnostics.isFinishing());
        assertEquals(2000, DigitiltReader.getShared().getTapDelay());
    }

    @Test
    public void batteryShowsTheReaderLevel() {
        Activity home = AppRun.launch();
        // The level goes out as a sticky ACTION_BATTERY_CHANGED broadcast before the menu item is
        // clicked, so the dialog can read it on opening.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
        shadowOf(home).clickMenuItem(R.id.battery_item);
        AppRun.idle();
        assertEquals(home.getString(R.string.reader) + " 77%",
                ((TextView) dialog().findViewById(R.id.battery_label)).getText().toString());
    }

    @Test
    public void darkThemeIsUsedByTheNextScreen() {
        Activity home = AppRun.launch();
        shadowOf(home).clickMenuItem(R.id.themes_item);
        ((CompoundButton) dialog().findViewById(R.id.dark_button)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        home.findViewById(R.id.send_button).performClick();
        // The chosen theme applies to screens started after the choice.
        assertEquals(R.style.dark, next(home).getThemeResId());
    }

    @Test
    public void exitStopsTheLinkAndShowsTheHomeScreen() throws Exception {
        StandInProbe.bond();
        Activity home = AppRun.launch();
        ProbeConnectionManager manager = DigitiltReader.getShared().getConnectionManager();
        waitFor("link", 10, manager::isConnected);
        // Exit closes the link and starts the launcher's home screen.
        shadowOf(home).clickMenuItem(R.id.exit_item);
        assertFalse(manager.isConnected());
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));

        // Restarting begins a new search thread that has no link; exit must stop that thread too.
        DigitiltReader.getShared().start();
        Thread search = manager.connectionThread;
        assertTrue("searching while the old socket stays closed", search.isAlive());
        shadowOf(home).clickMenuItem(R.id.exit_item);
        search.join(5000);
        assertFalse("exit stops a search that has no link", search.isAlive());
    }
}
