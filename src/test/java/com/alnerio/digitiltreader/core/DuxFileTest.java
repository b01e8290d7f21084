/*
 * Checks InclinometerStorageManager's file handling in three ways. A survey written to a .dux file
 * must read back unchanged. Files that fail to parse must still be listed, marked invalid.
 * Building a manager must move .dux files out of a legacy external folder. The first two tests use
 * the shared reader's manager and its inclinometer directory; the last builds a second manager
 * only for what its constructor does.
 */
package com.alnerio.digitiltreader.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

public class DuxFileTest extends ReaderTest {

    @Test
    public void surveysSurviveWriteAndRead() throws Exception {
        InclinometerStorageManager storage = DigitiltReader.getShared().inclinometerManager;
        // The description is quoted in the CSV because it holds a comma.
        Inclinometer inclinometer = Inclinometer.fromCSV(
                "Installation v1,S1,I1,\"Slope, north\",90,0.5,1.5,0.5,0.0,54.5,-1.25,12.34,100000,0,Feet,in");
        // The quotes and backslash in the description, and the quotes in the user name, must
        // survive writing and reading.
        inclinometer.description = "Slope, \"north\" 1\\2";
        Reading reading = new Reading();
        reading.date = new Date(1450000000000L);
        reading.userName = "Ann \"A\"";
        reading.aData = new int[] {10, -20, 30};
        reading.aData180 = new int[] {-11, 21, -31};
        reading.bData = new int[] {5, 6, 7};
        reading.bData180 = new int[] {-5, -6, -7};
        inclinometer.readings.add(reading);
        // The file name is the site and name joined by a hyphen, with the .dux extension.
        File file = storage.saveInclinometer(inclinometer);
        assertEquals("S1-I1.dux", file.getName());

        Inclinometer read = storage.getInclinometer(file);
        assertTrue(read.valid);
        assertEquals("Slope, \"north\" 1\\2", read.description);
        assertEquals(90, read.a0Direction);
        assertEquals(DigitiltReader.Unit.Foot, read.depthUnit);
        assertEquals(DigitiltReader.Unit.Inch, read.displayUnit);
        assertEquals(54.5, read.latitude, 1e-6);
        Reading back = read.readings.get(0);
        assertEquals("Ann \"A\"", back.userName);
        assertEquals(reading.date, back.date);
        assertArrayEquals(reading.aData180, back.aData180);
        assertArrayEquals(reading.bData, back.bData);
        // Two passes are counted for a reading that has both 0 and 180 data.
        assertEquals(2, back.numPasses);
    }

    @Test
    public void invalidFileIsListedWithItsNameParts() throws Exception {
        InclinometerStorageManager storage = DigitiltReader.getShared().inclinometerManager;
        // This file has too few columns to parse, so only its file name can supply the site and
        // name, split at the hyphen.
        File file = new File(storage.inclinometerDirectory, "SITE-NAME.dux");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Installation v1,too,few,columns\n");
        }
        try (FileWriter writer = new FileWriter(new File(storage.inclinometerDirectory, "S2-I2.dux"))) {
            // The header here parses, but a depth row holding a non-number makes this file invalid
            // too.
            writer.write("Installation v1,S2,I2,,0,0.5,1.0,0.5,0.0,0,0,0,100000,0,Meters,mm\n"
                    + "Survey v1,2016/01/02 10:00:00,2,2,P-1,100000,0,0,0,0,1,1,Ann,0,False\n0.5,x,2,3,4\n");
        }
        List<Inclinometer> all = storage.getInclinometers();
        // The listing order is not fixed, so the SITE file is found by its site.
        Inclinometer read = all.get(0).site.equals("SITE") ? all.get(0) : all.get(1);
        assertFalse(read.valid);
        assertEquals("SITE", read.site);
        assertEquals("NAME", read.name);
        assertEquals("a depth row that is not numbers", 2, all.size());
        assertFalse(all.get(0).valid || all.get(1).valid);
    }

    @Test
    public void legacyFolderKeepsWhatWasNotMoved() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "InclinometerReader");
        new File(old, "Inclinometer Data").mkdirs();
        new File(old, "Inclinometer Data/S3-I3.dux").createNewFile();
        new File(old, "notes.txt").createNewFile();
        InclinometerStorageManager storage = DigitiltReader.getShared().inclinometerManager;
        // Only the constructor's side effect is used: it moves the legacy Inclinometer Data files
        // into the inclinometer directory.
        new InclinometerStorageManager(new File(storage.inclinometerDirectory.getParentFile(), "System"), null);
        assertTrue(new File(storage.inclinometerDirectory, "S3-I3.dux").isFile());
        assertTrue(new File(old, "notes.txt").isFile());
        // The emptied data folder is removed, while other files in the legacy folder are left in
        // place.
        assertFalse(new File(old, "Inclinometer Data").exists());
    }
}
