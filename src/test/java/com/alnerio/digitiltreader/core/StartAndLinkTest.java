package com.alnerio.digitiltreader.core;

import static com.alnerio.digitiltreader.AppRun.app;
import static com.alnerio.digitiltreader.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageButton;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.activity.HomeActivity;
import com.alnerio.digitiltreader.model.Response;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.junit.Test;

import java.io.File;

public class StartAndLinkTest extends ReaderTest {

    /**
     * True if any broadcast sent so far carried the action; nothing is consumed, so one sent
     * earlier in the run also counts.
     */
    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void launcherOpensHomeWithItsFolders() {
        Activity home = AppRun.launch();
        assertTrue(home instanceof HomeActivity);
        for (int id : new int[] {R.id.installation_button, R.id.plots_button, R.id.send_button, R.id.scanner_button}) {
            assertNotNull(((ImageButton) home.findViewById(id)).getContentDescription());
        }
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "InclinometerReader");
        for (String folder : new String[] {"Inclinometer Data", "Outbox", "System/Bookmarks"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        assertTrue(new File(root, "System/storage").isFile());
    }

    @Test
    public void linksToTheProbeAndDropsItWhenItFallsSilent() throws Exception {
        StandInProbe probe = StandInProbe.bond();
        AppRun.launch();
        ProbeConnectionManager manager = DigitiltReader.getShared().getConnectionManager();
        // Waits for both the connected state and its broadcast, since either can come first.
        waitFor("link", 10, () -> manager.isConnected() && broadcast(ProbeConnectionManager.ACTION_CONNECTED));
        assertEquals(StandInProbe.NAME, DigitiltReader.getShared().getPreferredDeviceName());

        // A silent probe still reads each command but never replies, so the next reading can only
        // end in onTimeout.
        probe.silent = true;
        final boolean[] timedOut = new boolean[1];
        manager.getReading(new Listener() {
            @Override public void onTimeout() { timedOut[0] = true; }
        });
        // Checked right after the call, so the callback must have run by the time getReading
        // returns.
        assertTrue(timedOut[0]);
        waitFor("drop", 5, () -> broadcast(ProbeConnectionManager.ACTION_DISCONNECTED));
        assertFalse(manager.isConnected());
        // After the drop the connection thread stays alive to look for the probe again.
        assertTrue("searching again", manager.connectionThread.isAlive());
    }

    @Test
    public void spoiledReplyGoesToCrcFailWithWhatWasParsed() throws Exception {
        StandInProbe probe = StandInProbe.bond();
        AppRun.launch();
        ProbeConnectionManager manager = DigitiltReader.getShared().getConnectionManager();
        waitFor("link", 10, manager::isConnected);
        // signed formats with "%+06d", so 1234 becomes "+01234" and -567 becomes "-00567".
        probe.setReading(1234, -567);
        // Only the next reply is spoiled, so the second getReading gets a valid CRC.
        probe.spoilCrc(1);
        final Response[] failed = new Response[2];
        manager.getReading(new Listener() {
            @Override public void onCRCFail(Response response) { failed[0] = response; }
        });
        manager.getReading(new Listener() {
            @Override public void onResponse(Response response) { failed[1] = response; }
        });
        // A CRC failure still hands over the fields parsed from the reply.
        assertEquals("+01234", failed[0].a);
        assertEquals("-00567", failed[0].b);
        assertEquals("next reply is good", "-00567", failed[1].b);
    }

    static class Listener implements OnResponseListener {
        public void onResponse(Response response) { throw new AssertionError("response"); }
        public void onCRCFail(Response response) { throw new AssertionError("CRC failure"); }
        public void onTimeout() { throw new AssertionError("timeout"); }
    }
}
