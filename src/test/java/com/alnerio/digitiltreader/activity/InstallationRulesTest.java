/*
 * Checks the field rules of the add-installation form. Each test opens the form with an insert
 * intent and fills in a site, a name and a bottom depth of 10. It then sets one field and asks the
 * form's validator about that field alone. The save tests press the save menu item and expect the
 * form to stay open, either with the bad field in red or with the duplicate-file-name dialog
 * shown.
 */
package com.alnerio.digitiltreader.activity;

import static com.alnerio.digitiltreader.AppRun.text;
import static com.alnerio.digitiltreader.AppRun.write;
import static com.alnerio.digitiltreader.AppRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.ReaderTest;

import org.junit.Before;
import org.junit.Test;

public class InstallationRulesTest extends ReaderTest {

    InclinometerActivity form;

    @Before
    public void openAddForm() {
        // The three fields set below start filled in every test, so when a check fails, the cause
        // is the field it has just set.
        form = AppRun.start(new Intent(Intent.ACTION_INSERT, DigitiltReader.getShared().getAppUri("inclinometer")));
        set(R.id.site_field, "S1");
        set(R.id.name_field, "I1");
        set(R.id.bottom_depth_field, "10");
    }

    /**
     * Returns the field as well as setting it, so a test can also read the field's colour.
     */
    EditText set(int id, String text) {
        EditText field = (EditText) form.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * The validator returns null when the field passes; any other return value counts as a
     * failure.
     */
    boolean passes(int id, String text) {
        return form.validator.validate(set(id, text), null) == null;
    }

    @Test
    public void textFieldPatterns() {
        assertTrue(passes(R.id.site_field, "North-1"));
        assertFalse(passes(R.id.site_field, "North 1"));
        assertFalse(passes(R.id.name_field, "a/b"));
        // A name of thirteen letters is refused; an empty name is refused too, while an empty
        // description passes.
        assertFalse(passes(R.id.name_field, "ABCDEFGHIJKLM"));
        assertFalse(passes(R.id.name_field, ""));
        assertTrue(passes(R.id.description_field, ""));
        assertFalse(passes(R.id.description_field, "a,b"));
        assertTrue(passes(R.id.direction_field, "359"));
        assertFalse(passes(R.id.direction_field, "360"));
        assertFalse(passes(R.id.direction_field, "-1"));
    }

    @Test
    public void depthRulesInMetresAndFeet() {
        // With top and bottom both valid, 400 is accepted as a bottom depth, but 400.5 is out of
        // range.
        assertTrue(passes(R.id.bottom_depth_field, "400"));
        assertFalse("range", passes(R.id.bottom_depth_field, "400.5"));
        // An interval of 2 fails here because it does not divide the top-to-bottom span.
        assertFalse("interval divides the span", passes(R.id.interval_field, "2"));
        assertFalse("bottom above top", passes(R.id.bottom_depth_field, "0.5"));
        assertFalse("minimum", passes(R.id.top_depth_field, "0.4"));
        set(R.id.top_depth_field, "0.5");
        set(R.id.bottom_depth_field, "2.3");
        // Span 2.3 - 0.5 = 1.8, and 0.6 fits into it exactly three times, so the interval passes.
        assertTrue("tenths that divide the span", passes(R.id.interval_field, "0.6"));

        // Switching units converts the depths already entered: the top depth of 0.5 reads 2
        // afterwards. In the new units 998 passes as a bottom depth and 1000 does not.
        form.findViewById(R.id.units_button).performClick();
        assertEquals("2", text(form, R.id.top_depth_field));
        assertTrue(passes(R.id.bottom_depth_field, "998"));
        assertFalse("range", passes(R.id.bottom_depth_field, "1000"));
    }

    @Test
    public void failingFieldTurnsRedAndSaveIsRefused() {
        EditText site = set(R.id.site_field, "North 1");
        // Saving through the menu item runs the form's own save path, which must refuse the bad
        // site.
        shadowOf(form).clickMenuItem(R.id.save_item);
        assertFalse(form.isFinishing());
        assertEquals(form.getResources().getColor(R.color.red), site.getCurrentTextColor());
    }

    @Test
    public void duplicateFileNameShowsTheDialog() throws Exception {
        // S1 and I1 are the site and name set in openAddForm. An existing S1-I1.dux therefore
        // clashes with the name the save would use.
        write("S1-I1.dux", InstallationsTest.ROW + "\nSurvey v1,2016/01/02 10:00:00,2,4,P-1,100000,0,0,0,0,1,1,Ann,0,False\n"
                + "0.5,1,2,3,4\n1.0,1,2,3,4\n1.5,1,2,3,4\n2.0,1,2,3,4\n");
        shadowOf(form).clickMenuItem(R.id.save_item);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.duplicate_file_name),
                title());
    }
}
