/*
 * Runs the record screen end to end against a StandInProbe. Setup bonds the probe, writes one
 * installation file from ROW, launches the home screen, waits for the link, zeroes the tap and
 * pull delays and logs in Ann. Each test picks the installation from the home screen's list. It
 * then taps, reports probe values or uses the pause menu, and checks the screen's fields, the
 * survey, the saved inclinometer, and the Outbox and Bookmarks files. Readings fill from the
 * bottom up: the first lands in slot 2 (depth 1.5) and the last in slot 0 (depth 0.5).
 */
package com.alnerio.digitiltreader.activity;

import static com.alnerio.digitiltreader.AppRun.text;
import static com.alnerio.digitiltreader.AppRun.next;
import static com.alnerio.digitiltreader.AppRun.returnResult;
import static com.alnerio.digitiltreader.AppRun.waitFor;
import static com.alnerio.digitiltreader.AppRun.data;
import static com.alnerio.digitiltreader.AppRun.press;
import static com.alnerio.digitiltreader.AppRun.row;
import static com.alnerio.digitiltreader.AppRun.write;
import static com.alnerio.digitiltreader.AppRun.dialog;
import static com.alnerio.digitiltreader.AppRun.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.ReaderTest;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class SurveyTest extends ReaderTest {

    /**
     * Sets up S1-I1 with readings at 1.5, 1.0 and 0.5 and a mm display unit, as the tests below
     * show. SurveyRulesTest reuses this row.
     */
    static final String ROW = "Installation v1,S1,I1,,0,0.5,1.5,0.5,0.0,0.0,0.0,0.0,100000,0,Meters,mm";
    StandInProbe probe;
    Activity home;

    @Before
    public void linkAndStart() throws Exception {
        // Bonded before launch so the app can link at start-up; waitFor then gives the link 10 s.
        probe = StandInProbe.bond();
        write("S1-I1.dux", ROW + "\n");
        home = AppRun.launch();
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        // Zero delays make a tap or a pull act at once instead of after the default wait.
        DigitiltReader.getShared().setTapDelay(0);
        DigitiltReader.getShared().setPullDelay(0);
        // Saved surveys must carry this user name.
        DigitiltReader.getShared().logIn("Ann");
    }

    /** Picks the installation on the home screen's list. */
    Activity pick() {
        choose();
        return next(home);
    }

    /**
     * Kept apart from pick so a test can meet the start dialog that a bookmark brings up before
     * the record screen opens.
     */
    void choose() {
        home.findViewById(R.id.installation_button).performClick();
        Activity list = next(home);
        row(list, 0).performClick();
        returnResult(home, list);
    }

    /** Lets the stand-in report a, b until the record screen has seen it, then taps. */
    void tapWith(RecordActivity record, int a, int b) {
        report(a, b);
        tap(record);
    }

    void report(int a, int b) {
        AppRun.report(probe, a, b);
    }

    static void tap(RecordActivity record) {
        // idle runs the queued main-thread work, so the button text and fields are updated before
        // the caller checks them.
        record.recordButton.performClick();
        AppRun.idle();
    }

    static String button(RecordActivity record) {
        return record.recordButton.getText().toString();
    }

    @Test
    public void tapModeSurveyIsSavedToTheFileAndOutbox() throws Exception {
        RecordActivity record = (RecordActivity) pick();
        assertEquals(record.getString(R.string.start_0_pass), button(record));
        // This first tap only starts the 0 pass; readings come from the taps after it.
        tap(record);
        tapWith(record, 100, -200);
        // After the reading at the bottom (1.5), the depth field moves up to 1.
        assertEquals("1", text(record, R.id.d_field));
        tapWith(record, 110, -210);
        tapWith(record, 120, -220);
        assertEquals(record.getString(R.string.end_0_pass), button(record));
        tap(record);
        assertEquals(record.getString(R.string.start_180_pass), button(record));
        tap(record);
        // The value is reported but not yet tapped. The live A checksum is the stored 100 plus the
        // reported -95, which is 5 counts, shown as +0.03 mm.
        report(-95, 190);
        assertEquals("+0.03", text(record, R.id.a_checksum_field));
        tap(record);
        tapWith(record, -105, 200);
        tapWith(record, -115, 210);
        assertEquals(record.getString(R.string.end_180_pass), button(record));
        tap(record);
        returnResult(home, record);

        assertTrue(next(home) instanceof PlotsAndDataActivity);
        Inclinometer saved = DigitiltReader.getShared().getInclinometers().get(0);
        Reading survey = saved.readings.get(0);
        // Slot 2 holds the first tap's reading, so each array reads in the reverse order of the
        // taps; the 180 pass follows the same rule.
        assertArrayEquals(new int[] {120, 110, 100}, survey.aData);
        assertArrayEquals(new int[] {-220, -210, -200}, survey.bData);
        assertArrayEquals(new int[] {-115, -105, -95}, survey.aData180);
        assertEquals("Ann", survey.userName);
        assertEquals(probe.probeSerial, survey.serialNumber);
        // Saving also puts a copy of the installation file into the Outbox.
        assertTrue(new File(data("").getParentFile(), "Outbox/S1-I1.dux").isFile());
    }

    @Test
    public void handsFreeRecordsStableReadingsAndMovesUpOnAPull() throws Exception {
        // Set before the screen opens, so the survey runs hands-free from the start.
        DigitiltReader.getShared().setIsHandsFree(true);
        RecordActivity record = (RecordActivity) pick();
        tap(record);
        // The test expects each steady value to be stored at the current depth. After the value
        // changes, the depth should move up to 1.0 before the next steady value is stored there.
        probe.setReading(1000, 2000);
        waitFor("stable reading at the bottom", 10, () -> record.survey.getReading().aData[2] == 1000);
        probe.setReading(3000, 4000);
        waitFor("pull to 1.0", 10, () -> record.survey.getDepth() == 1.0f);
        waitFor("stable reading at 1.0", 10, () -> record.survey.getReading().aData[1] == 3000);
        probe.setReading(5000, 6000);
        waitFor("stable reading at the top", 10, () -> record.survey.getReading().aData[0] == 5000);
        // Once the top slot is filled, one tap leaves the button on its end-of-0-pass text. The B
        // value at the bottom was stored together with A.
        tap(record);
        assertEquals(record.getString(R.string.end_0_pass), button(record));
        assertEquals(2000, record.survey.getReading().bData[2]);
    }

    @Test
    public void bookmarkThenResumeAtTheSavedDepth() throws Exception {
        RecordActivity record = (RecordActivity) pick();
        tap(record);
        tapWith(record, 100, -200);
        // Stops after one reading, so the bookmark holds the depth 1.0.
        pause(record, R.id.bookmark_button);
        returnResult(home, record);

        choose();
        // Picking an installation that has a bookmark brings up a start dialog; its bookmark
        // choice resumes the saved survey.
        AlertDialog start = dialog();
        ((RadioButton) start.findViewById(R.id.bookmark_button)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        RecordActivity resumed = (RecordActivity) next(home);
        // The resumed survey keeps the bottom value and goes on at 1.0, then moves to 0.5 after
        // the next reading.
        assertEquals(1.0f, resumed.survey.getDepth(), 0);
        assertEquals(100, resumed.survey.getReading().aData[2]);
        tapWith(resumed, 111, -211);
        assertEquals(111, resumed.survey.getReading().aData[1]);
        assertEquals(0.5f, resumed.survey.getDepth(), 0);
    }

    @Test
    public void depthChoiceAndUnitToggleOnTheScreen() throws Exception {
        RecordActivity record = (RecordActivity) pick();
        tap(record);
        TextView unit = (TextView) record.findViewById(R.id.unit_view);
        assertEquals(record.getString(R.string.mm), unit.getText().toString());
        unit.performClick();
        assertEquals(record.getString(R.string.digi_metric), unit.getText().toString());

        // A long press on the depth field shows the depth step buttons.
        record.findViewById(R.id.d_field).performLongClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, record.depthIncrementButton.getVisibility());
        record.depthIncrementButton.performClick();
        // The steps stop at the ends of the range. Stepping up from 1.5 stays at 1.5, and three
        // steps down go 1.0, 0.5, 0.5.
        assertEquals("clamped at the bottom", 1.5f, record.survey.getDepth(), 0);
        for (int i = 0; i < 3; i++) record.depthDecrementButton.performClick();
        assertEquals("clamped at the top", 0.5f, record.survey.getDepth(), 0);
        record.findViewById(R.id.d_field).performLongClick();
        AppRun.idle();
        // A reading taken after choosing 0.5 lands in slot 0. With the top slot filled, the button
        // then offers to end the 0 pass.
        tapWith(record, 7, 8);
        assertEquals(7, record.survey.getReading().aData[0]);
        assertEquals(record.getString(R.string.end_0_pass), button(record));

        record.recordButton.performClick();
        record.recordButton.performClick();
        // Silencing the probe must drop the link and raise a dialog titled disconnected within 10
        // s.
        probe.silent = true;
        waitFor("dropped link", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && record.getString(R.string.disconnected).equals(title()));
    }

    @Test
    public void pauseAbandonDropsTheBookmarkAndDoneFinishes() throws Exception {
        RecordActivity record = (RecordActivity) pick();
        tap(record);
        tapWith(record, 100, -200);
        // The bookmark file exists as soon as one reading is taken.
        File bookmark = new File(data("").getParentFile(), "System/Bookmarks/S1-I1.dux");
        assertTrue(bookmark.isFile());
        // Abandon deletes the bookmark. Done instead saves the partial survey, with its one
        // reading in slot 2, and opens the plots screen.
        pause(record, R.id.abandon_button);
        assertFalse(bookmark.exists());
        returnResult(home, record);

        record = (RecordActivity) pick();
        tap(record);
        tapWith(record, 100, -200);
        pause(record, R.id.done_button);
        returnResult(home, record);
        assertTrue(next(home) instanceof PlotsAndDataActivity);
        assertEquals(100, DigitiltReader.getShared().getInclinometers().get(0).readings.get(0).aData[2]);
    }

    static void pause(RecordActivity record, int choice) {
        // The stop menu item opens a dialog of radio choices. The chosen one applies on the
        // positive button, and the record screen must then be finishing.
        shadowOf(record).clickMenuItem(R.id.stop_item);
        AlertDialog pause = dialog();
        ((RadioButton) pause.findViewById(choice)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(record.isFinishing());
    }
}
