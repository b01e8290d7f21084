package com.alnerio.digitiltreader.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class DuxFileTest extends ReaderTest {

    @Test
    public void surveysSurviveWriteAndRead() throws Exception {
        InclinometerStorageManager storage = DigitiltReader.getShared().inclinometerManager;
        Inclinometer inclinometer = Inclinometer.fromCSV(
                "Installation v1,S1,I1,\"Slope, north\",90,0.5,1.5,0.5,0.0,54.5,-1.25,12.34,100000,0,Feet,in");
        Reading reading = new Reading();
        reading.date = new Date(1450000000000L);
        reading.userName = "Ann";
        reading.aData = new int[] {10, -20, 30};
        reading.aData180 = new int[] {-11, 21, -31};
        reading.bData = new int[] {5, 6, 7};
        reading.bData180 = new int[] {-5, -6, -7};
        inclinometer.readings.add(reading);
        File file = storage.saveInclinometer(inclinometer);
        assertEquals("S1-I1.dux", file.getName());

        Inclinometer read = storage.getInclinometer(file);
        assertTrue(read.valid);
        assertEquals("Slope, north", read.description);
        assertEquals(90, read.a0Direction);
        assertEquals(DigitiltReader.Unit.Foot, read.depthUnit);
        assertEquals(DigitiltReader.Unit.Inch, read.displayUnit);
        assertEquals(54.5, read.latitude, 1e-6);
        Reading back = read.readings.get(0);
        assertEquals("Ann", back.userName);
        assertEquals(reading.date, back.date);
        assertArrayEquals(reading.aData180, back.aData180);
        assertArrayEquals(reading.bData, back.bData);
        assertEquals(2, back.numPasses);
    }

    @Test
    public void invalidFileIsListedWithItsNameParts() throws Exception {
        InclinometerStorageManager storage = DigitiltReader.getShared().inclinometerManager;
        File file = new File(storage.inclinometerDirectory, "SITE-NAME.dux");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Installation v1,too,few,columns\n");
        }
        Inclinometer read = storage.getInclinometers().get(0);
        assertFalse(read.valid);
        assertEquals("SITE", read.site);
        assertEquals("NAME", read.name);
    }
}
