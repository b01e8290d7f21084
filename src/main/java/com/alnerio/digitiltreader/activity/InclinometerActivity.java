/*
 * Edits or creates an inclinometer record through a form whose fields are checked by a shared
 * Validator, which reports each result back through onFieldValidated to colour that field.
 * onCreate builds the rules, fills the form with defaults or with the Inclinometer passed in the
 * launching intent, and registers the rules. Switching between metric and English swaps the depth
 * range rules and resets the depth fields. On save the form is validated and copied into a new
 * Inclinometer, which is checked against stored file names and returned to the caller as the
 * activity result, possibly after a save-as choice between the old and new file name.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.RequiredRule;
import com.alnerio.digitiltreader.core.Theme;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.validation.DifferenceIsMultipleRule;
import com.alnerio.digitiltreader.validation.GreaterThanFieldRule;
import com.alnerio.digitiltreader.validation.NumberRangeRule;
import com.alnerio.digitiltreader.validation.OnFieldValidatedListener;
import com.alnerio.digitiltreader.validation.PatternRule;
import com.alnerio.digitiltreader.validation.Rule;
import com.alnerio.digitiltreader.validation.UnitConverter;
import com.alnerio.digitiltreader.validation.Validator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves as its own dialog, button and validation listener, so each callback below tells its
 * sources apart by comparing the view or dialog with the stored fields.
 */
public class InclinometerActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, OnFieldValidatedListener {
    View formView;
    EditText nameField;
    EditText siteField;
    EditText descriptionField;
    EditText a0DirectionField;
    Button unitsButton;
    Button depthUnitButton;
    Button displayUnitButton;
    EditText topDepthField;
    EditText bottomDepthField;
    EditText intervalField;
    /**
     * Display units that the display-unit button cycles through; it points at metricUnits or
     * englishUnits, whichever system is chosen.
     */
    List<DigitiltReader.Unit> units;
    List<DigitiltReader.Unit> metricUnits;
    List<DigitiltReader.Unit> englishUnits;
    /**
     * Unit the depth fields are typed in: always Meter for metric; Foot for English, or the stored
     * unit when editing an English record.
     */
    DigitiltReader.Unit depthUnit;
    DigitiltReader.Unit displayUnit;
    /**
     * Button label for each unit, filled in onCreate.
     */
    Map<DigitiltReader.Unit, String> unitTitles;
    AlertDialog unitsDialog;
    AlertDialog confirmDialog;
    AlertDialog saveDialog;
    /**
     * Only one of these two range rules is attached to the depth fields at a time, by
     * setDepthValidation.
     */
    Rule metricDepthRule;
    Rule englishDepthRule;

    /**
     * Record being edited, or null when adding.
     */
    Inclinometer inclinometer;
    Validator validator = new Validator();
    /**
     * Locale-dependent number format, used to show depths in the fields.
     */
    NumberFormat format;

    public InclinometerActivity(){
        // The listener is registered at construction, before onCreate adds any field, so every
        // later validation result reaches onFieldValidated.
        validator.setOnFieldValidatedListener(this);
        format = DecimalFormat.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formView = findViewById(R.id.form);
        // Regular expression pattern for site and name
        Rule nameRule = new PatternRule(Pattern.compile("^[^\\x00-\\x20\\\\?\\.*,:\\\";|/<>]{1,12}$"));
        // Regular expression pattern for description
        Rule descriptionRule = new PatternRule(Pattern.compile("^[\\x20-\\x2B\\x2D-\\x7E]{0,35}$"));
        // Regular expression pattern for A0 direction
        Rule a0Rule = new PatternRule(Pattern.compile("^[0-9]|[1-9][0-9]|[1-2][0-9][0-9]|3[0-5][0-9]$"));
        // Require content
        Rule requiredRule = new RequiredRule();
        // Allowed depth range, checked in meters
        englishDepthRule = new NumberRangeRule(0, 999,1, new UnitConverter() { @Override public float convert(float value) {
            // The converter reads depthUnit at validation time, so a later unit switch changes
            // what the range check converts from without rebuilding the rule.
            return DigitiltReader.convertUnit(value, 0.5f, depthUnit, DigitiltReader.Unit.Meter);
        }});
        metricDepthRule = new NumberRangeRule(0, 400,1, new UnitConverter() { @Override public float convert(float value) {
            return DigitiltReader.convertUnit(value, 0.5f, depthUnit, DigitiltReader.Unit.Meter);
        }});
        // Minimum depth
        Rule minimumDepthRule = new Rule(){
            @Override
            public boolean validate(String text) {
                boolean result = false;
                NumberFormat format = DecimalFormat.getInstance();
                // Minimum is 0.5 for metric depth units and 2 for English ones, e.g. "1.5" with
                // depthUnit Foot fails. Text that does not parse as a number leaves the result
                // false. NumberFormat.parse reads only a leading number, so "3x" counts as 3.
                float min = DigitiltReader.isUnitMetric(depthUnit)?0.5f:2f;
                try {
                    float value = format.parse(text).floatValue();
                    if(value>=min) result=true;
                }
                catch(ParseException e){
                }
                return result;
            }
        };
        unitTitles = new HashMap<DigitiltReader.Unit,String>();
        unitTitles.put(DigitiltReader.Unit.DigiEnglish, getString(R.string.digi_english));
        unitTitles.put(DigitiltReader.Unit.DigiMetric, getString(R.string.digi_metric));
        unitTitles.put(DigitiltReader.Unit.DigiNative, getString(R.string.digi_native));
        unitTitles.put(DigitiltReader.Unit.Foot, getString(R.string.feet));
        unitTitles.put(DigitiltReader.Unit.Inch, getString(R.string.inch));
        unitTitles.put(DigitiltReader.Unit.Meter, getString(R.string.meters));
        unitTitles.put(DigitiltReader.Unit.Millimeter, getString(R.string.mm));
        // The first entry of each list is the default display unit for a new record.
        metricUnits = Arrays.asList(DigitiltReader.Unit.Millimeter, DigitiltReader.Unit.DigiMetric);
        englishUnits = Arrays.asList(DigitiltReader.Unit.Inch, DigitiltReader.Unit.DigiEnglish);

        // Absent when adding, which selects the defaults branch below.
        inclinometer = (Inclinometer) getIntent().getSerializableExtra("inclinometer");

        TextView titleView = (TextView)findViewById(R.id.title_view);
        if(getIntent().getAction() == Intent.ACTION_INSERT) {
            titleView.setText(getString(R.string.add_inclinometer));
        }
        else {
            titleView.setText(getString(R.string.edit_inclinometer));
        }
        siteField = (EditText)findViewById(R.id.site_field);
        nameField = (EditText)findViewById(R.id.name_field);
        descriptionField = (EditText)findViewById(R.id.description_field);
        a0DirectionField = (EditText)findViewById(R.id.direction_field);
        unitsButton = (Button)findViewById(R.id.units_button);
        unitsButton.setOnClickListener(this);
        depthUnitButton = (Button)findViewById(R.id.depth_unit_button);
        displayUnitButton = (Button)findViewById(R.id.display_unit_button);
        displayUnitButton.setOnClickListener(this);
        topDepthField = (EditText)findViewById(R.id.top_depth_field);
        // Bottom depth greater than top depth
        Rule greaterThanTopDepthRule = new GreaterThanFieldRule(topDepthField);
        bottomDepthField = (EditText)findViewById(R.id.bottom_depth_field);
        intervalField = (EditText)findViewById(R.id.interval_field);
        // Difference between bottom and top depth must be a multiple of the interval
        Rule differenceIsMultipleRule = new DifferenceIsMultipleRule(bottomDepthField, topDepthField);
        // A new record starts metric with Millimeter display. chooseUnitType(true) also sets top
        // depth and interval to 0.5, clears bottom depth and attaches the metric range rule.
        if(inclinometer == null){
            units = metricUnits;
            displayUnit = metricUnits.get(0);
            depthUnit = DigitiltReader.Unit.Meter;
            a0DirectionField.setText("0");
            unitsButton.setText(getString(R.string.metric));
            displayUnitButton.setText(unitTitles.get(displayUnit));
            depthUnitButton.setText("m");
            chooseUnitType(true);
        }
        else {
            a0DirectionField.setText("" + inclinometer.a0Direction);
            descriptionField.setText(inclinometer.description);
            siteField.setText(inclinometer.site);
            nameField.setText(inclinometer.name);

            // A stored metric depth unit is always shown and edited as meters; an English one
            // keeps its stored unit.
            if(DigitiltReader.isUnitMetric(inclinometer.depthUnit)) {
                unitsButton.setText(getString(R.string.metric));
                depthUnitButton.setText("m");
                depthUnit = DigitiltReader.Unit.Meter;
                units = metricUnits;
            }
            else {
                unitsButton.setText(getString(R.string.english));
                depthUnitButton.setText("ft");
                depthUnit = inclinometer.depthUnit;
                units = englishUnits;
            }
            displayUnit = inclinometer.displayUnit;
            displayUnitButton.setText(unitTitles.get(displayUnit));
            topDepthField.setText(format.format(inclinometer.topDepth));
            bottomDepthField.setText(format.format(inclinometer.bottomDepth));
            intervalField.setText(format.format(inclinometer.depthInterval));
            // Attaches the range rule for the stored system; the new-record branch does this
            // through chooseUnitType.
            setDepthValidation(DigitiltReader.isUnitMetric(inclinometer.depthUnit));
        }

        // The range rule added earlier stays on the depth fields alongside the rules added here.
        validator.add(siteField, requiredRule, nameRule);
        validator.add(nameField, requiredRule, nameRule);
        validator.add(descriptionField, descriptionRule);
        validator.add(a0DirectionField, a0Rule);
        validator.add(topDepthField, requiredRule, minimumDepthRule);
        validator.add(bottomDepthField, requiredRule, greaterThanTopDepthRule, minimumDepthRule);
        validator.add(intervalField, requiredRule, differenceIsMultipleRule, minimumDepthRule);
        // Every ordered pair of the three depth fields is registered, because greater-than,
        // multiple-of and range checks on one field depend on the others' text or the shared unit.
        validator.addDependency(intervalField, topDepthField);
        validator.addDependency(intervalField, bottomDepthField);
        validator.addDependency(bottomDepthField, topDepthField);
        validator.addDependency(bottomDepthField, intervalField);
        validator.addDependency(topDepthField, intervalField);
        validator.addDependency(topDepthField, bottomDepthField);
    }

    @Override
    public void customizeForTheme(){
        super.customizeForTheme();
        int background = DigitiltReader.getShared().getTheme() == Theme.Light?R.drawable.light_gray:R.drawable.dark_gray;
        formView.setBackgroundResource(background);
    }

    @Override
    public int getMenuLayoutID(){
        return R.menu.save;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.edit_inclinometer;
    }

    protected boolean areFieldsChanged(){
        // Called only when editing, since it reads inclinometer. The display unit is a button
        // choice, not a text field, so it is compared apart from the validator's changed fields.
        return validator.getChangedFields().size()>0 || displayUnit!=inclinometer.displayUnit;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Returning false keeps the form open. Returning true follows a finished save, a shown
        // close prompt or a menu item passed to the superclass.
        if(item.getItemId() == R.id.save_item){
            Inclinometer newInclinometer;
            if(inclinometer==null){
                newInclinometer = new Inclinometer();
                newInclinometer.valid = true;
            }
            else {
                // Nothing edited: the activity ends without setResult, so the caller does not
                // receive RESULT_OK.
                if(!areFieldsChanged()) {
                    finish();
                    return false;
                }
                newInclinometer = new Inclinometer();
                // Copying keeps fields the form does not show. fileName is cleared, so the old
                // name carries over only if it is picked in SaveAsDialog.
                inclinometer.copyTo(newInclinometer);
                newInclinometer.fileName = null;
            }
            // Validation runs after the copy is made; on failure the form stays open for
            // correction.
            if(!validator.validateAll()) return false;
            newInclinometer.name = nameField.getText().toString();
            newInclinometer.site = siteField.getText().toString();
            newInclinometer.description = descriptionField.getText().toString();
            NumberFormat format = DecimalFormat.getInstance();
            try {
                // An unparseable direction leaves the copied or default value in place.
                newInclinometer.a0Direction = format.parse(a0DirectionField.getText().toString()).intValue();
            }
            catch(ParseException e){

            }
            newInclinometer.depthUnit = depthUnit;
            newInclinometer.displayUnit = displayUnit;
            // Empty or unparseable depth text leaves the copied or default value in place, as for
            // the direction.
            String text = topDepthField.getText().toString();
            if(text!=null && text.length()>0){
                try {
                    newInclinometer.topDepth = format.parse(text).floatValue();
                }
                catch(ParseException e){

                }
            }
            text = bottomDepthField.getText().toString();
            if(text!=null && text.length()>0){
                try {
                    newInclinometer.bottomDepth = format.parse(bottomDepthField.getText().toString()).floatValue();
                }
                catch(ParseException e){

                }
            }
            text = intervalField.getText().toString();
            if(text!=null && text.length()>0){
                try {
                    newInclinometer.depthInterval = format.parse(intervalField.getText().toString()).floatValue();
                }
                catch(ParseException e){

                }
            }
            // An edited record whose content now differs goes through the save-as choice. A new
            // record, or one equal to the original, goes straight to the duplicate check.
            if(inclinometer != null && !inclinometer.equals(newInclinometer)){
                new SaveAsDialog(newInclinometer);
                return false;
            }
            else {
                if(checkForExistingInclinometer(newInclinometer)) return false;
                save(newInclinometer);
            }
        }
        else if(item.getItemId() == R.id.close_item){
            // Close asks for confirmation; the positive button is handled in
            // onClick(DialogInterface, int).
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(getString(R.string.backing_out));
            builder.setPositiveButton(getString(R.string.ok), this);
            builder.setNegativeButton(getString(R.string.cancel), null);
            confirmDialog = builder.create();
            confirmDialog.show();
        }
        else {
            super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    protected boolean checkForExistingInclinometer(final Inclinometer newInclinometer){
        List<Inclinometer> inclinometers = DigitiltReader.getShared().getInclinometers();
        if(inclinometers != null){
            for(Inclinometer i: inclinometers){
                // A stored record counts as a duplicate when its file name matches ignoring case,
                // e.g. "A1" and "a1", but its content differs; a fully equal record under the same
                // name does not block the save.
                if(i.getFileName().equalsIgnoreCase(newInclinometer.getFileName()) && !i.equalsDeep(newInclinometer)){
                    showDuplicateDialog();
                    return true;
                }
            }
        }
        return false;
    }

    protected void showDuplicateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.duplicate_file_name));
        builder.setMessage(getString(R.string.duplicate_file_message));
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel has no listener.
        if(dialog == confirmDialog && which == DialogInterface.BUTTON_POSITIVE){
            finish();
        }
    }

    protected void save(Inclinometer newInclinometer){
        Intent intent = getIntent();
        intent.putExtra("inclinometer", newInclinometer);
        // The launching intent is reused so its insert or edit action reaches the caller, which
        // branches on it.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The constructor builds and shows the dialog at once. Its two radio buttons carry the old and
     * new file names, and onClick acts on whichever is checked.
     */
    protected class SaveAsDialog implements DialogInterface.OnClickListener{
        RadioButton oldButton;
        RadioButton newButton;

        Inclinometer newInclinometer;
        public SaveAsDialog(Inclinometer newInclinometer){
            this.newInclinometer = newInclinometer;
            AlertDialog.Builder builder = new AlertDialog.Builder(me);
            builder.setTitle(getString(R.string.save_as));
            builder.setNegativeButton(getString(R.string.cancel), this);
            builder.setPositiveButton(getString(R.string.ok), this);
            View view = getLayoutInflater().inflate(R.layout.save_as, null);
            oldButton = (RadioButton)view.findViewById(R.id.old_button);
            oldButton.setText(inclinometer.getFileName());
            newButton = (RadioButton)view.findViewById(R.id.new_button);
            newButton.setText(newInclinometer.getFileName());
            builder.setView(view);
            builder.create().show();
        }
        @Override
        public void onClick(DialogInterface dialog, int which){
            if(which==DialogInterface.BUTTON_POSITIVE){
                if(oldButton.isChecked()){
                    // If the new-name button or no button is checked, fileName stays null, as
                    // cleared in the save flow.
                    newInclinometer.fileName = inclinometer.getFileName();
                }
                // The duplicate check runs here, once the file name has been chosen, rather than
                // before the dialog.
                if(!checkForExistingInclinometer(newInclinometer)) save(newInclinometer);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view==unitsButton){
            // The button toggles: while it reads English, a click switches to metric, and
            // otherwise to English.
            boolean metric = unitsButton.getText().equals(getString(R.string.english));
            chooseUnitType(metric);
        }
        else if(view==displayUnitButton){
            // Cycles with wraparound. With metric units [Millimeter, DigiMetric], Millimeter gives
            // index (0+1)%2=1, DigiMetric, and the next click gives (1+1)%2=0. A stored display
            // unit missing from the list has index -1 and so moves to the first entry.
            displayUnit = units.get((units.indexOf(displayUnit)+1)%units.size());
            displayUnitButton.setText(unitTitles.get(displayUnit));
        }
    }

    /**
     * Each switch discards typed depths. Top depth and interval are set to the new system's
     * minimum and bottom depth is cleared, so the required rule forces it to be entered again.
     */
    protected void chooseUnitType(boolean metric){
        if(metric) {
            units = metricUnits;
            unitsButton.setText(getString(R.string.metric));
            displayUnit = DigitiltReader.Unit.Millimeter;
            depthUnitButton.setText("m");
            depthUnit = DigitiltReader.Unit.Meter;
            topDepthField.setText(format.format(0.5));
            bottomDepthField.setText(null);
            intervalField.setText(format.format(0.5));
        }
        else {
            units = englishUnits;
            unitsButton.setText(getString(R.string.english));
            displayUnit = DigitiltReader.Unit.Inch;
            depthUnitButton.setText("ft");
            depthUnit = DigitiltReader.Unit.Foot;
            topDepthField.setText(format.format(2));
            bottomDepthField.setText(null);
            intervalField.setText(format.format(2));
        }
        setDepthValidation(metric);
        displayUnitButton.setText(unitTitles.get(displayUnit));
    }

    /**
     * Each field has the other system's range rule removed before the new one is added, so it ends
     * with exactly one range rule after a switch.
     */
    protected void setDepthValidation(boolean metric){
        if(metric) {
            validator.remove(topDepthField, englishDepthRule);
            validator.add(topDepthField, metricDepthRule);
            validator.remove(bottomDepthField, englishDepthRule);
            validator.add(bottomDepthField, metricDepthRule);
            validator.remove(intervalField, englishDepthRule);
            validator.add(intervalField, metricDepthRule);
        }
        else {
            validator.remove(topDepthField, metricDepthRule);
            validator.add(topDepthField, englishDepthRule);
            validator.remove(bottomDepthField, metricDepthRule);
            validator.add(bottomDepthField, englishDepthRule);
            validator.remove(intervalField, metricDepthRule);
            validator.add(intervalField, englishDepthRule);
        }
    }

    @Override
    public void onFieldValidated(View view, List<Rule> rules) {
        if (view instanceof EditText) {
            EditText field = (EditText)view;
            if(rules==null){
                field.setTextColor(getResources().getColor(R.color.black));
            }
            else {
                field.setTextColor(getResources().getColor(R.color.red));
            }
        }
    }
}
