/*
 * Shows a sound settings dialog and writes the choices into the shared DigitiltReader. The dialog
 * holds an enable checkbox and four radio buttons, the built-in chime and three custom slots, with
 * one preselected from the reader's current alert type. Tapping a button plays its sound.
 * Long-pressing a custom slot records that slot and starts the system ringtone picker through the
 * owning activity, whose onActivityResult hands the result back to handleFileChooserResult to
 * store the picked file path. OK saves the enable flag and the checked type, and the activity must
 * keep this instance referenced until the picker returns.
 */
package com.alnerio.digitiltreader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;

/**
 * Acts as the listener for the dialog buttons, the radio button taps and the long presses, and
 * tells them apart by the view or button that arrives.
 */
public class AlertChooser implements DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Request code for the ringtone picker; BaseActivity.onActivityResult forwards a result only
     * when it carries this code.
     */
    public final static int ALERT_CHOOSER_REQUEST   = 2456234;

    BaseActivity activity;
    Dialog dialog;

    RadioButton defaultButton;
    RadioButton firstButton;
    RadioButton secondButton;
    RadioButton thirdButton;

    CheckBox checkBox;

    /**
     * Custom slot picked by the last long press; stays null until one happens, and
     * handleFileChooserResult ignores results while it is null.
     */
    DigitiltReader.AlertType choosingForAlertType;

    /**
     * @param activity activity to use for present dialog
     */
    public AlertChooser(BaseActivity activity) {
        // The dialog is built and handed to the activity as soon as the object exists, so
        // constructing it is what opens the chooser.
        this.activity = activity;
        presentDialog();
    }

    protected void presentDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(activity.getString(R.string.sound));
        alert.setPositiveButton(activity.getString(R.string.ok), this);
        alert.setNegativeButton(activity.getString(R.string.cancel), this);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.beeper, null);

        checkBox = (CheckBox)view.findViewById(R.id.check_box);
        checkBox.setChecked(DigitiltReader.getShared().isSoundEnabled());

        // The chime button gets no long-click listener, so only the three custom slots can open
        // the picker.
        defaultButton = (RadioButton)view.findViewById(R.id.default_button);
        defaultButton.setOnClickListener(this);

        firstButton = (RadioButton)view.findViewById(R.id.first_button);
        firstButton.setOnClickListener(this);
        firstButton.setOnLongClickListener(this);

        secondButton = (RadioButton)view.findViewById(R.id.second_button);
        secondButton.setOnClickListener(this);
        secondButton.setOnLongClickListener(this);

        thirdButton = (RadioButton)view.findViewById(R.id.third_button);
        thirdButton.setOnClickListener(this);
        thirdButton.setOnLongClickListener(this);

        // A stored type other than these four leaves every button unchecked.
        DigitiltReader.AlertType alertType = DigitiltReader.getShared().getAlertType();
        if(alertType == DigitiltReader.AlertType.Chime) {
            defaultButton.setChecked(true);
        }
        else if(alertType == DigitiltReader.AlertType.Custom1) {
            firstButton.setChecked(true);
        }
        else if(alertType == DigitiltReader.AlertType.Custom2) {
            secondButton.setChecked(true);
        }
        else if(alertType == DigitiltReader.AlertType.Custom3) {
            thirdButton.setChecked(true);
        }

        alert.setView(view);

        dialog = alert.create();
        // The activity shows it only when no other dialog is up and the screen is visible;
        // otherwise it is never shown.
        activity.presentDialog(dialog);
    }

    /**
     * @param dialog  the dialog that received the click
     * @param which If the button was clicked, the value of {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE}.
     *      Otherwise, the position of the item that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK is handled; Cancel falls through the switch and saves nothing, but a path chosen
        // in the picker has already been stored by then and stays.
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // The enable flag is saved first, so it is kept even when no button is checked and
                // the method returns below without touching the type.
                DigitiltReader.getShared().setSoundEnabled(checkBox.isChecked());

                DigitiltReader.AlertType alertType = null;
                if(defaultButton.isChecked()) {
                    alertType = DigitiltReader.AlertType.Chime;
                }
                else if(firstButton.isChecked()) {
                    alertType = DigitiltReader.AlertType.Custom1;
                }
                else if(secondButton.isChecked()) {
                    alertType = DigitiltReader.AlertType.Custom2;
                }
                else if(thirdButton.isChecked()) {
                    alertType = DigitiltReader.AlertType.Custom3;
                }
                else {
                    return;
                }
                DigitiltReader.getShared().setAlertType(alertType);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each of the four tests runs on its own: the tapped button plays its sound and the other
        // three are unchecked, so only it stays checked. For example, tapping secondButton plays
        // Custom2 and clears defaultButton, firstButton and thirdButton.
        if(view == defaultButton) {
            DigitiltReader.getShared().playAlert(DigitiltReader.AlertType.Chime);
        }
        else {
            defaultButton.setChecked(false);
        }
        if(view == firstButton) {
            DigitiltReader.getShared().playAlert(DigitiltReader.AlertType.Custom1);
        }
        else {
            firstButton.setChecked(false);
        }
        if(view == secondButton) {
            DigitiltReader.getShared().playAlert(DigitiltReader.AlertType.Custom2);
        }
        else {
            secondButton.setChecked(false);
        }
        if(view == thirdButton) {
            DigitiltReader.getShared().playAlert(DigitiltReader.AlertType.Custom3);
        }
        else {
            thirdButton.setChecked(false);
        }
    }

    /**
     * @param view  the view that was clicked and held.
     */
    @Override
    public boolean onLongClick(View view) {
        if(view == firstButton) {
            choosingForAlertType = DigitiltReader.AlertType.Custom1;
        }
        else if(view == secondButton) {
            choosingForAlertType = DigitiltReader.AlertType.Custom2;
        }
        else if(view == thirdButton) {
            choosingForAlertType = DigitiltReader.AlertType.Custom3;
        }
        else {
            return false;
        }

        // Opens the ringtone picker listing every ringtone type with no current sound marked; the
        // result comes back to the activity under ALERT_CHOOSER_REQUEST.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

        activity.startActivityForResult(intent, ALERT_CHOOSER_REQUEST);
        return false;
    }

    /**
     * @param resultCode the integer result code returned by the child activity through its setResult().
     * @param data an Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    public void handleFileChooserResult(int resultCode, Intent data) {
        // A cancelled picker, or a result arriving when no slot was long-pressed on this instance,
        // changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        else if(choosingForAlertType == null) {
            return;
        }

        // A null URI leaves the slot unchanged. The path is stored at once, before OK or Cancel is
        // pressed on the dialog.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            // Reads column 0 of the first row, the path column named in the projection, and stores
            // it as the slot's sound. A missing or empty cursor leaves the slot unchanged.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String fullPath = cursor.getString(0);

                    DigitiltReader.getShared().setCustomAlert(choosingForAlertType, fullPath);
                }
                cursor.close();
            }
        }
    }
}
