package com.alnerio.digitiltreader.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main class of the application. 
 */
public class DigitiltReader {
    
    /**
     * Identifies different formats (native units, foot, inch, metric) for a single depth reading
     */
    public enum Unit {DigiNative, Foot, Inch, Meter, Millimeter, DigiEnglish, DigiMetric}
    
    /**
     * Identifies different types of data collection modes
     */
    public enum Type {Spiral, IPI, Digi, Settlement}
    
    /**
     * User preference alert type
     */
    public enum AlertType {Chime, Dings, Foghorn, Custom1, Custom2, Custom3}
    
    /**
     * Sent after motion delay changed
     */
    public static final String ACTION_MOTION_DELAY_CHANGED =        "ACTION_MOTION_DELAY_CHANGED";
    
    /**
     * Sent when alert type changed
     */
    public static final String ACTION_ALERT_TYPE_CHANGED =          "ACTION_ALERT_TYPE_CHANGED";
    
    /**
     * Sent when is-hands-free preference changed
     */
    public static final String ACTION_IS_HANDS_FREE_CHANGED =       "ACTION_IS_HANDS_FREE_CHANGED";
    
    /**
     * Sent when sound-enabled preference changed
     */
    public static final String ACTION_SOUND_ENABLED_CHANGED =       "ACTION_SOUND_ENABLED_CHANGED";
    
    /**
     * Sent when stability sample size preference changed
     */
    public static final String ACTION_STABILITY_SAMPLE_SIZE_CHANGED =   "ACTION_STABILITY_SAMPLE_SIZE_CHANGED";
    
    /**
     * Sent when stability threshold preference changed
     */
    public static final String ACTION_STABILITY_THRESHOLD_CHANGED = "ACTION_STABILITY_THRESHOLD_CHANGED";
    
    /**
     * Sent when motion threshold preference changed
     */
    public static final String ACTION_MOTION_THRESHOLD_CHANGED =    "ACTION_MOTION_THRESHOLD_CHANGED";
    
    /**
     * Sent when motion count preference changed
     */
    public static final String ACTION_MOTION_COUNT_THRESHOLD_CHANGED =  "ACTION_MOTION_COUNT_THRESHOLD_CHANGED";
    
    /**
     * Sent when unit preference changed
     */
    public static final String ACTION_UNIT_CHANGED =                "ACTION_UNIT_CHANGED";
    
    protected static final int REQUEST_ENABLE_BT = 7654576;
    
    protected static Logger log;
    /**
     * Both fields are set by the static block below when the class is first used. That requires
     * DigitiltReaderApp to be constructed already, since the log path and the constructor both
     * read its shared instance.
     */
    protected static DigitiltReader shared;
    
    static {
        
        // Try to set up the log inside of the system directory.
        
        try {
            
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            
            String path = downloadsDirectory.getPath() + File.separator +
                DigitiltReaderApp.getShared().getString(R.string.directory_name) +
                File.separator + "System" + File.separator + "digitiltreader.log";
            
            // If the handler can't be created, the IOException is dropped and log stays null.
            // log(Level, String) checks for that case, so logging then does nothing. The System
            // folder is made first, since on a first launch the constructor has not made it yet.
            new File(path).getParentFile().mkdirs();
            FileHandler fileHandler = new FileHandler(path);
            log = Logger.getLogger("com.alnerio.digitiltreader");
            log.addHandler(fileHandler);
        }
        
        catch (IOException ex) {}
        
        // The single shared instance is built here, once per process, after the logger attempt.
        shared = new DigitiltReader();
    }
    
    protected final long DEFAULT_TAP_DELAY = 2000L;
    protected final long DEFAULT_PULL_DELAY = 3000L;
    protected final int DEFAULT_MOTION_DELAY = 3;
    protected final long DEFAULT_STABILITY_THRESHOLD = 6L;
    protected final long DEFAULT_MOTION_THRESHOLD = 100L;
    protected final byte DEFAULT_MOTION_COUNT_THRESHOLD = 1;
    protected final int DEFAULT_STABILITY_SAMPLE_SIZE = 3;

    
    protected Activity activity;
    protected ProbeCheck probeCheck;
    protected StorageManager storageManager;
    protected InclinometerStorageManager inclinometerManager;
    protected ThemeManager themeManager;
    protected AlertType alertType;
    protected int motionDelay;
    protected boolean isHandsFree;
    protected String userName;
    protected boolean soundEnabled;
    protected int stabilitySampleSize;
    protected double stabilityThreshold;
    protected double motionThreshold;
    protected byte motionCountThreshold;   
    protected ProbeConnectionManager connectionManager;
    protected String[] transferEmailAddresses;
    protected SoundPool soundPool;
    protected SparseIntArray sounds;
    
    /**
     * Gets the global DigitiltReader instance.
     * @return the global DigitiltReader object.
     */
    public static DigitiltReader getShared() {
        return shared;
    }
    
    /**
     * Gets the storage manager for persistent settings.
     * @return the StorageManager instance.
     */
    public StorageManager getStorageManager() {
        return storageManager;
    }
    
    /**
     * Default constructor.
     */
    public DigitiltReader() {
        
        // Files in the System folder under this older location are moved into the new one under
        // Downloads. The old folder itself is left in place.
        File oldDirectory = new File(
                Environment.getExternalStorageDirectory(), 
                DigitiltReaderApp.getShared().getString(R.string.directory_name));
        
        File parentDirectory = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), 
                DigitiltReaderApp.getShared().getString(R.string.directory_name));
        // mkdir creates only the last path component, so the parent must be made before System.
        // Both calls ignore the result, which is false when the folder already exists.
        parentDirectory.mkdir();
        
        Context context = DigitiltReaderApp.getShared();
        File systemDirectory = new File(parentDirectory, "System");
        systemDirectory.mkdir();
        
        if (oldDirectory.exists()) {
            
            // Move all files from the old System folder to the new System folder in Downloads.
            
            File oldSystemDirectory = new File(oldDirectory, "System");
            File[] files = oldSystemDirectory.listFiles();
            
            if (files != null) {
             
                for (File f : files) {
                    File newPath = new File(systemDirectory, f.getName());
                    // The result of renameTo is ignored. A file that fails to move stays where it
                    // is and is tried again the next time this constructor runs.
                    f.renameTo(newPath);
                }
            }
        }
        
        // Storage must exist before the managers and preferences below, which all read from it.
        storageManager = new StorageManager(context,
                new File(systemDirectory, "storage"));
        
        inclinometerManager = new InclinometerStorageManager(
                systemDirectory, storageManager);
        themeManager = new ThemeManager();
        themeManager.setTheme((Theme)storageManager.getObject("theme", Theme.Light));
        
        // The alert type is stored under the key "beep", the same key setAlertType writes.
        alertType = (AlertType)storageManager.getObject("beep", AlertType.Chime);
        motionDelay = storageManager.getInt("motion_delay", DEFAULT_MOTION_DELAY);
        isHandsFree = storageManager.getBoolean("is_hands_free", false);
        userName = storageManager.getString("user_name");
        soundEnabled = storageManager.getBoolean("sound_enabled", true);
        stabilitySampleSize = storageManager.getInt("stability_size", DEFAULT_STABILITY_SAMPLE_SIZE);
        stabilityThreshold = storageManager.getDouble("stability_threshold", DEFAULT_STABILITY_THRESHOLD);
        motionThreshold = storageManager.getDouble("motion_threshold", DEFAULT_MOTION_THRESHOLD);
        motionCountThreshold = storageManager.getByte("motion_count_threshold", DEFAULT_MOTION_COUNT_THRESHOLD);
        connectionManager = new ProbeConnectionManager();
        transferEmailAddresses = storageManager.getStrings("transfer_email_addresses");
        // With a single stream, starting one sound may stop another that is still playing.
        // SoundPool.load runs asynchronously, so a sound played right after loading may fail.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sounds = new SparseIntArray();
        
        // The chime is keyed by its resource ID and custom alerts by 1, 2 and 3; playAlert uses
        // the same keys. Android resource IDs are large values, so the two sets don't collide.
        sounds.put(R.raw.chime, this.soundPool.load(context, R.raw.chime, 1));
        
        // A custom alert with no stored path gets no entry and is not loaded.
        String path = this.getCustomAlert(AlertType.Custom1);
        if (path != null) sounds.put(1, this.soundPool.load(path, 1));
        
        path = this.getCustomAlert(AlertType.Custom2);
        if (path != null) sounds.put(2, this.soundPool.load(path, 1));
        
        path = this.getCustomAlert(AlertType.Custom3);
        if (path != null) sounds.put(3, this.soundPool.load(path, 1));
    }
    
    /**
     * A convenience method to log events.
     * @param level the importance of the event to the software developer.
     * @param message the message itself.
     */
    public static void log(Level level, String message) {
        if (log != null) log.log(level, message);
    }
    
    /**
     * Plays a sound according to user sound preferences.
     * @param soundID the key of the loaded sound to play.
     */
    public void playSound(int soundID) {
        
        // Play a sound if enabled.
                
        if(this.isSoundEnabled()) {

            // A missing key yields 0, which SoundPool.play rejects by returning 0. An unloaded or
            // never-set alert therefore reaches the log call below rather than throwing.
            int ID = this.sounds.get(soundID);
                
            if (this.soundPool.play(ID, 1, 1, 1, 0, 1) == 0)
                DigitiltReader.log(Level.SEVERE, "Failed to play sound.");
        }
    }
    
    /**
     * Gets a ProbeConnectionManager instance for scanning, connecting to, and disconnecting
     * from probe devices.
     * @return a ProbeConnectionManager instance.
     */
    public ProbeConnectionManager getConnectionManager() {
        return connectionManager;
    }
    
    /**
     * Gets the user preference for the number of readings to statistically analyze when 
     * waiting for a stability-confirmed depth reading.
     * @return an integer preference value.
     */
    public int getStabilitySampleSize() {
        return stabilitySampleSize;
    }
    
    /**
     * Sets the user preference for the number of readings to statistically analyze when 
     * waiting for a stability-confirmed depth reading.
     * @param value an integer preference value.
     */
    public void setStabilitySampleSize(int value) {
        // Like the setters that follow, this updates the field, persists it, then broadcasts. A
        // receiver that reads the getter therefore already sees the new value.
        stabilitySampleSize = value;
        storageManager.putInt("stability_size", stabilitySampleSize);
        this.broadcastSettingChanged(ACTION_STABILITY_SAMPLE_SIZE_CHANGED);
    }
    
    /**
     * Gets the user setting for the maximum value of the standard deviation of readings
     * taken over the set sample size for them to be considered stable.
     * @return a double preference value.
     */
    public double getStabilityThreshold() {
        return stabilityThreshold;
    }
    
    /**
     * Sets the user setting for the maximum value of the standard deviation of readings
     * taken over the set sample size for them to be considered stable.
     * @param value a double preference value.
     */
    public void setStabilityThreshold(double value) {
        stabilityThreshold = value;
        storageManager.putDouble("stability_threshold", value);
        this.broadcastSettingChanged(ACTION_STABILITY_THRESHOLD_CHANGED);
    }
    
    /**
     * Gets the user setting for the maximum value of the standard deviation of readings
     * taken over the set sample size for them to be considered to be under motion.
     * @return a double preference value.
     */
    public double getMotionThreshold() {
        return motionThreshold;
    }
    
    /**
     * Sets the user setting for the maximum value of the standard deviation of readings
     * taken over the set sample size for them to be considered to be under motion.
     * @param value a double preference value.
     */
    public void setMotionThreshold(double value) {
        motionThreshold = value;
        storageManager.putDouble("motion_threshold", motionThreshold);
        this.broadcastSettingChanged(ACTION_MOTION_THRESHOLD_CHANGED);
    }
    
    /** 
     * Gets the user setting for the maximum number of sampled readings observed to be under 
     * motion before we allow for collecting unstable readings.
     * @return a byte preference value.
     */
    public byte getMotionCountThreshold() {
        return motionCountThreshold;
    }
    
    /** 
     * Sets the user setting for the maximum number of sampled readings observed to be under 
     * motion before we allow for collecting unstable readings.
     * @param count a byte preference value.
     */
    public void setMotionCountThreshold(byte count) {
        motionCountThreshold = count;
        storageManager.putInt("motion_count_threshold", motionCountThreshold);
        this.broadcastSettingChanged(ACTION_MOTION_COUNT_THRESHOLD_CHANGED);
    }
    
    /**
     * Gets the user preference for sounds.
     * @return true if sound is preferred, otherwise false.
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }
    
    /**
     * Sets the user preference for sounds.
     * @param value true if sound is preferred, otherwise false.
     */
    public void setSoundEnabled(boolean value) {
        soundEnabled = value;
        storageManager.putBoolean("sound_enabled", soundEnabled);
        this.broadcastSettingChanged(ACTION_SOUND_ENABLED_CHANGED);
    }
    
    /**
     * Gets the user-defined preference for automatically performing the 
     * survey without touching the screen.
     * @return true if the user does not want to touch the screen.
     */
    public boolean isHandsFree() {
        return isHandsFree;
    }
    
    /**
     * Sets the user-defined preference for automatically performing the 
     * survey without touching the screen.
     * @param value set to true if the user does not want to touch the screen.
     */
    public void setIsHandsFree(boolean value) {
        isHandsFree = value;
        storageManager.putBoolean("is_hands_free", isHandsFree);
        this.broadcastSettingChanged(ACTION_IS_HANDS_FREE_CHANGED);
    }
    
    /**
     * Gets the user's inclinometer-file-transfer email address preference.
     * @return the e-mail addresses.
     */
    public String[] getTransferEmailAddresses() {
        return transferEmailAddresses;
    }
    
    /**
     * Gets the user's preference for the time to wait after automatic collection
     * completes to consider the probe as in-transit (moving).
     * @return an integer preference value.
     */
    public int getMotionDelay() {
        return motionDelay;
    }
    
    /**
     * Sets the user's preference for the time to wait after automatic collection
     * completes to consider the probe as in-transit (moving).
     * @param value an integer preference value.
     */
    public void setMotionDelay(int value) {
        motionDelay = value;
        storageManager.putInt("motion_delay", value);
        this.broadcastSettingChanged(ACTION_MOTION_DELAY_CHANGED);
    }
    
    /**
     * Gets the user's preference for how long to wait in between taps for a
     * collection mode.
     * @return a long preference value.
     */
    public long getTapDelay() {
        // Tap and pull delays are not cached and are read from storage on every call. Their
        // setters send no broadcast.
        return storageManager.getLong("tap_delay", DEFAULT_TAP_DELAY);
    }
    
    /**
     * Sets the user's preference for how long to wait in between taps for a
     * collection mode.
     * @param value a long preference value.
     */
    public void setTapDelay(long value) {
        storageManager.putLong("tap_delay", value);
    }
    
    /**
     * Gets the user setting for how long to wait after a pull before the
     * position may be logged.
     * @return a long preference value.
     */
    public long getPullDelay() {
        return storageManager.getLong("pull_delay", DEFAULT_PULL_DELAY);
    }
    
    /**
     * Sets the user setting for how long to wait after a pull before the
     * position may be logged.
     * @param value a long preference value.
     */
    public void setPullDelay(long value) {
        storageManager.putLong("pull_delay", value);
    }
    
    /**
     * Restores the all-diagnostic-related user preferences to default.
     */
    public void restoreDefaultDiagnostics() {
        // The tap and pull delays send no broadcast, but each of the other five setters sends its
        // own, so this call triggers five broadcasts. Sound, hands-free, alert and theme
        // preferences are not touched.
        this.setPullDelay(DEFAULT_PULL_DELAY);
        this.setTapDelay(DEFAULT_TAP_DELAY);
        this.setMotionDelay(DEFAULT_MOTION_DELAY);
        this.setStabilityThreshold(DEFAULT_STABILITY_THRESHOLD);
        this.setMotionThreshold(DEFAULT_MOTION_THRESHOLD);
        this.setMotionCountThreshold(DEFAULT_MOTION_COUNT_THRESHOLD);
        this.setStabilitySampleSize(DEFAULT_STABILITY_SAMPLE_SIZE);
    }
 
    /**
     * Gets the user preference for which alert to play on depth reading capture.
     * @return the preferred auditory alert.
     */
    public AlertType getAlertType() {
        return alertType;
    }
    
    /**
     * Sets the user preference for which alert to play on depth reading capture.
     * @param type the preferred auditory alert.
     */
    public void setAlertType(AlertType type) {
        alertType = type;
        storageManager.putObject("beep", type);
    }
    
    /**
     * Plays the selected alert from user preferences.
     * @param type the alert to play.
     */
    public void playAlert(AlertType type) {
        
        int ID;
        
        // Chime and the three custom alerts map to the keys used when loading sounds. Dings and
        // Foghorn play nothing.
        if (type == AlertType.Chime)
            ID = R.raw.chime;
        
        else if (type == AlertType.Custom1)
            ID = 1;
        
        else if (type == AlertType.Custom2)
            ID = 2;
        
        else if (type == AlertType.Custom3)
            ID = 3;
        
        else return;
        
        // Playback still depends on the sound-enabled preference.
        this.playSound(ID);
    }
    
    /**
     * Plays the system-preferred auditory alert.
     */
    public void playAlert() {
        this.playAlert(this.alertType);
    }
    
    
    /**
     * Gets the activity of the class.
     * @return the active activity, often null
     */
    public Activity getActivity() {
        return activity;
    }
    
    /**
     * Sets the activity of the class.
     * @param value the new activity, often null
     */
    public void setActivity(Activity value) {
        activity = value;
    }
    
    /**
     * Copies one file to another location.
     * @param source source file.
     * @param destination destination file.
     */
    public static void copyFile(File source, File destination) {
            
        // Reads the whole source into one buffer sized by its length and writes it in one call.
        // Any IOException is swallowed, so the caller gets no signal of whether the copy happened.
        InputStream in = null;
        OutputStream out = null;
        byte[] buf;
        
        try {

            in = new FileInputStream(source);

            if (in != null) {

                out = new FileOutputStream(destination);
                buf = new byte[(int)source.length()];

                in.read(buf);
                out.write(buf);
            }
        } 

        catch (IOException ex) {

            if(in != null) { 

                try {
                    in.close();
                } catch (IOException ex2) {}
            }

            if(out != null) {

                try {
                    out.close();
                } catch (IOException ex2) {}
            }
        } 
        
        finally {
            
            if(in != null) { 

                try {
                    in.close();
                } catch (IOException ex2) {}
            }

            if(out != null) {

                try {
                    out.close();
                } catch (IOException ex2) {}
            }
        }
    }
    
    /**
     * Used for converting between units of readings.
     * @param readingValue the actual depth reading value in preference units.
     * @param preferredConversionScalar the preferred unit value.
     * @param currentUnit the actual units in which the reading value is specified.
     * @param preferredUnit the preferred unit.
     * @return the readingValue converted to the preferred unit.
     */
    public static float convertUnit(float readingValue, float preferredConversionScalar,
            Unit currentUnit, Unit preferredUnit) {
        
        // Starts as the input, so a pair the branches below don't handle, such as DigiNative to
        // DigiNative, returns the value unchanged. Feet and meters share one formula, and
        // preferredConversionScalar alone decides which unit results. Example with value 50000 and
        // scalar 2: Foot gives 50000*2/100000 = 1.0, Inch 12.0, Millimeter 1000.0, DigiEnglish
        // 10000 and DigiMetric 12500. The last two ignore the scalar.
        float result = readingValue;

        // convert from native digi units to some value
        if(currentUnit == Unit.DigiNative) {

            // The empty marker yields 0 for every target unit, before any scaling, so it is never
            // multiplied by the scalar.
            if(readingValue == Reading.EMPTY_VALUE)
                result = 0;

            // convert from digi units to feet
            else if(preferredUnit == Unit.Foot) 
                result = (readingValue * preferredConversionScalar) / 100000.0f;

            // convert from digi units to meters
            else if(preferredUnit == Unit.Meter)
                result = (readingValue * preferredConversionScalar) / 100000.0f;

            // convert from digi units to inches
            else if(preferredUnit == Unit.Inch)
                result = ((readingValue * preferredConversionScalar) * 12.0f) / 100000.0f;

            // convert from digi units to millimeters
            else if(preferredUnit == Unit.Millimeter)
                result = ((readingValue * preferredConversionScalar) * 1000.0f) / 100000.0f;

            // convert from digi units to digi units english
            else if(preferredUnit == Unit.DigiEnglish)
                result = readingValue / 5.0f;

            // convert from digi units to digi units metric
            else if(preferredUnit == Unit.DigiMetric)
                result = readingValue / 4.0f;
        }

        // convert from some value to native digi units
        else if(preferredUnit == Unit.DigiNative)  {

            // Each branch here inverts its counterpart above. With scalar 2, 1.0 Foot gives
            // 100000/2 = 50000 native units, and 1000 Millimeter gives 100*1000/2 = 50000. Because
            // this is float arithmetic, a scalar of 0 yields infinity or NaN rather than an
            // exception.
            if(currentUnit == Unit.DigiEnglish) 
                result = readingValue * 5.0f;

            else if(currentUnit == Unit.DigiMetric) 
                result = readingValue * 4.0f;

            else if(currentUnit == Unit.Foot)
                result = (readingValue * 100000.0f) / preferredConversionScalar;

            else if(currentUnit == Unit.Inch)
                result = (readingValue * 100000.0f) / (preferredConversionScalar * 12.0f);

            else if(currentUnit == Unit.Meter)
                result = (readingValue * 100000.0f) / preferredConversionScalar;

            else if(currentUnit == Unit.Millimeter)
                result = (100.0f * readingValue) / preferredConversionScalar;
        }

        // convert from some value to some other value
        else {
            // Two non-native units convert by way of native units, using the same scalar in both
            // steps. Example with scalar 2: 12 Inch becomes 12*100000/24 = 50000 native, then 1.0
            // Foot. Each step is float arithmetic and may round.
            readingValue = convertUnit(readingValue, preferredConversionScalar, 
                currentUnit, Unit.DigiNative);
            
            result = convertUnit(readingValue, preferredConversionScalar, 
                Unit.DigiNative, preferredUnit);
        }
        
        return result;
    }
    
    /**
     * A null user name means logged out, while an empty string still counts as logged in.
     * logIn(null) logs the user out.
     */
    public boolean isLoggedIn() {
        return userName != null;
    }
    
    public void logIn(String value) {
        userName = value;
        storageManager.putObject("user_name", value);
    }
    
    public String getUserName() {
        return userName;
    }
    
    /**
     * Gets the very first reading in an inclinometer file, for comparison with a later one.
     * @param inclinometer the inclinometer file of the reading.
     * @return the first Reading object in the inclinometer file, or null while it holds fewer
     * than two readings.
     */
    public Reading getFirstReading(Inclinometer inclinometer) {
        
        Reading reading = null;
        List<Reading> readings = inclinometer.readings;
        
        if (readings != null && readings.size() >= 2) 
            reading = readings.get(0);
        
        return reading;
    }

    /**
     * Gets the very last reading in an inclinometer file.
     * @param inclinometer the inclinometer of the reading
     * @return the last Reading object in the inclinometer file.
     */
    public Reading getLastReading(Inclinometer inclinometer) {
        
        Reading reading = null;
        List<Reading> readings = inclinometer.readings;
        
        // Returns null when the list is null or empty.
        if (readings != null && readings.size() >= 1) 
            reading = readings.get(readings.size() - 1);
        
        return reading;
    }

    /**
     * Gets the second-to-last reading in an inclinometer file.
     * @param inclinometer the inclinometer of the reading.
     * @return the second-to-last reading in the inclinometer file.
     */
    public Reading getSecondToLastReading(Inclinometer inclinometer) {
        
        Reading reading = null;
        List<Reading> readings = inclinometer.readings;
        
        // Null unless there are at least two readings.
        if (readings != null && readings.size() >= 2) 
            reading = readings.get(readings.size() - 2);
        
        return reading;
    }
    
    /**
     * Opens an inclinometer file for reading raw file data.
     * @param inclinometer the inclinometer whose file to open.
     * @return an InputStream for the inclinometer file.
     */
    public InputStream openInclinometerFile(Inclinometer inclinometer) {
        return inclinometerManager.openInclinometerFile(inclinometer);
    }
    
    public void setTransferEmailAddresses(String[] emails) {
        transferEmailAddresses = emails;
        storageManager.putObject("transfer_email_addresses", transferEmailAddresses);
    }
    
    public void emailPendingFiles(Context context) {
        
        String[] emails = this.getTransferEmailAddresses();
        // With no transfer addresses, nothing is sent and no chooser appears.
        if (emails == null || emails.length == 0) return;
        
        // Sends the file via email by allowing the user to 
        // choose the email service of their choice.
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Inclinometer Files");
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        
        ArrayList<Uri> URIs = new ArrayList<Uri>();
        File outboxDirectory = inclinometerManager.getOutboxDirectory();
        Uri uri;
        
        // Only plain files in the outbox are attached, and subdirectories are skipped. An empty
        // outbox still opens the chooser, with no attachments.
        for (File file : outboxDirectory.listFiles()) {
            
            if (!file.isDirectory()) {
                uri = Uri.parse("file://" + file.getAbsolutePath());
                URIs.add(uri);
            }
        }
        
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, URIs);
      
        // The user picks the mail app from the chooser. The outbox is not cleared here.
        context.startActivity(Intent.createChooser(intent, "Send E-Mail"));
    }
    
    /**
     * Clears the outbox of pending surveys.
     */
    public void clearOutbox() {
        inclinometerManager.clearOutbox();
    }
    
    /**
     * Uses the application identifier string resource (R.string.app_identifier)
     * to generate an application-wide unique URI.
     * @param action the action part of the URI.
     * @return the unique URI.
     */
    public Uri getAppUri(String action) {
        
        Resources resources = DigitiltReaderApp.getShared().getResources();
        String appIdentifier  = resources.getString(R.string.app_identifier);
        
        return Uri.parse(appIdentifier + "://" + action);
    }
    
    /**
     * Sends a notification that a setting has been changed after a protected
     * setter mutates it.
     * @param action the particular setting that has changed.
     */
    protected void broadcastSettingChanged(String action) {
        // The intent carries only the action, not the new value, so receivers must read the
        // setting back through the getters. It is sent through the application context, so it
        // works without an activity.
        DigitiltReaderApp.getShared().sendBroadcast(
                new Intent(action));
    }
    
    /**
     * Sets the theme preference of the Reader.
     * @param theme the new theme of the Reader.
     */
    public void setTheme(Theme theme) {
        // The theme manager is updated first, then the choice is persisted under "theme", which
        // the constructor reads with Light as the default.
        themeManager.setTheme(theme);
        storageManager.putObject("theme", theme);
    }
    
    /**
     * Gets the theme preference of the Reader.
     * @return the current theme of the Reader.
     */
    public Theme getTheme() {
        return themeManager.getTheme();
    }
    
    /**
     * Applies the theme preference to a context.
     * @param context the context to theme.
     */
    public void applyTheme(Context context) {
        themeManager.applyTheme(context);
    }
    
    public void deleteInclinometer(Inclinometer inclinometer) {
        inclinometerManager.deleteInclinometer(inclinometer);
    }
    
    /**
     * Ends a survey and commits the survey file to storage.
     * @param inclinometer the survey file to commit.
     * @param realTarget the new reading to stamp with the current date, may be null.
     */
    public void finishSurvey(Inclinometer inclinometer, Reading realTarget) {

        // The reading gets the finish time as its date, replacing any earlier one, before the
        // manager commits it.
        if (realTarget != null) realTarget.date = new Date();
        
        this.inclinometerManager.finishSurvey(inclinometer, realTarget);
    }
    
    public Reading getIncompleteReadingForInclinometer(Inclinometer inclinometer) {
        return inclinometerManager.getIncompleteReadingForInclinometer(inclinometer);
    }
    
    public void deleteIncompleteSurveyForInclinometer(Inclinometer inclinometer) {
        inclinometerManager.deleteIncompleteSurveyForInclinometer(inclinometer);
    }
    
    public Inclinometer refreshInclinometer(Inclinometer target) {
        return this.inclinometerManager.refreshInclinometer(target);
    }
    
    public List<Inclinometer> getInclinometers() {
        return this.inclinometerManager.getInclinometers();
    }
    
    public void saveInclinometer(Inclinometer inclinometer) {
        this.inclinometerManager.saveInclinometer(inclinometer);
    }
    
    public void saveReading(Inclinometer inclinometer, Reading reading) {
        this.inclinometerManager.saveReading(inclinometer, reading);
    }
    
    public void start() { 
        Log.i("DigitiltReader", "Start");
        // start and stop only enable or disable the probe connection manager.
        connectionManager.enable(); 
    }
    
    public void stop() { 
        Log.i("DigitiltReader", "Stop");
        connectionManager.disable();
    }
    
    public static boolean isNetworkAvailable() {
        
        ConnectivityManager manager = (ConnectivityManager)DigitiltReaderApp.
                getShared().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Any active network counts as available; its connection state is not checked.
        return manager.getActiveNetworkInfo() != null;
    }
    
    /**
     * Gets the user names the user has entered on this device.
     * @return an array of user names in which null entries are replaced by empty strings.
     */
    public String[] getUserNames() {
        
        // Worked cases, with "u1" as the current user: nothing stored gives ["u1"], and with no
        // user it gives [""]. An empty stored list gives ["u1"], or stays empty when there is no
        // user or the name is empty.
        String[] value = storageManager.getStrings("user_names");

        if (value == null || (value.length == 0 && 
            userName != null && userName.length() > 0))
            value = new String[] { userName };
        
        // Replace null entries with empty strings.
        
        int n;
        
        for (n = 0; n < value.length; n++)
            if (value[n] == null) value[n] = "";
        
        return value;
    }
    
    /**
     * Sets the persistent user names.
     * @param value the new user names.
     */
    public void setUserNames(String[] value) {
        storageManager.putObject("user_names", value);
    }
    
    public void setCustomAlert(AlertType type, String path) {
        
        int i;
        
        if (type == AlertType.Custom1) i = 1;
        
        else if (type == AlertType.Custom2) i = 2;
        
        else if (type == AlertType.Custom3) i = 3;
        
        else return;
        
        // The key is built from the enum name, e.g. "custom_alert_Custom1", and getCustomAlert
        // builds it the same way, so renaming a constant loses its stored path. Only Custom1 to
        // Custom3 are stored; other types return with no change.
        this.storageManager.putObject("custom_alert_" + type.toString(), path);
        
        // A null path removes the sound, so playing that alert then fails and is logged. Otherwise
        // the new file's sound replaces the old one under the same key.
        if (path == null) this.sounds.delete(i);
        
        else {
            
            int ID = this.soundPool.load(path, 1);
            this.sounds.put(i, ID);
        }
    }
    
    public String getCustomAlert(AlertType type) {
        return this.storageManager.getString("custom_alert_" + type.toString());
    }
    
    public static boolean isUnitMetric(Unit unit) {
        
        // DigiNative counts as metric; Foot, Inch and DigiEnglish do not.
        return (unit == DigitiltReader.Unit.Meter ||
                unit == DigitiltReader.Unit.Millimeter||
                unit == DigitiltReader.Unit.DigiMetric ||
                unit == DigitiltReader.Unit.DigiNative);
    }
    
    public String getPreferredDeviceName() {
        return storageManager.getString("preferred_device_name");
    }
    
    public void setPreferredDeviceName(String value) {
        storageManager.putObject("preferred_device_name", value);
    }
}
