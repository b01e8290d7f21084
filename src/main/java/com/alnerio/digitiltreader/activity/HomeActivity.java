/*
 * Runs the home screen, which sends the user to the inclinometer list, plots, data transfer and a
 * QR scanner, and turns their results into recording or plotting. The buttons start other screens
 * by app URI, and onActivityResult tells the replies apart by request code before it opens the
 * record or plots screen. Recording goes through a connection check. When an unfinished reading
 * exists for the inclinometer, a StartSurvey dialog asks whether to resume it or start over. A
 * broadcast receiver registered in onCreate shows a disconnected dialog if the probe drops while a
 * reading is awaited.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.DigitiltReaderApp;
import com.alnerio.digitiltreader.core.ProbeConnectionManager;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import java.util.List;

/**
 * The main screen of DIGITILT.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes that tell results apart in onActivityResult. The record screen uses
	 * RecordActivity.REQUEST_SURVEY.
	 */
	protected final int REQUEST_SCANNER = 349875389;
	protected final int REQUEST_LOG_IN = 346887435;
	protected final int REQUEST_INCLINOMETER_LIST_FOR_SURVEY = 8098342;
	protected final int REQUEST_INCLINOMETER_LIST_FOR_PLOT = 23596323;

	protected ImageButton plotsButton;
	protected ImageButton listButton;
	protected ImageButton scannerButton;
	protected ImageButton sendButton;

	@Override
	protected int getLayoutID() {
		return R.layout.home;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DigitiltReaderApp.getShared().setHomeActivity(this);

		this.plotsButton = (ImageButton)this.findViewById(R.id.plots_button);
		this.plotsButton.setOnClickListener(this);

		this.listButton = (ImageButton)this.findViewById(R.id.installation_button);
		this.listButton.setOnClickListener(this);

		this.sendButton = (ImageButton)this.findViewById(R.id.send_button);
		this.sendButton.setOnClickListener(this);

		this.scannerButton = (ImageButton)this.findViewById(R.id.scanner_button);
		this.scannerButton.setOnClickListener(this);

		// The receiver gets every disconnect broadcast but acts only while waitingOnReading is
		// set. It clears the flag before showing anything, so one disconnect during a wait gives
		// one dialog. The dialog work is posted to the UI thread, and any open dialog is hidden
		// before the disconnected one is shown.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!HomeActivity.this.waitingOnReading) { return; }

				HomeActivity.this.waitingOnReading = false;

				HomeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (HomeActivity.this.dialog != null) {
							HomeActivity.this.dialog.hide();
						}

						HomeActivity.this.presentDisconnectedDialog();
					}
				});
			}
		}, new IntentFilter(ProbeConnectionManager.ACTION_DISCONNECTED));
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The plots and list buttons open the same installation list. Only the request code, and
		// the editing flag set to false for plots, decide what is done with the inclinometer the
		// user picks.
		if (view == this.plotsButton) {
			intent.setData(DigitiltReader.getShared().getAppUri("installation_list"));
			intent.putExtra("editing", false);
			this.startActivityForResult(intent, REQUEST_INCLINOMETER_LIST_FOR_PLOT);
		} else if (view == this.listButton) {
			intent.setData(DigitiltReader.getShared().getAppUri("installation_list"));
			this.startActivityForResult(intent, REQUEST_INCLINOMETER_LIST_FOR_SURVEY);
		} else if (view == this.sendButton) {
				// Transfer sends back no result, so it uses startActivity.
				intent.setData(DigitiltReader.getShared().getAppUri("transfer"));
				this.startActivity(intent);
		} else if (view == this.scannerButton) {
			this.launchScanner();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SCANNER) {
				// The scanned text is parsed as CSV. A null or invalid result shows a dialog whose
				// retry button reopens the scanner.
				Inclinometer inclinometer = Inclinometer.fromCSV(intent.getStringExtra("SCAN_RESULT"));
				if (inclinometer == null || !inclinometer.valid) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(this.getString(R.string.invalid_qr_code));
					builder.setPositiveButton(this.getString(R.string.retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE == which) {
								HomeActivity.this.launchScanner();
							}
						}
					});
					builder.setNegativeButton(this.getString(R.string.cancel), null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// If indexOf finds a stored inclinometer equal to the scanned one, the stored
					// instance is the one recorded. An unknown one is saved first. If the stored
					// list is null, nothing happens.
					List<Inclinometer> inclinometers = DigitiltReader.getShared().getInclinometers();
					if (inclinometers != null) {
						int index = inclinometers.indexOf(inclinometer);
						if (index == -1) {
							DigitiltReader.getShared().saveInclinometer(inclinometer);
						} else {
							inclinometer = inclinometers.get(index);
						}

						this.recordInclinometer(inclinometer);
					}
				}
			} else if (requestCode == REQUEST_INCLINOMETER_LIST_FOR_SURVEY) {
				Inclinometer inclinometer = (Inclinometer)intent.getExtras().getSerializable("inclinometer");
				if (inclinometer != null) {
					this.recordInclinometer(inclinometer);
				}
			} else if (requestCode == REQUEST_INCLINOMETER_LIST_FOR_PLOT) {
				Inclinometer inclinometer = (Inclinometer)intent.getExtras().getSerializable("inclinometer");
				if (inclinometer != null) {
					// An inclinometer with null or empty readings has nothing to plot, so an alert
					// is shown instead.
					if (inclinometer.readings == null || inclinometer.readings.size() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(this.getString(R.string.no_readings));
						builder.setMessage(this.getString(R.string.record_some_data));
						builder.setPositiveButton(
								this.getString(R.string.ok),
								null);
						builder.create().show();
					} else {
						intent = new Intent(
								Intent.ACTION_VIEW,
								DigitiltReader.getShared().getAppUri("plots_and_data"));
						intent.putExtra("inclinometer", inclinometer);
						this.startActivity(intent);
					}
				}
			} else if (requestCode == RecordActivity.REQUEST_SURVEY) {
				// After recording, the inclinometer that the record screen returned is passed
				// straight on to the plots screen.
				Intent newIntent = new Intent(
						Intent.ACTION_VIEW,
						DigitiltReader.getShared().getAppUri("plots_and_data"));
				newIntent.putExtra("inclinometer", intent.getSerializableExtra("inclinometer"));
				this.startActivity(newIntent);
			}
		}
	}

	@Override
	protected boolean isThemed() {
		return false;
	}

	/**
	 * Starts the survey only after checkConnection calls back. The callback clears
	 * waitingOnReading. If the user cancelled connecting, it resets cancelledConnect so that the
	 * next attempt is not skipped, then stops.
	 */
	protected void recordInclinometer(final Inclinometer inclinometer) {
		this.checkConnection(new Runnable() {
			@Override
			public void run() {
				HomeActivity.this.waitingOnReading = false;

				if (HomeActivity.this.cancelledConnect) {
					HomeActivity.this.cancelledConnect = false;
					return;
				}

				// With no unfinished reading the record screen opens at once. Otherwise
				// StartSurvey asks whether to resume that reading or discard it.
				Reading reading = DigitiltReader.getShared().getIncompleteReadingForInclinometer(inclinometer);
				if (reading == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("record"));
					intent.putExtra("inclinometer", inclinometer);
					HomeActivity.this.startActivityForResult(intent, RecordActivity.REQUEST_SURVEY);
				} else {
					new StartSurvey(inclinometer, reading);
				}
			}
		}, true);
	}

	protected void launchScanner() {
		// A device that reports no camera gets no scanner and no message.
		if (Camera.getNumberOfCameras() != 0) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					DigitiltReader.getShared().getAppUri("scanner"));
			this.startActivityForResult(intent, REQUEST_SCANNER);
		}
	}

	/**
	 * Builds and shows its dialog in the constructor, so a caller only has to create an instance.
	 * The dialog's listeners keep the instance reachable.
	 */
	protected class StartSurvey
		implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener {

		Inclinometer inclinometer;
		Reading reading;
		View view;
		RadioButton bookmarkButton;
		RadioButton newButton;

		public StartSurvey(Inclinometer inclinometer, Reading reading) {
			this.inclinometer = inclinometer;
			this.reading = reading;
			this.view = HomeActivity.this.getLayoutInflater().inflate(R.layout.start_survey, null);

			this.bookmarkButton = (RadioButton)this.view.findViewById(R.id.bookmark_button);
			this.bookmarkButton.setOnCheckedChangeListener(this);

			this.newButton = (RadioButton)this.view.findViewById(R.id.new_button);
			this.newButton.setOnCheckedChangeListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle(HomeActivity.this.getString(R.string.start_survey));
			builder.setView(this.view);
			builder.setNegativeButton(HomeActivity.this.getString(R.string.cancel), null);
			builder.setPositiveButton(HomeActivity.this.getString(R.string.ok), this);

			builder.create().show();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking one radio button unchecks the other, so at most one stays checked. Events
			// for unchecking are ignored, so the setChecked(false) call does not set off another
			// round.
			if (isChecked) {
				if (buttonView == this.bookmarkButton) {
					this.newButton.setChecked(false);
				} else if (buttonView == this.newButton) {
					this.bookmarkButton.setChecked(false);
				}
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// New deletes the stored incomplete survey. Bookmark passes the unfinished reading
				// on to the record screen. With neither checked, the record screen opens without a
				// reading and nothing is deleted.
				if (this.newButton.isChecked()) {
					DigitiltReader.getShared().deleteIncompleteSurveyForInclinometer(this.inclinometer);
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("record"));
				intent.putExtra("inclinometer", this.inclinometer);
				if (this.bookmarkButton.isChecked()) {
					intent.putExtra("reading", this.reading);
				}
				HomeActivity.this.startActivityForResult(intent, RecordActivity.REQUEST_SURVEY);
			}
		}
	}
}
