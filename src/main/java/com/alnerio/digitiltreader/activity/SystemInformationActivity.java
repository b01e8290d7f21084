/*
 * Shows the app version, the connected device name, and probe and reel details read from the
 * hardware. A `SystemInformation` object sends the queries and reports back through `onResponse`,
 * `onCRCFail` and `onTimeout`. Broadcast receivers start the queries when a device connects and
 * clear the fields when it disconnects. A timed-out command is re-sent right away while the
 * activity is enabled, or on the next resume if it was paused. Probe length and units are
 * remembered across responses, so values from separate replies combine into one field.
 */
package com.alnerio.digitiltreader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.OnResponseListener;
import com.alnerio.digitiltreader.core.ProbeConnectionManager;
import com.alnerio.digitiltreader.core.SystemInformation;
import com.alnerio.digitiltreader.model.Response;

public class SystemInformationActivity extends BaseActivity implements OnResponseListener, DialogInterface.OnClickListener
{
	protected TextView nameField;
	protected TextView versionField;
	protected SystemInformation systemInformation;
	protected TextView reelFirmwareField;
	protected TextView probeSerialField;
	protected TextView calibrationDateField;
	protected TextView probeFirmwareField;
	protected TextView probeModelField;
	protected TextView probeLengthField;
	/**
	 * True from create or resume until pause, and after a connect broadcast. It gates the
	 * automatic re-send in `onTimeout`, and a disconnect broadcast turns it off.
	 */
	protected boolean enabled;
	protected boolean timedOut;  // true if the previous command timed out
	protected String length;  // length reading from previous response
	protected String unit;  // units reading from previous response
	
	@Override
	protected int getLayoutID() 
	{
		return R.layout.system_information;
	}
	
	@Override
	protected String getHeaderTitle() 
	{
		return getString(R.string.about_digitilt_system);
	}
	
	@Override
	protected int getMenuLayoutID()
	{
	    return R.menu.close;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		enabled = true;
		
		// A command that timed out while the screen was paused was not re-sent, so it is sent
		// again here.
		if (timedOut)
		{
			systemInformation.sendCommand();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		enabled = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		versionField = (TextView)findViewById(R.id.version_field);
		
		try
		{
			// If the package cannot be found, the version field stays empty.
			versionField.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}

		catch (PackageManager.NameNotFoundException exception) {}
		
		calibrationDateField = (TextView)findViewById(R.id.calibration_date_field);
		probeLengthField = (TextView)findViewById(R.id.probe_length_field);
		probeSerialField = (TextView)findViewById(R.id.probe_serial_field);
		probeModelField = (TextView)findViewById(R.id.probe_model_field);
		probeFirmwareField = (TextView)findViewById(R.id.probe_firmware_field);
		reelFirmwareField = (TextView)findViewById(R.id.reel_firmware_field);
		nameField = (TextView)findViewById(R.id.name_field);
		
		registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// This runs on the broadcast thread, so the UI work is moved to the UI thread.
				enabled = true;
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						nameField.setText(DigitiltReader.getShared().getConnectionManager().getDevice().getName());
						systemInformation.start();
					}
				});
			}
		}, new IntentFilter(ProbeConnectionManager.ACTION_CONNECTED));
		registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Clearing the flag stops timeouts from re-sending. `update(null)` blanks every
				// probe and reel field, and the name field is cleared here as well.
				enabled = false;
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						nameField.setText(null);
						update(null);
					}
				});
			}
		}, new IntentFilter(ProbeConnectionManager.ACTION_DISCONNECTED));
		enabled = true;
		systemInformation = new SystemInformation();
		systemInformation.setOnResponseListener(this);

		if (DigitiltReader.getShared().getConnectionManager().isConnected())
		{
			// The probe queries start even when no device object is available. In that case the
			// name field is simply left unset.
			if (DigitiltReader.getShared().getConnectionManager().getDevice() != null)
			{
				nameField.setText(DigitiltReader.getShared().getConnectionManager().getDevice().getName());
			}
			
			systemInformation.start();
		}
	}

	@Override
	public void onResponse(final Response response) 
	{
		// The callback may come from a non-UI thread, so the update is posted through a view. Only
		// a reply carrying probe firmware clears `timedOut`.
		calibrationDateField.post(new Runnable()
		{
			@Override
			public void run()
			{
				update(response);
				
				if (response.probeFirmware != null)
				{
					timedOut = false;
				}
			}
		});
	}
	
	/**
	 * A null response blanks the probe and reel fields. Otherwise only the values present in the
	 * response overwrite what is shown, and earlier values stay in place.
	 */
	protected void update(Response response)
	{
		if (response == null)
		{
			calibrationDateField.setText(null);
			probeFirmwareField.setText(null);
			probeLengthField.setText(null);
			probeModelField.setText(null);
			probeSerialField.setText(null);			
			reelFirmwareField.setText(null);
		}
		
		else
		{
			if (response.calibrationDate != null)
			{
				calibrationDateField.setText(response.calibrationDate);
			}
			
			if (response.probeFirmware != null)
			{
				probeFirmwareField.setText(response.probeFirmware);
			}
			
			if (response.probeLength != null)
			{
				length = response.probeLength;
			}
			
			if (response.probeUnits != null)
			{
				unit = response.probeUnits;
			}
			
			// Combines the last known length and unit. "30" with "m" shows "30 m", a unit alone
			// shows "m", and if neither has been seen the field is left untouched.
			if (length != null || unit != null)
			{
				StringBuilder builder = new StringBuilder();
				
				if (length != null)
				{
					builder.append(length);
					
					if (unit != null)
					{
						builder.append(" ");
					}
				}

				if (unit != null)
				{
					builder.append(unit);
				}

				probeLengthField.setText(builder.toString());
			}

			if (response.probeModel != null)
			{
				probeModelField.setText(response.probeModel);
			}
			
			if (response.probeSerial != null)
			{
				probeSerialField.setText(response.probeSerial);
			}

			if (response.reelFirmware != null)
			{
				reelFirmwareField.setText(response.reelFirmware);
			}			
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		finish();
	}


	@Override
	public void onCRCFail(final Response response) 
	{
		// A reply that failed its CRC is still displayed, together with a warning toast.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				update(response);
				showToast(getString(R.string.crc_mismatch), Toast.LENGTH_LONG);
			}
		});
	}

	@Override
	public void onTimeout() 
	{
		timedOut = true;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Which fields show "disconnected" depends on what was being fetched. A probe
				// query clears all probe fields and puts the text in the firmware field. Otherwise
				// the reel firmware field gets the text.
				if (systemInformation.isFetchingProbeInformation())
				{
					probeModelField.setText(null);
					probeFirmwareField.setText(getString(R.string.disconnected));
					probeSerialField.setText(null);
					calibrationDateField.setText(null);
					probeLengthField.setText(null);
				}
				
				else
				{
					reelFirmwareField.setText(getString(R.string.disconnected));
				}
			}
		});
		
		// This check and the re-send run on the callback's thread, not in the posted runnable.
		if (enabled)
		{
			systemInformation.sendCommand();
		}
	}
}
