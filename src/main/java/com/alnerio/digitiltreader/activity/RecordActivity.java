package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.OnMotionChangeListener;
import com.alnerio.digitiltreader.core.OnResponseListener;
import com.alnerio.digitiltreader.core.OnStabilityChangedListener;
import com.alnerio.digitiltreader.core.OnValueChangeListener;
import com.alnerio.digitiltreader.core.ProbeConnectionManager;
import com.alnerio.digitiltreader.core.Survey;
import com.alnerio.digitiltreader.core.Theme;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;
import com.alnerio.digitiltreader.model.Response;
import com.alnerio.digitiltreader.view.VerticalProgressBar;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for use when a survey is actually being conducted. It incorporates the {@link Survey}
 * class to perform the actual work of reading the probe, and the {@link DigitiltReader} class to
 * save the results.
 */
public class RecordActivity extends BaseActivity
{
    /**
     * Request code used to designate survey results.
     */
    public static final int REQUEST_SURVEY = 923456;

    /**
     * The vertical progress bar used to select depth for the 0 pass.
     */
    protected VerticalProgressBar depthBar;
    /**
     * The text field used to display the selected depth.
     */
    protected TextView dField;
    /**
     * The text field used to display the depth of the last reading.
     */
    protected TextView lastDepthField;
    /**
     * The text field used to display the A array value.
     */
    protected TextView aField;
    /**
     * The text field used to display the A array checksum value.
     */
    protected TextView aChecksumField;
    /**
     * The text field used to display the label for the A array.
     */
    protected TextView aLabel;
    /**
     * The text field used to display the B array value.
     */
    protected TextView bField;
    /**
     * The text field used to display the B array checksum value.
     */
    protected TextView bChecksumField;
    /**
     * The text field used to display the label for the B array.
     */
    protected TextView bLabel;
    /**
     * The text field used to display the current unit.
     */
    protected TextView unitField;
    /**
     * The button used to increment the selected depth.
     */
    protected ImageButton depthIncrementButton;
    /**
     * The button used to decrement the selected depth.
     */
    protected ImageButton depthDecrementButton;
    /**
     * The vertical progress bar used to select depth for the 180 pass.
     */
    protected VerticalProgressBar depth180Bar;
    /**
     * The text field used to display the pass label.
     */
    protected TextView passLabel;
    /**
     * The main button used to trigger a measurement recording.
     */
    protected Button recordButton;
    /**
     * The view within which the depth selection bar resides.
     */
    protected View barViewContainer;
    /**
     * The list of units that can be usefully used for display in this activity.
     */
    protected List<DigitiltReader.Unit> units;
    /**
     * The unit currently in use for display.
     */
    protected DigitiltReader.Unit unit;
    /**
     * A map of units to the primary label used for display to the user to represent the given unit.
     */
    protected Map<DigitiltReader.Unit, String> unitTitles;
    /**
     * An object representing the current State of the logical progression through the survey.
     */
    protected SurveyState state;
    /**
     * The previously-held value for {@link #state}.
     */
    protected SurveyState oldState;
    /**
     * Flag indicating whether the current set of streamed values are considered stable (within reasonable tolerances).
     */
    protected boolean stable;
    /**
     * The main {@link Survey} object, which handles all the communications fun.
     */
    protected Survey survey;
    /**
     * A Boolean flag indicating whether the survey has begun yet or not.
     */
    protected boolean started;
    /**
     * The Start item in the options menu.
     */
    protected MenuItem startItem;
    /**
     * The Stop item in the options menu.
     */
    protected MenuItem stopItem;
    /**
     * The time of the last recording, used to keep recordings from following each other too quickly.
     */
    protected Date lastRecord;
    /**
     * A Boolean indicating whether data streaming is currently running along the line of {@link Survey#start()} / {@link Survey#stop()}.
     */
    protected boolean enabled;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutID()
    {
        return R.layout.record;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void customizeForTheme()
    {
        if (DigitiltReader.getShared().getTheme() == Theme.Light)
        {
            depthIncrementButton.setImageResource(R.drawable.navigation_expand_dark);
            depthDecrementButton.setImageResource(R.drawable.navigation_collapse_dark);
        } else
        {
            depthIncrementButton.setImageResource(R.drawable.navigation_expand_light);
            depthDecrementButton.setImageResource(R.drawable.navigation_collapse_light);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        survey = new Survey(this);
        survey.setOnResponseListener(new OnResponseListener()
        {
            @Override
            public void onResponse(Response response)
            {
                update(response);
            }

            @Override
            public void onCRCFail(Response response)
            {
                // A CRC failure is acted on only while the activity is visible. It requests a new
                // reading and then reports the mismatch.
                if (isVisible)
                {
                    survey.fetchReading();
                    presentError();
                }
            }

            @Override
            public void onTimeout()
            {
                // Toasts are posted through runOnUiThread, so they work whichever thread the
                // survey calls back on.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast(getString(R.string.timeout), Toast.LENGTH_LONG);
                    }
                });
            }

            protected void presentError()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast(getString(R.string.crc_mismatch), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        survey.setOnStabilityChangedListener(new OnStabilityChangedListener()
        {
            @Override
            public void onStabilityChanged(boolean isStable, boolean changed)
            {
                RecordActivity.this.stable = isStable;
                // Automatic recording on stability happens only in hands-free mode and only during
                // a survey pass, never in correction or choose-depth states.
                if (isStable && (state == SurveyState.Survey0Pass || state == SurveyState.Survey180Pass) && DigitiltReader.getShared().isHandsFree())
                {
                    record(RecordSource.Stable);
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateRecordButtonText();
                    }
                });
            }
        });
        survey.setOnMotionChangeListener(new OnMotionChangeListener()
        {
            @Override
            public void onMotionChange()
            {
                // A movement counts as a Pull only once a reading exists at this depth. That Pull
                // is what advances the depth in record.
                if (survey.hasRecordedReading() && (state == SurveyState.Survey0Pass || state == SurveyState.Survey180Pass))
                {
                    record(RecordSource.Pull);
                }
            }
        });

        passLabel = (TextView) findViewById(R.id.pass_label);
        passLabel.setTypeface(getFont());
        Inclinometer inclinometer = (Inclinometer) getIntent().getSerializableExtra("inclinometer");
        survey.setInclinometer(inclinometer);
        unitTitles = new HashMap<DigitiltReader.Unit, String>();
        if (DigitiltReader.isUnitMetric(survey.getInclinometer().displayUnit))
        {
            units = Arrays.asList(DigitiltReader.Unit.DigiMetric, DigitiltReader.Unit.Millimeter);
            unitTitles.put(DigitiltReader.Unit.Millimeter, getString(R.string.mm));
            unitTitles.put(DigitiltReader.Unit.DigiMetric, getString(R.string.digi_metric));
        } else
        {
            units = Arrays.asList(DigitiltReader.Unit.DigiEnglish, DigitiltReader.Unit.Inch);
            unitTitles.put(DigitiltReader.Unit.DigiEnglish, getString(R.string.digi_english));
            unitTitles.put(DigitiltReader.Unit.Inch, getString(R.string.inch));
        }
        boolean correcting = false;
        // Any "reading_index" other than -1 puts the survey into correction of that reading.
        int idx = getIntent().getIntExtra("reading_index", -1);
        if (idx != -1)
        {
            correcting = true;
            survey.correctReadingAtIndex(idx);
        }
        Reading r = (Reading) getIntent().getSerializableExtra("reading");
        if (r != null)
        {
            survey.setReading(r);
        }
        TextView v = (TextView) findViewById(R.id.title_view);
        v.setText(survey.getInclinometer().site + "-" + survey.getInclinometer().name);
        barViewContainer = findViewById(R.id.bar_view_container);

        dField = (TextView) findViewById(R.id.d_field);
        dField.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // A long press on the depth field toggles between choosing a depth and surveying
                // within the same pass. In Start and Correct states the press is not consumed.
                SurveyState newState;
                if (state == SurveyState.ChooseDepth0Pass)
                {
                    newState = SurveyState.Survey0Pass;
                    resetDelay();
                } else if (state == SurveyState.ChooseDepth180Pass)
                {
                    newState = SurveyState.Survey180Pass;
                    resetDelay();
                } else if (state == SurveyState.Survey0Pass || state == SurveyState.End0Pass)
                {
                    newState = SurveyState.ChooseDepth0Pass;
                } else if (state == SurveyState.Survey180Pass || state == SurveyState.End180Pass)
                {
                    newState = SurveyState.ChooseDepth180Pass;
                } else
                {
                    return false;
                }
                setState(newState);
                if (newState == SurveyState.ChooseDepth0Pass || newState == SurveyState.ChooseDepth180Pass)
                {
                    updateCorrectionLabels();
                }
                return true;
            }
        });
        dField.setTypeface(getFont());

        lastDepthField = (TextView) findViewById(R.id.d_last_field);
        lastDepthField.setTypeface(getFont());

        aLabel = (TextView) findViewById(R.id.a_view);
        aLabel.setTypeface(getFont());

        aField = (TextView) findViewById(R.id.a_field);
        aField.setTypeface(getFont());

        aChecksumField = (TextView) findViewById(R.id.a_checksum_field);
        aChecksumField.setTypeface(getFont());

        depthIncrementButton = (ImageButton) findViewById(R.id.depth_increment_button);
        depthIncrementButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isDialogVisible())
                {
                    incrementDepth();
                }
            }
        });

        depthDecrementButton = (ImageButton) findViewById(R.id.depth_decrement_button);
        depthDecrementButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isDialogVisible())
                {
                    decrementDepth();
                }
            }
        });

        unitField = (TextView) findViewById(R.id.unit_view);
        unitField.setTypeface(getFont());
        unitField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isDialogVisible())
                {
                    toggleUnit();
                }
            }
        });
        setUnit(survey.getInclinometer().displayUnit);

        bLabel = (TextView) findViewById(R.id.b_view);
        bLabel.setTypeface(getFont());

        bField = (TextView) findViewById(R.id.b_field);
        bField.setTypeface(getFont());

        bChecksumField = (TextView) findViewById(R.id.b_checksum_field);
        bChecksumField.setTypeface(getFont());

        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isDialogVisible())
                {
                    record(RecordSource.Tap);
                }
            }
        });
        recordButton.setTypeface(getFont());

        depthBar = (VerticalProgressBar) findViewById(R.id.depth_bar);
        depthBar.setEnabled(false);
        // The step is a fraction of bottomDepth. For example, a depthInterval of 2 with a
        // bottomDepth of 100 gives 0.02 per step.
        depthBar.setInterval(survey.getInclinometer().depthInterval / survey.getInclinometer().bottomDepth);
        depthBar.setProgress(0);
        depthBar.setOnValueChangeListener(new OnValueChangeListener()
        {
            @Override
            public void onValueChange(Object sender, float value)
            {
                // The bar value is inverted: 1 is topDepth and 0 is bottomDepth. For example, with
                // topDepth 2 and bottomDepth 100, a value of 0.5 gives (1 - 0.5) * 98 + 2 = 51.
                updateDepth(((1 - value) * (survey.getInclinometer().bottomDepth - survey.getInclinometer().topDepth) + survey.getInclinometer().topDepth));
            }
        });

        depth180Bar = (VerticalProgressBar) findViewById(R.id.depth_bar_180);
        depth180Bar.setEnabled(false);
        depth180Bar.setInterval(survey.getInclinometer().depthInterval / survey.getInclinometer().bottomDepth);
        depth180Bar.setProgress(0);
        // Both bars share one listener, so dragging either bar updates the same survey depth.
        depth180Bar.setOnValueChangeListener(depthBar.getOnValueChangeListener());

        float d = getIntent().getFloatExtra("depth", Float.NaN);
        boolean mode180 = getIntent().getBooleanExtra("180_mode", false);
        // A saved reading is only examined when no explicit "depth" extra was given. An explicit
        // depth always takes precedence.
        if (r != null && Float.isNaN(d))
        {
            // looking at a saved reading that we're about to continue
            if (r.currentDepth > 0)
            {
                // resume at the saved depth
                d = r.currentDepth;
                mode180 = r.mode180;
            } else
            {
                int findex = -1;

                // look for index in 180 pass
                for (int i = 0; i < r.aData.length; i++)
                {
                    if (r.aData180[i] == Reading.EMPTY_VALUE && r.bData180[i] == Reading.EMPTY_VALUE)
                    {
                        findex = i;
                        mode180 = true;
                    }
                }

                // look for index in 0 pass
                for (int i = 0; i < r.aData.length; i++)
                {
                    if (r.aData[i] == Reading.EMPTY_VALUE && r.bData[i] == Reading.EMPTY_VALUE)
                    {
                        findex = i;
                        mode180 = false;
                    }
                }

                if (findex != -1)
                {
                    // This converts the found index back to a depth. For example, with topDepth 2,
                    // depthInterval 2 and findex 3, d = 2 + 2 * 3 = 8. If neither loop matches, d
                    // stays NaN and the survey starts fresh at Start0Pass.
                    d = survey.getInclinometer().topDepth + (survey.getInclinometer().depthInterval * findex);
                }
            }
        }
        if (mode180)
        {
            // Progress 1 corresponds to topDepth, so a resumed 180 pass shows the 0-pass bar as
            // fully travelled.
            depthBar.setProgress(1);
        }
        // With no depth, the survey starts at Start0Pass even if "reading_index" put it into
        // correction. The Correct states are only reached when a depth is known.
        if (Float.isNaN(d))
        {
            setState(SurveyState.Start0Pass);
        } else
        {
            survey.setDepth(d);
            if (mode180)
            {
                setState(correcting ? SurveyState.Correct180Pass : SurveyState.Survey180Pass);
            } else
            {
                setState(correcting ? SurveyState.Correct0Pass : SurveyState.Survey0Pass);
            }
            setDepth(d);
            toggleEnabled(true);
            updateRecordButtonText();
        }

        registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A disconnect stops streaming but leaves the enabled flag unchanged, so the next
                // onResume starts the survey again.
                survey.stop();

                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                builder.setTitle(getString(R.string.disconnected));
                builder.setMessage(getString(R.string.probe_disconnected));
                builder.setPositiveButton(getString(R.string.ok), null);
                presentDialog(builder.create());
            }
        }, new IntentFilter(ProbeConnectionManager.ACTION_DISCONNECTED));

        findViewById(R.id.unstableButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                survey.overrideValues(new int[]{0, 7, 14});
            }
        });
        findViewById(R.id.stableButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                survey.overrideValues(new int[]{0, 1, 2});
            }
        });
        findViewById(R.id.pullButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                survey.overrideValues(new int[]{-5000, 5000});
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // This relies on the item order in R.menu.survey: stop at index 0 and start at index 1.
        stopItem = menu.getItem(0);
        startItem = menu.getItem(1);
        updateStartStopItems();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMenuLayoutID()
    {
        return R.menu.survey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // logic:
        // for the start item:
        // - show the dialog instead if we've already started the pass
        if ((item.getItemId() == R.id.start_item || item.getItemId() == R.id.stop_item))
        {
            // Start begins the 0 pass directly only before anything has started and while
            // streaming is off. Every other Start or Stop selection opens the pause dialog.
            if (item.getItemId() == R.id.start_item && !started && !enabled)
            {
                setState(SurveyState.Survey0Pass);
            } else
            {
                // The constructor builds and presents the dialog itself, so the instance does not
                // need to be kept.
                new PauseSurvey();
            }
        }
        return true;
    }

    /**
     * A method used to toggle the {@link #enabled} state, and start and stop the streaming of data from the scope accordingly.
     *
     * @param en the new state
     */
    protected void toggleEnabled(boolean en)
    {
        enabled = en;
        if (enabled)
        {
            survey.start();
        } else
        {
            survey.stop();
        }
        updateStartStopItems();
    }

    /**
     * Logic for enabling and disabling the Pause and Start options in the menu.
     */
    protected void updateStartStopItems()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Start is offered only when streaming is off in a survey, choose-depth or
                // correction state. Start and End states always show Stop.
                if (!enabled && state != SurveyState.Start0Pass && state != SurveyState.End0Pass && state != SurveyState.Start180Pass && state != SurveyState.End180Pass)
                {
                    // toggleEnabled can run from onCreate before the menu exists, so the items may
                    // still be null here.
                    if (stopItem != null)
                    {
                        stopItem.setVisible(false);
                        startItem.setVisible(true);
                    }
                } else if (startItem != null)
                {
                    startItem.setVisible(false);
                    stopItem.setVisible(true);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // onPause and onStop stop streaming but leave the enabled flag set, so streaming resumes
        // here.
        if (enabled)
        {
            survey.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop()
    {
        super.onStop();
        survey.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        survey.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        super.onPause();
        survey.stop();
    }

    /**
     * Toggles the current unit to whichever is next in the {@link #units} list.
     */
    protected void toggleUnit()
    {
        // This cycles through the list. If the current unit is not in the list, indexOf returns -1
        // and the toggle lands on the first entry.
        setUnit(units.get((units.indexOf(unit) + 1) % units.size()));
    }

    /**
     * Sets the current unit, and updates the display to reflect the setting.
     *
     * @param newUnit the new unit for display
     */
    protected void setUnit(DigitiltReader.Unit newUnit)
    {
        unit = newUnit;
        unitField.setText(unitTitles.get(unit));
    }

    /**
     * Method called when the "increment depth" button is tapped. It advances the depth by one
     * depth interval down the scale.
     */
    protected void incrementDepth()
    {
        // Outside choose-depth and correction states, moving the depth also forces the current
        // pass back into its survey state, for example out of an End state.
        if (state != SurveyState.ChooseDepth0Pass && state != SurveyState.ChooseDepth180Pass && state != SurveyState.Correct0Pass && state != SurveyState.Correct180Pass)
        {
            if (survey.isMode180())
            {
                setState(SurveyState.Survey180Pass);
            } else
            {
                setState(SurveyState.Survey0Pass);
            }
        }
        // Incrementing moves deeper and is clamped at bottomDepth. Decrementing is clamped at
        // topDepth, which record relies on to detect the end of a pass.
        float d = survey.getDepth() + survey.getInclinometer().depthInterval;
        if (d > survey.getInclinometer().bottomDepth)
        {
            d = survey.getInclinometer().bottomDepth;
        }
        setDepth(d);
    }

    /**
     * Method called when the "decrement depth" button is tapped. It advances the depth by one
     * depth interval up the scale.
     */
    protected void decrementDepth()
    {
        if (state != SurveyState.ChooseDepth0Pass && state != SurveyState.ChooseDepth180Pass && state != SurveyState.Correct0Pass && state != SurveyState.Correct180Pass)
        {
            if (survey.isMode180())
            {
                setState(SurveyState.Survey180Pass);
            } else
            {
                setState(SurveyState.Survey0Pass);
            }
        }
        float d = survey.getDepth() - survey.getInclinometer().depthInterval;
        if (d < survey.getInclinometer().topDepth)
        {
            d = survey.getInclinometer().topDepth;
        }
        setDepth(d);
    }

    /**
     * Causes the depth to be set to the selected value, with matching adjustments to the Depth
     * Selector Bar.
     *
     * @param d the new depth value
     */
    protected void setDepth(final float d)
    {
        VerticalProgressBar bar;
        // The bar is chosen from the mode at call time. Callers that switch passes must call
        // setMode180 before setDepth.
        if (survey.isMode180())
        {
            bar = depth180Bar;
        } else
        {
            bar = depthBar;
        }
        final VerticalProgressBar targetBar = bar;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This is the inverse of the bar listener's mapping. For example, with topDepth 2
                // and bottomDepth 100, d = 51 gives 1 - 49 / 98 = 0.5.
                targetBar.setProgress(1.0f - ((d - survey.getInclinometer().topDepth) / (survey.getInclinometer().bottomDepth - survey.getInclinometer().topDepth)));
            }
        });
        updateDepth(d);
    }

    /**
     * Update the depth without moving the Depth Selector Bar; used to keep the display up to date
     * when the Depth Selector Bar is dragged around.
     *
     * @param d the new depth value
     */
    protected void updateDepth(final float d)
    {
        // The survey depth must be set first, because the correction labels and the button text
        // read it.
        survey.setDepth(d);
        updateCorrectionLabels();
        updateRecordButtonText();
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                dField.setText(formatDepth(d));
            }
        };
        runOnUiThread(r);
    }

    protected String formatDepth(float d)
    {
        NumberFormat f = (NumberFormat) NumberFormat.getInstance().clone();
        // Depths in feet are shown as whole numbers; other depth units are shown with one decimal.
        if (survey.getInclinometer().depthUnit == DigitiltReader.Unit.Foot)
        {
            f.setMaximumFractionDigits(0);
        } else
        {
            f.setMaximumFractionDigits(1);
        }
        return f.format(d);
    }

    /**
     * Updates the specified Labels on the user interface to reflect the current array values.
     *
     * @param response our {@link Response} object from the {@link Survey}.
     */
    protected void update(final Response response)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Responses are ignored while streaming is flagged off, so a late callback cannot
                // refill fields that toggleUI has cleared.
                if (enabled)
                {
                    if (response == null)
                    {
                        aField.setText(null);
                        bField.setText(null);
                        // Live checksum values appear only in a 180 survey pass. In correction and
                        // choose-depth states, updateCorrectionLabels owns these fields and shows
                        // the stored values instead.
                        if (state != SurveyState.Correct0Pass && state != SurveyState.Correct180Pass && survey.isMode180() && state != SurveyState.ChooseDepth0Pass && state != SurveyState.ChooseDepth180Pass)
                        {
                            aChecksumField.setText(null);
                            bChecksumField.setText(null);
                        }
                    } else
                    {
                        aField.setText(convertAndFormatNumber(response.a, unit, survey.getInclinometer().depthInterval));
                        bField.setText(convertAndFormatNumber(response.b, unit, survey.getInclinometer().depthInterval));
                        if (state != SurveyState.Correct0Pass && state != SurveyState.Correct180Pass && survey.isMode180() && state != SurveyState.ChooseDepth0Pass && state != SurveyState.ChooseDepth180Pass)
                        {
                            aChecksumField.setText(convertAndFormatNumber(response.aChecksum, unit, survey.getInclinometer().depthInterval));
                            bChecksumField.setText(convertAndFormatNumber(response.bChecksum, unit, survey.getInclinometer().depthInterval));
                        }
                    }
                }
            }
        });
    }

    /**
     * Convenience feature for converting raw values to the selected unit and then returning a
     * formatted string.
     *
     * @param nativeValue the raw value
     * @param toUnit      the destination unit
     * @param step        the depth interval
     *
     * @return the formatted value
     */
    public static String convertAndFormatNumber(float nativeValue, DigitiltReader.Unit toUnit, float step)
    {
        float converted = DigitiltReader.convertUnit(nativeValue, step, DigitiltReader.Unit.DigiNative, toUnit);
        return formatNumber(converted, toUnit);
    }

    /**
     * Convenience feature for converting raw values to the selected unit and then returning a
     * formatted string.
     *
     * @param nativeValue the raw value
     * @param toUnit      the destination unit
     * @param step        the depth interval
     *
     * @return the formatted value, or {@code null} if the value is not a number
     */
    public static String convertAndFormatNumber(String nativeValue, DigitiltReader.Unit toUnit, float step)
    {
        String result = null;
        try
        {
            // The "+" is stripped before parsing as an integer. Text such as "1.5" or "" yields
            // null rather than an exception. A null argument, however, is not caught, so callers
            // must pass a string.
            float nativeFloat = Integer.valueOf(nativeValue.replace("+", "")).floatValue();

            result = convertAndFormatNumber(nativeFloat, toUnit, step);
        } catch (NumberFormatException e)
        {
            // do nothing
        }
        return result;
    }

    /**
     * Utility method for formatting the value obtained from the specified unit.
     *
     * @param r the value
     * @param u the unit
     *
     * @return the formatted value
     */
    protected static String formatNumber(float r, DigitiltReader.Unit u)
    {
        NumberFormat f = (NumberFormat) NumberFormat.getInstance().clone();
        int fractionDigits = 0;
        // Millimeter uses 2 fraction digits, Inch uses 3, and every other unit uses none. For
        // example, 1.5 mm gives "+1.50", and 12.6 in a Digi unit gives "+13".
        if (u == DigitiltReader.Unit.Millimeter)
        {
            fractionDigits = 2;
        } else if (u == DigitiltReader.Unit.Inch)
        {
            fractionDigits = 3;
        }
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        String result = f.format(r);
        // Values of zero and above get an explicit "+". Negative values already carry "-" from the
        // formatter.
        if (r >= 0)
        {
            result = "+" + result;
        }
        return result;
    }

    /**
     * Utility method for formatting the value obtained from the specified unit.
     *
     * @param r the value
     * @param u the unit
     *
     * @return the formatted value
     */
    protected static String formatNumber(int r, DigitiltReader.Unit u)
    {
        return formatNumber((float) r, u);
    }

    /**
     * Updates the labels that reflect the checksum values for the A and B arrays at the current
     * depth; used to ease the process of finding the correct reading when transitioning to depth
     * correction.
     */
    protected void updateCorrectionLabels()
    {
        if (state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass || state == SurveyState.ChooseDepth0Pass || state == SurveyState.ChooseDepth180Pass)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // This shows the stored A and B values at the current depth for the current
                    // pass, so they can be compared with the live values.
                    aChecksumField.setText(convertAndFormatNumber(survey.getReading().getAValue(survey.getDepth(), survey.isMode180()), unit, survey.getInclinometer().depthInterval));
                    bChecksumField.setText(convertAndFormatNumber(survey.getReading().getBValue(survey.getDepth(), survey.isMode180()), unit, survey.getInclinometer().depthInterval));
                }
            });
        }
    }

    /**
     * Toggles whether various elements are enabled.
     *
     * @param en a Boolean indicating the new state
     */
    protected void setEnabled(final boolean en)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dField.setEnabled(en);
                barViewContainer.setEnabled(en);
            }
        });
    }

    /**
     * Toggles the visibility of the depth correction buttons.
     *
     * @param visibility the new visibility: View.GONE, View.VISIBLE, or View.INVISIBLE
     *
     * @see android.view.View#VISIBLE
     * @see android.view.View#INVISIBLE
     * @see android.view.View#GONE
     */
    protected void toggleDepthCorrection(final int visibility)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                depthIncrementButton.setVisibility(visibility);
                depthDecrementButton.setVisibility(visibility);
            }
        });
    }

    /**
     * This method is called when saving is to be finished.
     */
    public void finishSurvey()
    {
        // In correction states a null reading is passed. The corrected flag is set only
        // afterwards, on the UI thread, before the result is returned.
        DigitiltReader.getShared().finishSurvey(survey.getInclinometer(), state != SurveyState.Correct0Pass && state != SurveyState.Correct180Pass ? survey.getReading() : null);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                survey.getReading().corrected = true;
                Intent i = new Intent();
                i.putExtra("inclinometer", survey.getInclinometer());
                i.putExtra("reading", survey.getReading());
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    /**
     * Checks whether the user should be able to record right now. The idea is to keep the
     * measurement recording rate within reason, using the pull delay in hands-free mode and the
     * tap delay otherwise.
     *
     * @return {@code true} if yes, {@code false} if no
     */
    protected boolean isRecordEnabled()
    {
        long delay;
        if (DigitiltReader.getShared().isHandsFree())
        {
            delay = DigitiltReader.getShared().getPullDelay();
        } else
        {
            delay = DigitiltReader.getShared().getTapDelay();
        }
        // The first call with no timestamp only starts the clock and returns false.
        // updateRecordButtonText calls this too, so drawing the button can start the clock.
        if (lastRecord == null)
        {
            lastRecord = new Date();
        } else
        {
            // The elapsed time must reach the delay. For example, with a delay of 500 ms, a check
            // 400 ms after the last recording returns false and a check at 500 ms returns true.
            if (((new Date()).getTime() - lastRecord.getTime() >= delay))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method performs whatever operations are currently valid, according to the current state
     * of the {@link #state} variable. Note that it is the one responsible for transitioning between
     * all the various states.
     *
     * @param source the source of the recording
     */
    public void record(RecordSource source)
    {
        boolean shouldRecord = false;
        if (state == SurveyState.Start0Pass)
        {
            resetDelay();
            survey.clear();
            setState(SurveyState.Survey0Pass);
        } else if (state == SurveyState.Start180Pass)
        {
            resetDelay();
            survey.clear();
            setState(SurveyState.Survey180Pass);
        } else if (state == SurveyState.Survey0Pass || state == SurveyState.Survey180Pass || state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass)
        {
            // normal, in survey mode
            if (isRecordEnabled())
            {
                if (DigitiltReader.getShared().isHandsFree())
                {
                    // In hands-free mode, a Tap or a Stable event records at any depth. A Pull
                    // records only when the survey holds no reading at this depth yet. The alert
                    // below plays for every Pull, recorded or not.
                    if (source == RecordSource.Tap || source == RecordSource.Stable)
                    {
                        // accept a Tap or Stable in handsfree mode for any depth
                        shouldRecord = true;
                    } else
                    {
                        if (source == RecordSource.Pull && !survey.hasRecordedReading())
                        {
                            // accept a Pull only if we haven't recorded one yet
                            shouldRecord = true;
                        }
                        DigitiltReader.getShared().playAlert();
                    }
                } else
                {
                    shouldRecord = true;
                    DigitiltReader.getShared().playAlert();
                }
                if (shouldRecord)
                {
                    // The flag passed to survey.record is true only in hands-free mode, and only
                    // when the source is Stable or the depth is already the top depth. A false
                    // return means nothing was stored, so the method leaves here without saving,
                    // advancing or changing state.
                    if (!survey.record((DigitiltReader.getShared().isHandsFree() && (source == RecordSource.Stable || survey.getDepth() == survey.getInclinometer().topDepth))))
                    {
                        // nothing was recorded
                        return;
                    }

                    // in correction mode a single recording finishes the survey
                    if (state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass)
                    {
                        finishSurvey();
                        return;
                    }
                    DigitiltReader.getShared().saveReading(survey.getInclinometer(), survey.getReading());
                    if (DigitiltReader.getShared().isHandsFree() && source == RecordSource.Tap)
                    {
                        survey.readyForDepthChange();
                    }
                }

                // This decides whether the probe moves on after a recording. Without hands-free it
                // always moves on. In hands-free mode it moves on only on a Tap at the top depth,
                // or on a Pull at any other depth. So a Stable recording stores the value, and the
                // Pull that follows moves the depth.
                if (!DigitiltReader.getShared().isHandsFree() || ((survey.getDepth() == survey.getInclinometer().topDepth ? source == RecordSource.Tap : source == RecordSource.Pull)))
                {
                    // Exact float equality works here because decrementDepth clamps to topDepth
                    // itself. The last step up therefore lands on exactly that value.
                    if (survey.getDepth() == survey.getInclinometer().topDepth)
                    {
                        // transition to end of current pass
                        if (state == SurveyState.Survey0Pass)
                        {
                            setState(SurveyState.End0Pass);
                        } else
                        {
                            setState(SurveyState.End180Pass);
                        }
                    } else
                    {
                        // non-terminal recording
                        resetDelay();
                        setLastDepth(survey.getDepth());
                        // This moves one interval toward the top; each pass runs from bottomDepth
                        // up to topDepth. Because the state is a survey state, decrementDepth also
                        // calls setState for the same pass again, which restarts streaming and
                        // refreshes the button.
                        decrementDepth();
                        survey.clear();
                    }
                }
            }
        } else if (state == SurveyState.End0Pass)
        {
            setState(SurveyState.Start180Pass);
        } else if (state == SurveyState.End180Pass)
        {
            survey.stop();
            finishSurvey();
        } else if (state == SurveyState.ChooseDepth0Pass)
        {
            resetDelay();
            setState(SurveyState.Survey0Pass);
        } else if (state == SurveyState.ChooseDepth180Pass)
        {
            resetDelay();
            setState(SurveyState.Survey180Pass);
        }
    }

    /**
     * This method is specifically for resetting the "last record" timestamp as part of various
     * transitions between other states.
     */
    protected void resetDelay()
    {
        lastRecord = new Date();
    }

    /**
     * This method, too, mainly exists to unclutter the main mass of {@link #record(RecordSource)}.
     * It sets the value of the {@link #lastDepthField} field.
     *
     * @param d the depth to display
     */
    protected void setLastDepth(final float d)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                lastDepthField.setText(formatDepth(d));
            }
        });
    }

    /**
     * This method is called each time we do something that could potentially affect the
     * "Record Enabled" state. Its primary job is to do the right thing to the record button to
     * reflect what we are currently allowed to do.
     */
    protected void updateRecordButtonText()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int string_id = 0;
                int bg_id = 0;
                int text_color = 0;

                // if it's other than survey
                if (state == SurveyState.Start0Pass)
                {
                    string_id = R.string.start_0_pass;
                    bg_id = R.drawable.orange_rounded_rectangle;
                } else if (state == SurveyState.End0Pass)
                {
                    string_id = R.string.end_0_pass;
                    bg_id = R.drawable.orange_rounded_rectangle;
                } else if (state == SurveyState.Start180Pass)
                {
                    string_id = R.string.start_180_pass;
                    bg_id = R.drawable.orange_rounded_rectangle;
                } else if (state == SurveyState.End180Pass)
                {
                    string_id = R.string.end_180_pass;
                    bg_id = R.drawable.orange_rounded_rectangle;
                } else
                {
                    // if we're in survey mode
                    if (isRecordEnabled())
                    {
                        text_color = R.color.black;

                        // if we're in ok mode
                        if (state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass || state == SurveyState.ChooseDepth0Pass || state == SurveyState.ChooseDepth180Pass)
                        {
                            string_id = R.string.ok;
                            bg_id = R.drawable.yellow_rounded_rectangle;
                        } else if (state == SurveyState.Survey0Pass || state == SurveyState.Survey180Pass)
                        {
                            // Once the survey is ready for a depth change, the button shows a go
                            // state even when the values are not stable. In hands-free mode, every
                            // depth except the top asks for a Pull.
                            if (stable || survey.isReadyForDepthChange())
                            {
                                if (DigitiltReader.getShared().isHandsFree() && survey.getDepth() != survey.getInclinometer().topDepth)
                                {
                                    string_id = R.string.pull;
                                } else
                                {
                                    string_id = R.string.tap;
                                }
                                bg_id = R.drawable.green_rounded_rectangle;
                            } else
                            {
                                string_id = R.string.wait;
                                bg_id = R.drawable.yellow_rounded_rectangle;
                            }
                        }
                    } else
                    {
                        // if we're saving
                        if (survey.isRunning())
                        {
                            text_color = R.color.tapped_text_color;
                            if (state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass || oldState == SurveyState.Correct0Pass || oldState == SurveyState.Correct180Pass || oldState == SurveyState.ChooseDepth0Pass || oldState == SurveyState.ChooseDepth180Pass)
                            {
                                string_id = R.string.ok;
                                bg_id = R.drawable.orange_rounded_rectangle;
                            } else if (survey.getDepth() == survey.getInclinometer().bottomDepth)
                            {
                                if (!survey.isMode180())
                                {
                                    string_id = R.string.start_0_pass;
                                } else
                                {
                                    string_id = R.string.start_180_pass;
                                }
                                bg_id = R.drawable.maroon_rounded_rectangle;
                                text_color = R.color.white;
                            } else
                            {
                                string_id = R.string.saved;
                                bg_id = R.drawable.brown_rounded_rectangle;
                                text_color = R.color.white;
                            }
                        } else
                        {
                            bg_id = R.drawable.orange_rounded_rectangle;
                            text_color = R.color.black;
                        }
                    }
                }
                // Zero means "leave as is", so any part a branch does not set keeps its previous
                // look.
                if (bg_id != 0)
                {
                    recordButton.setBackgroundResource(bg_id);
                }
                if (string_id != 0)
                {
                    recordButton.setText(string_id);
                }
                if (text_color != 0)
                {
                    recordButton.setTextColor(getResources().getColor(text_color));
                }
            }
        });
    }

    /**
     * Method to handle the internal logic when transitioning from one {@link #state} to another. It
     * exists mostly to make the {@link #record(RecordSource)} method shorter.
     *
     * @param newState the new State
     */
    protected void setState(SurveyState newState)
    {
        // oldState lets the record button keep showing "ok" during the delay that follows leaving
        // a correction or choose-depth state.
        oldState = state;
        state = newState;
        if (state == SurveyState.Start0Pass)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    lastDepthField.setVisibility(View.INVISIBLE);
                    passLabel.setText("0");
                }
            });
            // Every pass starts at bottomDepth and works upward.
            setDepth(survey.getInclinometer().bottomDepth);
        } else if (state == SurveyState.Survey0Pass)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    aChecksumField.setText(null);
                    bChecksumField.setText(null);
                    lastDepthField.setVisibility(View.VISIBLE);
                    passLabel.setText("0");
                }
            });
            toggleEnabled(true);
            started = true;
            updateRecordButtonText();
        } else if (state == SurveyState.End0Pass)
        {
            // turn off data streaming
            toggleUI(false);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    lastDepthField.setVisibility(View.INVISIBLE);
                    passLabel.setText("0");
                }
            });
        } else if (state == SurveyState.Start180Pass)
        {
            // The mode must be set before setDepth below, so that the 180 bar is the one moved to
            // bottomDepth.
            survey.setMode180(true);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    passLabel.setText("180");
                    lastDepthField.setText(null);
                    lastDepthField.setVisibility(View.INVISIBLE);
                }
            });
            setDepth(survey.getInclinometer().bottomDepth);
        } else if (state == SurveyState.Survey180Pass)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    aChecksumField.setText(null);
                    bChecksumField.setText(null);
                    recordButton.setText(R.string.record);
                    passLabel.setText("180");
                    depth180Bar.setVisibility(View.VISIBLE);
                    lastDepthField.setVisibility(View.VISIBLE);
                }
            });
            // The mode is set again here because this state can be reached directly from onCreate
            // or a long press, not only through Start180Pass.
            survey.setMode180(true);
            toggleEnabled(true);
            setEnabled(true);
        } else if (state == SurveyState.End180Pass)
        {
            // turn off streaming
            toggleUI(false);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    lastDepthField.setVisibility(View.INVISIBLE);
                    passLabel.setText("180");
                }
            });
        } else if (state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass)
        {
            // The mode is set before updateCorrectionLabels and the pass label, because both read
            // isMode180.
            if (state == SurveyState.Correct180Pass)
            {
                survey.setMode180(true);
            } else
            {
                survey.setMode180(false);
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    lastDepthField.setVisibility(View.INVISIBLE);
                    passLabel.setText(survey.isMode180() ? "180" : "0");
                }
            });
            updateCorrectionLabels();
        }
        // The increment and decrement buttons are visible only while choosing a depth or
        // correcting. In every other state they are GONE.
        if (state == SurveyState.ChooseDepth0Pass || state == SurveyState.ChooseDepth180Pass || state == SurveyState.Correct0Pass || state == SurveyState.Correct180Pass)
        {
            toggleDepthCorrection(View.VISIBLE);
        } else
        {
            toggleDepthCorrection(View.GONE);
        }
        updateRecordButtonText();
    }

    /**
     * A method for disabling various other fields when we turn off data streaming so that the
     * display isn't cluttered with fields of no interest when the widget is not in use.
     *
     * @param enabled Boolean value that determines whether we're enabling or disabling the UI:
     *                true = enabling
     *                false = disabling
     */
    protected void toggleUI(final boolean enabled)
    {
        toggleEnabled(enabled);
        // Enabling only restarts streaming. Disabling also blanks the value fields.
        if (!enabled)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    aField.setText(null);
                    aChecksumField.setText(null);
                    bField.setText(null);
                    bChecksumField.setText(null);
                }
            });
        }
    }

    /**
     * This class handles displaying the "Pause" dialog, and subsequently bookmarking the current
     * reading for later resumption, finishing it up, or abandoning the entire thing.
     */
    protected class PauseSurvey
    {
        View v = getLayoutInflater().inflate(R.layout.pause_survey, null);
        RadioButton doneButton;
        RadioButton bookmarkButton;
        RadioButton abandonButton;

        public PauseSurvey()
        {
            bookmarkButton = (RadioButton) v.findViewById(R.id.bookmark_button);
            // Each listener unchecks the other two, so at most one option is checked at a time.
            bookmarkButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                {
                    if (state)
                    {
                        doneButton.setChecked(false);
                        abandonButton.setChecked(false);
                    }
                }
            });
            doneButton = (RadioButton) v.findViewById(R.id.done_button);
            doneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                {
                    if (state)
                    {
                        bookmarkButton.setChecked(false);
                        abandonButton.setChecked(false);
                    }
                }
            });
            abandonButton = (RadioButton) v.findViewById(R.id.abandon_button);
            abandonButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state)
                {
                    if (state)
                    {
                        bookmarkButton.setChecked(false);
                        doneButton.setChecked(false);
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(me);
            builder.setTitle(getString(R.string.pause_survey));
            builder.setView(v);
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        if (abandonButton.isChecked())
                        {
                            // Abandoning deletes the incomplete survey and finishes without saving
                            // the reading.
                            DigitiltReader.getShared().deleteIncompleteSurveyForInclinometer(survey.getInclinometer());
                            finish();
                        } else
                        {
                            // If no option is checked, OK falls through to the bookmark path: the
                            // reading is saved and the activity finishes.
                            toggleEnabled(false);
                            if (doneButton.isChecked())
                            {
                                finishSurvey();
                            } else
                            {
                                DigitiltReader.getShared().saveReading(survey.getInclinometer(), survey.getReading());
                                finish();
                            }
                        }
                    }
                }
            });
            presentDialog(builder.create());
        }
    }
}
