/*
 * Keeps one RFCOMM link to a probe chosen from the bonded Bluetooth devices. The constructor
 * registers an ACL-disconnect receiver and starts a BluetoothThread. That thread scans the bonded
 * devices, first for the stored preferred name and then for names starting with a configured
 * prefix, and calls connect() on each match. connect() opens the socket, starts a CommandThread
 * and keeps the device only if a reel-information request gets a response. disconnect() clears the
 * shared fields, broadcasts ACTION_DISCONNECTED and starts a new search while enabled. The request
 * methods pass through to the current CommandThread.
 */
package com.alnerio.digitiltreader.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.model.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

public class ProbeConnectionManager {
	public final static String ACTION_CONNECTED = "ACTION_CONNECTED";
	public final static String ACTION_DISCONNECTED = "ACTION_DISCONNECTED";

	protected BluetoothAdapter adapter;
	/**
	 * The search thread; setUpBluetooth() replaces it only once it reports finished, or after
	 * disconnect() or disable() has cleared it.
	 */
	protected BluetoothThread connectionThread;
	/**
	 * Command thread on the open socket; while it or clientSocket is non-null, connect() refuses
	 * new attempts.
	 */
	protected CommandThread connection;
	protected BluetoothSocket clientSocket;
	protected BluetoothDevice probeDevice;
	/**
	 * When false, disconnect() cancels the search instead of restarting it.
	 */
	protected boolean enabled = true;
	
	protected UUID uuid;
	
	public BluetoothDevice getDevice()
	{
		return probeDevice;
	}
	
	public ProbeConnectionManager()
	{		
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Service UUID read from resources, used by connect() to open the RFCOMM socket.
		uuid = UUID.fromString(DigitiltReaderApp.getShared().getResources().getString(R.string.bluetooth_uuid));
		
		// Register ACL disconnect receiver
		BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(probeDevice != null && probeDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
					disconnect();
			}
		};
		// Only the linked probe's ACL disconnect runs disconnect(); other devices, and the one a
		// connect() is still testing, are left alone.
		DigitiltReaderApp.getShared().registerReceiver(deviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        
		setUpBluetooth();
	}
	
	protected void setUpBluetooth()
	{
		// Skips the search when there is no adapter, a live link exists, or an earlier search
		// thread has not finished, so at most one thread searches at a time.
		if(adapter == null || isConnected() || (connectionThread != null && !connectionThread.isFinished()))
    		return;
    	
    	DigitiltReader.log(Level.INFO, "Set Up Bluetooth");
    	connectionThread = new BluetoothThread();
    	connectionThread.start();
	}

	protected class BluetoothThread extends Thread
	{	
		protected boolean active;
		protected boolean finished;
		
		public BluetoothThread()
		{
			active = true;
		}
		
		public boolean isFinished()
		{
			return finished;
		}
		
		public void run()
		{
			if(!active)
				return;
			
	    	// Prefixes and preferred name are read once per run, so a name stored during this loop
	    	// is not seen until a new thread starts.
	    	String[] bluetoothPrefixes = DigitiltReaderApp.getShared().getResources().getStringArray(R.array.bluetooth_prefixes);
			String preferredDeviceName = DigitiltReader.getShared().getPreferredDeviceName();
			
			// Each pass reads the bonded set again, so devices paired while searching are picked
			// up on a later pass.
			while(active)
			{
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				
				if(preferredDeviceName != null)
				{
					Iterator<BluetoothDevice> i = pairedDevices.iterator();
					
					while(i.hasNext())
					{
						BluetoothDevice device = i.next();
	
						if(!active)
							return;
						
						// Only the first bonded device with the preferred name is tried; if that
						// attempt fails, the break falls through to the prefix scan.
						if(!device.getName().equals(preferredDeviceName))
							continue;
	
						if(connect(device))
						{
							handleConnected();
							return;
						}
						
						break;
					}
				}
				
				Iterator<BluetoothDevice> i = pairedDevices.iterator();
				
				while(i.hasNext() && active)
				{
					BluetoothDevice device = i.next();
	
					for(String prefix : bluetoothPrefixes)
					{
						// indexOf(prefix) == 0 means the name starts with that prefix.
						if(device.getName().indexOf(prefix) == 0)
						{
							if(!active)
								return;
							
							if(connect(device))
							{
								handleConnected();
								return;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Runs on the search thread after connect() succeeded. A command timeout then drops the
		 * link, the name is stored so the next search tries it first, and finished lets
		 * setUpBluetooth() start a later thread.
		 */
		protected void handleConnected()
		{
			DigitiltReader.log(Level.INFO, "Connected");
			connection.setOnTimeoutListener(new CommandThread.OnTimeoutListener() {
				@Override
				public void onTimeout() {
					disconnect();
				}
			});
			DigitiltReaderApp.getShared().sendBroadcast(new Intent(ACTION_CONNECTED));
			DigitiltReader.getShared().setPreferredDeviceName(probeDevice.getName());
			finished = true;
		}
		
		/**
		 * Only clears the flag; the loop checks it between devices, so an attempt already inside
		 * connect() runs to its end.
		 */
		public void cancel()
		{
			active = false;
		}
	}
	
	protected boolean connect(BluetoothDevice device)
	{
		// A non-null connection or clientSocket means a link or attempt is already open, so a
		// second attempt is refused.
		if(device == null || !adapter.isEnabled() || connection != null || clientSocket != null)
			return false;
    	
		DigitiltReader.log(Level.INFO, "Connecting to " + device.getName() + " (" + device.getAddress() +")");
		// Kept here as well, since disconnect() on another thread may clear the fields meanwhile.
		BluetoothSocket socket;
		CommandThread command;
    	try {
    		// clientSocket is set before the blocking connect() so a disconnect() from another
    		// thread can close the half-open socket.
    		clientSocket = socket = device.createRfcommSocketToServiceRecord(uuid);
    		socket.connect();
    		
    		// The command thread must run before the test request, since getReelInformation()
    		// forwards through connection.
    		connection = command = new CommandThread(socket);
    		command.start();
    	} catch(IOException e) {
    		DigitiltReader.log(Level.WARNING, "Failed to connect with the probe: " + device.getName() + " (" + device.getAddress() + ") (" + e.toString() + ")");
    		clientSocket = null;
    		return false;
    	}    	

		// Test if this connection is to a valid Digitilt probe by requesting reel information
    	final OutputParameter<Boolean> result = new OutputParameter<Boolean>();
    	final Object lock = new Object();
    	result.value = false;
    	getReelInformation(new OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				result.value = true;
				synchronized(lock) {
					lock.notify();
				}
			}
			
			@Override
			public void onCRCFail(Response response) {
				synchronized(lock) {
					lock.notify();
				}
			}
			
			@Override
			public void onTimeout() {
				synchronized(lock) {
					lock.notify();
				}
			}
		});
    	// Blocks the search thread until the reel request answers, fails its CRC or times out; the
    	// wait is bounded, since a failure may have notified before it began. Only a real response
    	// marks the device as a probe, and only while no disconnect() has dropped the link meanwhile.
    	DigitiltReader.log(Level.INFO, "Waiting for reel");
		try {
	    	// If the response already arrived before this check, the wait is skipped.
	    	if(!result.value)
	    	{
				synchronized(lock) {
		    		// An interrupt ends the wait early; result keeps whatever value the listener
		    		// set.
		    		lock.wait(CommandThread.TIMEOUT);
	    		}
		    }
		} catch (InterruptedException e) { }
		DigitiltReader.log(Level.INFO, "Done waiting for reel");

    	// connection == command confirms that disconnect() has not cleared the field during the
    	// wait.
    	if(result.value && connection == command)
    	{
    		this.probeDevice = device;
    		DigitiltReader.log(Level.INFO, "Connected to " + device.getName() + " (" + device.getAddress() +")");
    		return true;
    	} else {
    		// Cleanup uses the locals because the fields may already be null; clientSocket is
    		// cleared in finally even if close() throws.
    		command.cancel();
			connection = null;
			try {
				socket.close();
			} catch(IOException dc) {
			} finally {
				clientSocket = null;
			}
    		return false;
    	}
	}

	/**
	 * Reached from the ACL receiver, the command timeout listener and disable().
	 */
	protected void disconnect()
	{
		DigitiltReader.log(Level.INFO, "Disconnected");

		// Nothing to do when no socket is open
		if(clientSocket == null)
			return;
		
    	if(connection != null)
    	{
    		connection.cancel();
    		connection = null;
    	}
    	
		if(clientSocket != null)
		{
			try {
				clientSocket.close();
			} catch(IOException e) {
			}
			clientSocket = null;
		}
		
		// Clearing probeDevice makes the ACL receiver ignore later events for this device.
		probeDevice = null;
    	
		DigitiltReaderApp.getShared().sendBroadcast(new Intent(ACTION_DISCONNECTED));
		
		// While enabled, a new search starts at once so the probe reconnects when it comes back in
		// range.
		if(enabled)
			setUpBluetooth();
		else if(connectionThread != null)
		{
    		connectionThread.cancel();
    		connectionThread = null;
		}
	}
	
	public boolean isConnected()
	{
		// A link counts only while the socket exists and its command thread is still running.
		return clientSocket != null && connection != null && connection.isAlive();
	}
	
	public void getReading(OnResponseListener listener)
	{
		// With no connection the request is not sent and the listener is never called.
		if(connection != null)
			connection.getReading(listener);
	}
	
	public void getCalibrationInformation(OnResponseListener listener)
	{
		if(connection != null)
			connection.getCalibrationInformation(listener);		
	}
	
	public void getProbeInformation(OnResponseListener listener)
	{
		if(connection != null)
			connection.getProbeInformation(listener);		
	}

	public void getReelInformation(OnResponseListener listener)
	{
		if(connection != null)
			connection.getReelInformation(listener);		
	}

	public void getBatteryVoltage(OnResponseListener listener)
	{
		if(connection != null)
			connection.getBatteryVoltage(listener);		
	}	
	
	public String getProbeSerial()
	{
		return connection == null ? null : connection.getProbeSerial();
	}
	
	public void enable()
	{
		enabled = true;
		setUpBluetooth();
	}
	
	public void disable()
	{
		// enabled is cleared before disconnect() so it cancels the search rather than restarting
		// it.
		enabled = false;
		disconnect();
		// disconnect() stops the search only when a socket was open, so a search still running
		// without one is told to stop here.
		if(connectionThread != null)
		{
			connectionThread.cancel();
			connectionThread = null;
		}
	}
}
