package com.alnerio.digitiltreader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.CommandThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the inclinometer probe and its cable reel: there is no device here. It is bonded to
 * Robolectric's Bluetooth adapter under a name the app looks for, holds the far end of the shadow
 * RFCOMM socket on one long-lived thread, and answers each command CommandThread sends in
 * CommandThread's format, from the values the run gives it. It can spoil the CRC of its next
 * replies or stay silent.
 */
public class StandInProbe extends Thread {

    public static final String NAME = "Reel 0001";

    public volatile int a;
    public volatile int b;
    public volatile String probeSerial = "P-1234";
    public volatile String probeModel = "Digital probe";
    public volatile String probeFirmware = "2.1";
    public volatile String probeType = "Digital";
    public volatile String probeUnits = "m";
    public volatile String probeLength = "0.5";
    public volatile String calibrationDate = "2015-06-01";
    public volatile String sensorType = "MEMS";
    public volatile String reelFirmware = "1.7";
    public volatile String battery = "85";
    public volatile boolean silent;
    /** Commands answered so far, for a run to wait on. */
    public volatile int commands;
    protected volatile int spoiledReplies;
    protected final InputStream fromApp;
    protected final OutputStream toApp;

    /**
     * Bonds the stand-in under NAME, takes the shared shadow socket and starts answering.
     */
    public static StandInProbe bond() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        StandInProbe probe = new StandInProbe(device.createRfcommSocketToServiceRecord(
                UUID.fromString(RuntimeEnvironment.getApplication().getString(R.string.bluetooth_uuid))));
        probe.start();
        return probe;
    }

    public StandInProbe(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    public void setReading(int a, int b) {
        this.a = a;
        this.b = b;
    }

    /** The next count replies carry a wrong CRC. */
    public void spoilCrc(int count) {
        spoiledReplies = count;
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            while (true) {
                // Polled, since the app writes from short-lived threads and a blocking read on a
                // pipe whose last writer has ended fails.
                if (fromApp.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                char c = (char) fromApp.read();
                if (c != CommandThread.END) {
                    line.append(c);
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                if (!silent) {
                    answer(command);
                }
                commands++;
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the link.
        }
    }

    protected void answer(String command) throws IOException {
        String reply;
        if (command.equals(CommandThread.READING)) {
            reply = CommandThread.frame(command, signed(a), signed(b));
        } else if (command.equals(CommandThread.PROBE_INFORMATION)) {
            reply = CommandThread.frame(command, probeSerial, probeModel, probeFirmware, probeType,
                    probeUnits, probeLength, calibrationDate, sensorType);
        } else if (command.equals(CommandThread.REEL_INFORMATION)) {
            reply = CommandThread.frame(command, reelFirmware);
        } else if (command.equals(CommandThread.CALIBRATION_INFORMATION)) {
            reply = CommandThread.frame(command, calibrationDate);
        } else if (command.equals(CommandThread.BATTERY_VOLTAGE)) {
            reply = CommandThread.frame(command, battery);
        } else {
            return;
        }
        if (spoiledReplies > 0) {
            spoiledReplies--;
            int mark = reply.lastIndexOf(CommandThread.CRC_MARK);
            int crc = Integer.parseInt(reply.substring(mark + 1, mark + 5), 16) ^ 0xFFFF;
            reply = reply.substring(0, mark + 1) + String.format("%04X", crc) + CommandThread.END;
        }
        toApp.write(reply.getBytes("US-ASCII"));
        toApp.flush();
    }

    protected static String signed(int value) {
        return String.format("%+06d", value);
    }
}
