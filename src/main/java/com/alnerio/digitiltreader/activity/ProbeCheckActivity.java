/*
 * Shows the probe's live A and B values in a unit the user can cycle by tapping the unit label.
 * onResume starts a ProbeCheck request. Each response updates the two fields on the UI thread and,
 * while enabled is true, starts the next request 300 ms later. CRC failures and timeouts show a
 * toast and retry the same way when the screen is visible. A disconnect broadcast clears enabled
 * and shows a dialog whose OK button finishes the activity.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReader.Unit;
import com.alnerio.digitiltreader.core.OnResponseListener;
import com.alnerio.digitiltreader.core.ProbeCheck;
import com.alnerio.digitiltreader.core.ProbeConnectionManager;
import com.alnerio.digitiltreader.model.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeCheckActivity extends BaseActivity implements OnResponseListener, View.OnClickListener, DialogInterface.OnClickListener {
	
	/**
	 * Refers to the activity from inside the anonymous receiver, where this would be the receiver.
	 */
	protected ProbeCheckActivity me = this;
	protected ProbeCheck probeCheck = new ProbeCheck();
	protected TextView aField, bField;
	protected TextView unitView;
	protected Unit unit;
	protected List<Unit> units;
	/**
	 * Titles for the unit label, including Foot and Meter, which the toggle cycle does not reach.
	 */
	protected Map<Unit, String> unitTitles;
	/**
	 * Gates the request loop: set on resume, cleared on pause and on disconnect.
	 */
	protected boolean enabled;

	@Override
	protected int getLayoutID() {
		return R.layout.probe_check;
	}
	
	@Override
	protected String getHeaderTitle() {
		return getString(R.string.probe_check);
	}
	
	@Override
	protected int getMenuLayoutID() {
		return R.menu.close;
	}

	public ProbeCheckActivity() {
		super();
		// The listener is registered at construction, before any lifecycle call.
		probeCheck.setOnResponseListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		aField = (TextView) findViewById(R.id.a_field);
		bField = (TextView) findViewById(R.id.b_field);
		
		unitView = (TextView) findViewById(R.id.unit_label);
		unitView.setOnClickListener(this);
		unitView.setTypeface(getFont());
		// Cycle order used by toggleUnit.
		units = Arrays.asList(new Unit[] {
				Unit.Millimeter,
				Unit.Inch,
				Unit.DigiMetric,
				Unit.DigiEnglish,
				Unit.DigiNative
		});
		unitTitles = new HashMap<DigitiltReader.Unit, String>();
		unitTitles.put(Unit.DigiEnglish, getString(R.string.digi_english));
		unitTitles.put(Unit.DigiMetric, getString(R.string.digi_metric));
		unitTitles.put(Unit.DigiNative, getString(R.string.digi_native));
		unitTitles.put(Unit.Foot, getString(R.string.feet));
		unitTitles.put(Unit.Inch, getString(R.string.inch));
		unitTitles.put(Unit.Meter, getString(R.string.meters));
		unitTitles.put(Unit.Millimeter, getString(R.string.mm));
		setUnit(Unit.Millimeter);
		
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				enabled = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(me);
		    	builder.setTitle(getString(R.string.disconnected));
		    	builder.setMessage(getString(R.string.probe_disconnected));
		    	// The activity is the dialog's listener, so OK calls finish.
		    	builder.setPositiveButton(getString(R.string.ok), me);
		    	builder.create().show();
			}
		}, new IntentFilter(ProbeConnectionManager.ACTION_DISCONNECTED));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set before start so that the first response continues the loop.
		enabled = true;
		probeCheck.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The next response or retry sees false and starts no further request.
		enabled = false;
	}
	
	@Override
	public void onResponse(Response response) {
		// The fields are updated even when enabled is false, so the last response still shows.
		update(response);
		if (enabled) {
			// The sleep runs on whichever thread delivers the response; an interruption is ignored
			// and the next request starts anyway.
			try { Thread.sleep(300); } catch (InterruptedException e) {}
			probeCheck.start();
		}
	}
	
	protected void update(final Response response) {
		// Views are touched only inside runOnUiThread, so responses can be delivered from another
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				float interval;
				// The interval is 0.5 for metric units and 2.0 otherwise, and is passed with the
				// raw value to convertAndFormatNumber.
				if (DigitiltReader.isUnitMetric(unit)) {
					interval = 0.5f;
				} else {
					interval = 2.0f;
				}
				String text = RecordActivity.convertAndFormatNumber(response.a, unit, interval);
				aField.setText(text);
				text = RecordActivity.convertAndFormatNumber(response.b, unit, interval);
				bField.setText(text);
			}
		});
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == unitView) {
			toggleUnit();
		}
	}
	
	protected void toggleUnit() {
		// Example: DigiNative at index 4 gives (4 + 1) % 5 = 0, which is Millimeter. A unit
		// outside the list gives indexOf -1, which also wraps to Millimeter.
		setUnit(units.get((units.indexOf(unit) + 1) % units.size()));
	}
	
	protected void setUnit(Unit unit) {
		this.unit = unit;
		unitView.setText(unitTitles.get(unit));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	public void onCRCFail(Response response) {
		// Only while the screen is visible; otherwise no toast is shown and no retry starts, which
		// ends the loop.
		if (isVisible) {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(getString(R.string.crc_mismatch), Toast.LENGTH_LONG);
				}
			});
			retry();
		}
	}

	@Override
	public void onTimeout() {
		if (isVisible) {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(getString(R.string.timeout), Toast.LENGTH_LONG);
				}
			});
			retry();
		}
	}
	
	protected void retry() {
		// Uses the same 300 ms delay as a normal response; nothing starts once enabled is false.
		if (enabled) {
			try { Thread.sleep(300); } catch (InterruptedException e) {}
			probeCheck.start();
		}
	}
	
}
