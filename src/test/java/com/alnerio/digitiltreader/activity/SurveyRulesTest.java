/*
 * Checks three survey rules without driving a screen: when the Stabilizer calls a run of values
 * stable, how Survey.onResponse fills the checksum fields of a 180-pass response from the 0-pass
 * value stored at the current depth, and how DigitiltReader.convertUnit and
 * RecordActivity.convertAndFormatNumber turn native counts into numbers and display strings. Each
 * test gets a fresh shared reader through ReaderTest.
 */
package com.alnerio.digitiltreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReader.Unit;
import com.alnerio.digitiltreader.core.ReaderTest;
import com.alnerio.digitiltreader.core.Stabilizer;
import com.alnerio.digitiltreader.core.Survey;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;
import com.alnerio.digitiltreader.model.Response;

import org.junit.Test;

public class SurveyRulesTest extends ReaderTest {

    @Test
    public void stabilizerNeedsAFullWindowWithinTheThreshold() {
        Stabilizer stabilizer = new Stabilizer();
        stabilizer.setSampleSize(3);
        stabilizer.setThreshold(0.5);
        // With a window of three and a spread of 0.5, the first three values (1.0, 1.2, 1.1) are
        // never called stable and leave isReady false. The fourth value, 1.3, is the first one
        // that counts as stable.
        assertFalse(stabilizer.isStable(1.0));
        assertFalse(stabilizer.isStable(1.2));
        assertFalse(stabilizer.isStable(1.1));
        assertFalse(stabilizer.isReady());
        assertTrue(stabilizer.isStable(1.3));
        // 2.0 lies more than 0.5 from the values before it, so the same stabilizer now answers
        // false.
        assertFalse("a jump", stabilizer.isStable(2.0));
        stabilizer.reset();
        assertFalse(stabilizer.isReady());
    }

    @Test
    public void checksumAdds180ReadingToStored0Reading() {
        DigitiltReader.getShared();
        Survey survey = new Survey(AppRun.app());
        survey.setInclinometer(Inclinometer.fromCSV(SurveyTest.ROW));
        // Slot 2 is the 1.5 depth of ROW's three slots. Only the A value is stored there, so B has
        // no 0 reading.
        survey.getReading().aData[2] = 120;
        survey.setMode180(true);
        survey.setDepth(1.5f);
        Response response = new Response();
        response.a = "-115";
        response.b = "+40";
        survey.onResponse(response);
        // For A, the stored 120 plus the reported -115 gives 5. For B, nothing is stored, which
        // counts as 0, so 0 + 40 = 40.
        assertEquals(5, response.aChecksum);
        assertEquals("missing 0 reading counts as 0", 40, response.bChecksum);
    }

    @Test
    public void unitConversionAndFormatting() {
        // With a second argument of 2, 50 native counts make one mm, so 50000 becomes 1000.
        // DigiMetric is a quarter of native, so 50000 becomes 12500. EMPTY_VALUE converts to 0.
        assertEquals(1000f, DigitiltReader.convertUnit(50000, 2, Unit.DigiNative, Unit.Millimeter), 1e-3);
        assertEquals(50000f, DigitiltReader.convertUnit(1000, 2, Unit.Millimeter, Unit.DigiNative), 1e-2);
        assertEquals(1f, DigitiltReader.convertUnit(12, 2, Unit.Inch, Unit.Foot), 1e-5);
        assertEquals(12500f, DigitiltReader.convertUnit(50000, 2, Unit.DigiNative, Unit.DigiMetric), 0);
        assertEquals(0f, DigitiltReader.convertUnit(Reading.EMPTY_VALUE, 2, Unit.DigiNative, Unit.Inch), 0);
        // The signed string is converted from native with the given factor: "+100" gives +0.50 mm
        // or +25 DigiMetric, and "-5" gives -0.001 inch. Text that is not a whole number gives
        // null.
        assertEquals("+0.50", RecordActivity.convertAndFormatNumber("+100", Unit.Millimeter, 0.5f));
        assertEquals("-0.001", RecordActivity.convertAndFormatNumber("-5", Unit.Inch, 2f));
        assertEquals("+25", RecordActivity.convertAndFormatNumber("+100", Unit.DigiMetric, 0.5f));
        assertNull(RecordActivity.convertAndFormatNumber("1.5", Unit.Millimeter, 0.5f));
    }
}
