/*
 * Lets the user view and edit the shared reader's diagnostic settings: motion count and motion
 * threshold, stability threshold and sample size, and tap and pull delays. onCreate binds the six
 * fields, fills them from DigitiltReader through load, and attaches validation rules to each
 * field. Choosing the save menu item validates the fields, stores each valid one back into the
 * shared reader, marks the invalid ones, and closes the screen only when all of them passed. The
 * restore button resets the reader's defaults and reloads the fields.
 */
package com.alnerio.digitiltreader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.validation.IntegerRule;
import com.alnerio.digitiltreader.validation.NumberRangeRule;
import com.alnerio.digitiltreader.validation.Rule;
import com.alnerio.digitiltreader.validation.Validator;

import java.util.List;
import java.util.Map;

public class DiagnosticsActivity extends BaseActivity {

	EditText motionCountThresholdField;
	EditText motionThresholdField;
	EditText stabilizationThresholdField;
	EditText stabilizationCountField;
	EditText tapDelayField;
	EditText pullDelayField;

	Validator validator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.motionCountThresholdField = (EditText) this.findViewById(R.id.motion_count_threshold_field);
		this.motionThresholdField = (EditText) this.findViewById(R.id.motion_threshold_field);
		this.stabilizationThresholdField = (EditText) this.findViewById(R.id.stabilization_field);
		this.stabilizationCountField = (EditText) this.findViewById(R.id.stability_count_field);
		this.tapDelayField = (EditText) this.findViewById(R.id.tap_delay_field);
		this.pullDelayField = (EditText) this.findViewById(R.id.pull_delay_field);

		// load must come after the six lookups above, since it writes into those fields.
		this.load();

		this.validator = new Validator();

		// One rule array is shared by all six fields: each must parse as an integer and fall in 0
		// to 999. Building a Rule array of a generic type needs the unchecked suppression.
		@SuppressWarnings("unchecked")
		Rule[] rules = new Rule[] {
				new IntegerRule(),
				new NumberRangeRule(0, 999, 0, null),
		};

		this.validator.add(this.motionCountThresholdField, rules);
		// The motion count is stored as a byte, so it is also held to the byte's range.
		this.validator.add(this.motionCountThresholdField, new NumberRangeRule(0, Byte.MAX_VALUE, 0, null));
		this.validator.add(this.motionThresholdField, rules);
		this.validator.add(this.stabilizationThresholdField, rules);
		this.validator.add(this.stabilizationCountField, rules);
		this.validator.add(this.tapDelayField, rules);
		this.validator.add(this.pullDelayField, rules);

		this.findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DigitiltReader.getShared().restoreDefaultDiagnostics();
				// Reloading makes the fields show the restored values rather than the user's
				// unsaved edits.
				DiagnosticsActivity.this.load();
			}
		});
	}

	/**
	 * Copies the reader's current settings into the text fields. The doubles are cast to int, so a
	 * threshold of 3.7 shows as 3. The delays are held in milliseconds but shown in seconds. The
	 * cast binds before the division, so a tap delay of 2500 becomes 2500 / 1000 = 2.
	 */
	protected void load() {
		this.motionCountThresholdField.setText(
				Integer.toString(DigitiltReader.getShared().getMotionCountThreshold()));
		this.motionThresholdField.setText(
				Integer.toString((int)DigitiltReader.getShared().getMotionThreshold()));
		this.stabilizationThresholdField.setText(
				Integer.toString((int)DigitiltReader.getShared().getStabilityThreshold()));
		this.stabilizationCountField.setText(
				Integer.toString(DigitiltReader.getShared().getStabilitySampleSize()));
		this.tapDelayField.setText(
				Integer.toString((int) DigitiltReader.getShared().getTapDelay() / 1000));
		this.pullDelayField.setText(
				Integer.toString((int) DigitiltReader.getShared().getPullDelay() / 1000));
	}

	@Override
	public int getMenuLayoutID() {
		return R.menu.save;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		// Each field is handled on its own. A valid field is stored even when another field fails,
		// so a save that stays on screen may still have changed some settings.
		if (item.getItemId() == R.id.save_item) {
			// A field counts as invalid when it appears as a key in this map.
			Map<View, List<Rule>> invalids = this.validator.validate();

			View view;

			view = this.motionCountThresholdField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					// Byte.valueOf accepts only -128 to 127, which the field's range rule keeps to.
					DigitiltReader.getShared().setMotionCountThreshold(
							Byte.valueOf(this.motionCountThresholdField.getText().toString()));
				} catch (NumberFormatException e) {}
			}

			view = this.motionThresholdField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					// The integer text is parsed as a double. A parse failure is caught and leaves
					// that setting unchanged.
					DigitiltReader.getShared().setMotionThreshold(
							Double.valueOf(this.motionThresholdField.getText().toString()));
				} catch (NumberFormatException e) {}
			}

			view = this.stabilizationCountField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					DigitiltReader.getShared().setStabilitySampleSize(
							Integer.valueOf(this.stabilizationCountField.getText().toString()));
				} catch (NumberFormatException e) {}
			}

			view = this.stabilizationThresholdField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					DigitiltReader.getShared().setStabilityThreshold(
							Double.valueOf(this.stabilizationThresholdField.getText().toString()));
				} catch (NumberFormatException e) {}
			}

			view = this.tapDelayField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					// Seconds typed by the user go back to milliseconds, so 5 is stored as 5000. A
					// delay that load showed as 2 from 2500 ms is saved back as 2000.
					DigitiltReader.getShared().setTapDelay(
							Long.valueOf(this.tapDelayField.getText().toString()) * 1000);
				} catch (NumberFormatException e) {}
			}

			view = this.pullDelayField;
			if (invalids.containsKey(view)) {
				view.setBackgroundResource(R.drawable.invalid_field);
			} else {
				view.setBackgroundResource(R.drawable.black_border_field);
				try {
					DigitiltReader.getShared().setPullDelay(
							Long.valueOf(this.pullDelayField.getText().toString()) * 1000);
				} catch (NumberFormatException e) {}
			}

			// Returning false keeps the screen open with the invalid fields marked.
			if (invalids.size() > 0) {
				return false;
			}

			this.finish();
		}

		// Other menu items return true after the superclass has handled them.
		return true;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.diagnostics;
	}

	@Override
	protected String getHeaderTitle() {
		return this.getString(R.string.survey_control);
	}
}
