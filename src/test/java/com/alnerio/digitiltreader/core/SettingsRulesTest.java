/*
 * Tests settings rules that need no screen: the diagnostics field validators, the key-value
 * StorageManager that keeps typed settings in a file, and emailPendingFiles and clearOutbox
 * working on the Outbox directory. The mail test launches the home screen only to have an activity
 * that can start the chooser.
 */
package com.alnerio.digitiltreader.core;

import static com.alnerio.digitiltreader.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.validation.IntegerRule;
import com.alnerio.digitiltreader.validation.NumberRangeRule;
import com.alnerio.digitiltreader.validation.Rule;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class SettingsRulesTest extends ReaderTest {

    @Test
    public void diagnosticsValidators() {
        Rule integer = new IntegerRule();
        // The bounds 0 and 999 are inclusive. Empty text passes so another rule can decide on it,
        // and decimals fail.
        Rule range = new NumberRangeRule(0, 999, 0, null);
        // Only whole digits pass; a decimal point or trailing letters fail.
        assertTrue(integer.validate("12"));
        assertFalse(integer.validate("abc"));
        assertFalse(integer.validate("1.5"));
        assertFalse(integer.validate("12abc"));
        assertTrue("empty is left to the other rules", range.validate(""));
        assertTrue(range.validate("999"));
        assertFalse(range.validate("1000"));
        assertFalse(range.validate("-1"));
        assertFalse("whole numbers only", range.validate("1.5"));
    }

    @Test
    public void settingsStoreKeepsTypesAndDefaults() {
        File file = new File(app().getFilesDir(), "settings");
        StorageManager store = new StorageManager(app(), file);
        // A new store already holds a version entry, and each getter returns the given default for
        // a key the store lacks.
        assertEquals("2016-02-18", store.getString("version"));
        assertTrue(store.getBoolean("missing", true));
        assertEquals(7L, store.getLong("missing", 7L));
        store.putBoolean("sound", false);
        store.putByte("count", (byte) 5);
        store.putDouble("threshold", 6.5);
        store.putObject("names", new String[] {"Ann", "Bob"});

        // A second store on the same file sees each put and each remove without any save call. The
        // byte, double and string-array types are kept.
        StorageManager reopened = new StorageManager(app(), file);
        assertFalse(reopened.getBoolean("sound", true));
        assertEquals(5, reopened.getByte("count", (byte) 1));
        assertEquals(6.5, reopened.getDouble("threshold", 0), 0);
        assertEquals("Bob", reopened.getStrings("names")[1]);
        reopened.remove("names");
        assertNull(new StorageManager(app(), file).getStrings("names"));
    }

    @Test
    public void mailAttachesOutboxFilesButNotFolders() throws Exception {
        Activity home = AppRun.launch();
        DigitiltReader reader = DigitiltReader.getShared();
        File outbox = reader.inclinometerManager.getOutboxDirectory();
        new File(outbox, "S1-I1.dux").createNewFile();
        // A subfolder in the Outbox must not be attached.
        new File(outbox, "old").mkdir();
        reader.setTransferEmailAddresses(new String[] {"a@example.com", "b@example.com"});
        reader.emailPendingFiles(home);
        // The mail intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath().endsWith("Outbox/S1-I1.dux"));
        assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        reader.clearOutbox();
        assertFalse(new File(outbox, "S1-I1.dux").exists());
    }
}
