package com.alnerio.digitiltreader.core;

import android.bluetooth.BluetoothSocket;

import com.alnerio.digitiltreader.model.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Talks to the reel and probe over a connected RFCOMM socket. The thread itself reads reply lines
 * for as long as the link lasts; each request is written by its caller, who then waits for the
 * next reply line and gets the answer on its own thread.
 *
 * Wire format: a request is a command word and END, e.g. "RD\n". A reply is the command word,
 * each field after a SEPARATOR, then CRC_MARK, four hex digits of the CRC and END, e.g.
 * "RD,+01234,-00567*1A2B\n". The CRC is CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over
 * every character before CRC_MARK.
 */
public class CommandThread extends Thread {

	public static final String READING = "RD";
	public static final String PROBE_INFORMATION = "PI";
	public static final String REEL_INFORMATION = "RI";
	public static final String CALIBRATION_INFORMATION = "CI";
	public static final String BATTERY_VOLTAGE = "BV";
	public static final String SEPARATOR = ",";
	public static final char CRC_MARK = '*';
	public static final char END = '\n';
	/** Milliseconds to wait for a reply before the request times out. */
	public static final long TIMEOUT = 2000;

	/**
	 * Called after a request's own listener when a request times out.
	 */
	public interface OnTimeoutListener {
		void onTimeout();
	}

	public static int crc(String text) {
		int crc = 0xFFFF;
		for (int i = 0; i < text.length(); i++) {
			crc ^= (text.charAt(i) & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * Builds a whole reply line from its command word and fields.
	 */
	public static String frame(String command, String... fields) {
		StringBuilder body = new StringBuilder(command);
		for (String field : fields) {
			body.append(SEPARATOR).append(field);
		}
		return body.toString() + CRC_MARK + String.format("%04X", crc(body.toString())) + END;
	}

	protected InputStream input;
	protected OutputStream output;
	protected final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	protected final Object commandLock = new Object();
	protected volatile boolean running = true;
	protected OnTimeoutListener onTimeoutListener;
	protected String probeSerial;

	public CommandThread(BluetoothSocket socket) throws IOException {
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			int c;
			while (running && (c = input.read()) != -1) {
				if (c == END) {
					replies.add(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			DigitiltReader.log(Level.INFO, "Link closed: " + e);
		}
		running = false;
	}

	public void cancel() {
		running = false;
		try {
			input.close();
		} catch (IOException e) {}
		interrupt();
	}

	public void setOnTimeoutListener(OnTimeoutListener listener) {
		onTimeoutListener = listener;
	}

	public String getProbeSerial() {
		return probeSerial;
	}

	public void getReading(OnResponseListener listener) {
		send(READING, listener);
	}

	public void getProbeInformation(OnResponseListener listener) {
		send(PROBE_INFORMATION, listener);
	}

	public void getReelInformation(OnResponseListener listener) {
		send(REEL_INFORMATION, listener);
	}

	public void getCalibrationInformation(OnResponseListener listener) {
		send(CALIBRATION_INFORMATION, listener);
	}

	public void getBatteryVoltage(OnResponseListener listener) {
		send(BATTERY_VOLTAGE, listener);
	}

	/**
	 * Sends one command and answers the listener on the calling thread. Only one command is out
	 * at a time; a reply that came too late for an earlier command is dropped.
	 */
	protected void send(String command, OnResponseListener listener) {
		String reply = null;
		synchronized (commandLock) {
			replies.clear();
			try {
				output.write((command + END).getBytes("US-ASCII"));
				output.flush();
				reply = replies.poll(TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (IOException e) {
				DigitiltReader.log(Level.WARNING, "Command failed: " + e);
			} catch (InterruptedException e) {}
		}

		if (reply == null) {
			listener.onTimeout();
			OnTimeoutListener timeoutListener = onTimeoutListener;
			if (timeoutListener != null) {
				timeoutListener.onTimeout();
			}
			return;
		}

		int mark = reply.lastIndexOf(CRC_MARK);
		String body = mark < 0 ? reply : reply.substring(0, mark);
		String[] fields = body.split(SEPARATOR, -1);
		Response response = parse(command, fields);
		boolean valid = fields[0].equals(command) && (reply + END).equalsIgnoreCase(frame(body));

		if (valid) {
			if (command.equals(PROBE_INFORMATION)) {
				probeSerial = response.probeSerial;
			}
			listener.onResponse(response);
		} else {
			listener.onCRCFail(response);
		}
	}

	protected static Response parse(String command, String[] fields) {
		Response response = new Response();
		if (command.equals(READING)) {
			response.a = field(fields, 1);
			response.b = field(fields, 2);
		} else if (command.equals(PROBE_INFORMATION)) {
			response.probeSerial = field(fields, 1);
			response.probeModel = field(fields, 2);
			response.probeFirmware = field(fields, 3);
			response.probeType = field(fields, 4);
			response.probeUnits = field(fields, 5);
			response.probeLength = field(fields, 6);
			response.calibrationDate = field(fields, 7);
			response.sensorType = field(fields, 8);
		} else if (command.equals(REEL_INFORMATION)) {
			response.reelFirmware = field(fields, 1);
		} else if (command.equals(CALIBRATION_INFORMATION)) {
			response.calibrationDate = field(fields, 1);
		} else if (command.equals(BATTERY_VOLTAGE)) {
			response.battery = field(fields, 1);
		}
		return response;
	}

	protected static String field(String[] fields, int index) {
		return index < fields.length ? fields[index] : null;
	}
}
