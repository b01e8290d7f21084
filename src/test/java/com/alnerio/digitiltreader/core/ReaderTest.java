package com.alnerio.digitiltreader.core;

import com.alnerio.digitiltreader.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that start the app. DigitiltReader.shared is built once per class loader, so
 * a test after the first gets a fresh one for its own Application, and each test ends the probe
 * link and the search it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTest {
    static boolean used;

    @Before
    public void freshReader() {
        if (used) DigitiltReader.shared = new DigitiltReader();
        used = true;
    }

    @After
    public void stopLink() throws InterruptedException {
        AppRun.closeAll();
        ProbeConnectionManager manager = DigitiltReader.shared.connectionManager;
        manager.enabled = false;
        if (manager.connectionThread != null) {
            ProbeConnectionManager.BluetoothThread search = manager.connectionThread;
            search.cancel();
            search.join(10000);
        }
        manager.disconnect();
    }
}
