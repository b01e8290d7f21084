package com.alnerio.digitiltreader.activity;

import static com.alnerio.digitiltreader.AppRun.text;
import static com.alnerio.digitiltreader.AppRun.data;
import static com.alnerio.digitiltreader.AppRun.next;
import static com.alnerio.digitiltreader.AppRun.press;
import static com.alnerio.digitiltreader.AppRun.returnResult;
import static com.alnerio.digitiltreader.AppRun.row;
import static com.alnerio.digitiltreader.AppRun.type;
import static com.alnerio.digitiltreader.AppRun.waitFor;
import static com.alnerio.digitiltreader.AppRun.write;
import static com.alnerio.digitiltreader.AppRun.dialog;
import static com.alnerio.digitiltreader.AppRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.ReaderTest;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.stubs.StandInProbe;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

public class InstallationsTest extends ReaderTest {

    /**
     * One installation line as stored in a .dux file; the other test files reuse it. The edit test
     * changes the 0 after 100000 to 7 and expects 7 back as the orientation correction.
     */
    static final String ROW = "Installation v1,S1,I1,North slope,0,0.5,2.0,0.5,0.0,0.000000,0.000000,0.0,100000,0,Meters,mm";

    @Test
    public void pickFromListStartsTheSurvey() throws Exception {
        StandInProbe.bond();
        write("S1-I1.dux", ROW + "\n");
        // A file whose line is not an installation still gets a row in the list, and that row
        // comes at position 0, ahead of S1-I1.
        write("A-BAD.dux", "not,an,installation\n");
        Activity home = AppRun.launch();
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        home.findViewById(R.id.installation_button).performClick();
        Activity list = next(home);
        assertEquals("A-BAD", ((TextView) row(list, 0)).getText().toString());
        row(list, 0).performClick();
        // Choosing the bad row shows the invalid-inclinometer dialog.
        assertEquals(list.getString(R.string.invalid_inclinometer), title());

        row(list, 1).performClick();
        // The list hands the chosen installation back to home, which opens the record screen
        // titled with the file name minus .dux.
        returnResult(home, list);
        Activity record = next(home);
        assertTrue(record instanceof RecordActivity);
        assertEquals("S1-I1", text(record, R.id.title_view));
    }

    @Test
    public void addThroughTheFormSavesAndLists() throws Exception {
        Activity home = AppRun.launch();
        home.findViewById(R.id.installation_button).performClick();
        Activity list = next(home);
        shadowOf(list).clickMenuItem(R.id.add_item);
        Activity form = next(list);
        type(form, R.id.site_field, "S2");
        type(form, R.id.name_field, "I2");
        type(form, R.id.bottom_depth_field, "10");
        // One press of the display unit button is expected to leave the saved installation on
        // DigiMetric display units.
        form.findViewById(R.id.display_unit_button).performClick();
        shadowOf(form).clickMenuItem(R.id.save_item);
        returnResult(list, form);

        // Only one file exists, so index 0 of the shared list is the new installation; its file is
        // site, dash, name plus .dux.
        Inclinometer saved = DigitiltReader.getShared().getInclinometers().get(0);
        assertTrue(data("S2-I2.dux").isFile());
        assertEquals(10f, saved.bottomDepth, 0);
        assertEquals(DigitiltReader.Unit.DigiMetric, saved.displayUnit);
        assertEquals("S2-I2", ((TextView) row(list, 0)).getText().toString());
    }

    @Test
    public void editWithANewNameSavesAsTheNewFile() throws Exception {
        write("S1-I1.dux", ROW.replace(",100000,0,", ",100000,7,") + "\n");
        Activity home = AppRun.launch();
        home.findViewById(R.id.installation_button).performClick();
        Activity list = next(home);
        // A long click on a row opens the edit form filled from that file, including its
        // description.
        row(list, 0).performLongClick();
        Activity form = next(list);
        // The list is rebuilt while the form is open, as turning the device would do. The form's
        // result is later handed to the new list instance.
        list = AppRun.recreate(list);
        assertEquals("North slope", text(form, R.id.description_field));
        type(form, R.id.name_field, "I9");
        shadowOf(form).clickMenuItem(R.id.save_item);
        AlertDialog saveAs = dialog();
        // Changing the name makes save ask where to save. The new-file option is labelled with the
        // new file name, S1-I9.dux.
        assertEquals("S1-I9.dux", ((RadioButton) saveAs.findViewById(R.id.new_button)).getText().toString());
        ((RadioButton) saveAs.findViewById(R.id.new_button)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(list, form);

        // Saving as the new file removes S1-I1.dux and keeps the orientation correction of 7 read
        // from it.
        assertFalse(data("S1-I1.dux").exists());
        assertTrue(data("S1-I9.dux").isFile());
        assertEquals("S1-I9", ((TextView) row(list, 0)).getText().toString());
        assertEquals(7, DigitiltReader.getShared().getInclinometers().get(0).orientationCorrection);
    }

    @Test
    public void scannedCodeIsSavedAndSurveyed() throws Exception {
        StandInProbe.bond();
        // A camera is registered with the shadow so that the scanner has one to open in onResume.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity home = AppRun.launch();
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        home.findViewById(R.id.scanner_button).performClick();
        ScannerActivity scanner = next(home);
        // The frame goes straight to ScannerActivity.onPreviewFrame. A successful decode sets the
        // result and finishes the scanner, so returnResult can run at once.
        shadowOf(scanner.camera).invokePreviewCallback(frame("Installation v1,S1"));
        returnResult(home, scanner);
        // A code holding only two fields is refused with the invalid QR code dialog. After its
        // positive button is pressed, home starts the scanner again.
        assertEquals(home.getString(R.string.invalid_qr_code), title());
        press(DialogInterface.BUTTON_POSITIVE);

        scanner = next(home);
        shadowOf(scanner.camera).invokePreviewCallback(frame(ROW));
        returnResult(home, scanner);

        // A code holding a full installation line is saved under its site and name and then leads
        // to the record screen.
        assertTrue(data("S1-I1.dux").isFile());
        Activity record = next(home);
        assertEquals("S1-I1", text(record, R.id.title_view));
    }

    /** An NV21 preview frame whose Y plane holds the QR code of text. */
    static byte[] frame(String text) throws Exception {
        int width = 640, height = 480;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame is a full Y plane followed by chroma at quarter resolution: 640 × 480 ×
        // 3/2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 is neutral chroma. Only the Y plane is overwritten below, and that plane is what
        // PlanarYUVLuminanceSource reads.
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 400 × 400 code sits in the top-left corner with dark modules at luminance 0;
                // every other pixel is white.
                boolean dark = x < 400 && y < 400 && matrix.get(x, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
