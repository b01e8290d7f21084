/*
 * Shows one survey reading of an inclinometer as a table, with one row per depth giving the A,
 * A180, B and B180 values and the A and B checksums. onCreate takes the reading, the inclinometer
 * and the reading index from the launching intent, then buildTable adds the rows. A long press on
 * a row offers to correct the 0 or the 180 value at that depth and opens the record screen. When
 * that screen returns OK, onActivityResult puts the returned reading into the inclinometer's list
 * at readingIndex, saves the inclinometer and rebuilds the rows.
 */
package com.alnerio.digitiltreader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.Theme;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.model.Reading;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewDataActivity extends BaseActivity implements View.OnLongClickListener{


    Reading reading;
    TableLayout table;
    List<EditText> changedFields;

    Inclinometer inclinometer;
    /**
     * Set to -1 when the launching intent carries no reading_index extra.
     */
    int readingIndex;


    /**
     * Depth of the row last long-pressed, kept in a field so the dialog's item handler can pass it
     * to the record screen.
     */
    float selectedDepth;
    @Override
    protected int getLayoutID() {
        return R.layout.table;
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.survey_data) + " " + DateFormat.getDateTimeInstance().format(reading.date);
    }

    @Override
    protected int getMenuLayoutID() {
        return R.menu.close;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Loaded before super.onCreate so that reading is already set if the base class asks for
        // the header title, which formats reading.date, while it is being created.
        reading = (Reading) getIntent().getSerializableExtra("reading");

        super.onCreate(bundle);

        changedFields = new ArrayList<EditText>();
        inclinometer = (Inclinometer) getIntent().getSerializableExtra("inclinometer");
        readingIndex = getIntent().getIntExtra("reading_index",-1);

        table = (TableLayout) findViewById(R.id.table_view);
        buildTable();
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag is the Float depth set in buildTable; a view with no tag is not handled, and
        // returning false leaves the long press unconsumed.
        final Float depth = (Float) view.getTag();
        if (depth == null)
            return false;
        checkConnection(new Runnable() {
            @Override
            public void run() {
                selectedDepth = depth;
                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                builder.setTitle(getString(R.string.correction));
                // Item 0 corrects the 0 reading and item 1 corrects the 180 reading.
                builder.setItems(new CharSequence[]{getString(R.string.correct) + " 0", getString(R.string.correct) + " 180"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("record"));
                        intent.putExtra("inclinometer", inclinometer);
                        intent.putExtra("reading_index", readingIndex);
                        intent.putExtra("depth",selectedDepth);
                        intent.putExtra("reading",reading);
                        intent.putExtra("correction",true);

                        // Only the second item adds the 180_mode flag, so the 0 correction sends
                        // the intent without it.
                        if(which == 1){
                            intent.putExtra("180_mode",true);
                        }
                        startActivityForResult(intent, RecordActivity.REQUEST_SURVEY);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                presentDialog(builder.create());

            }
        }, true);
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a survey request that ends with RESULT_OK is applied; any other result leaves the
        // stored data and the table unchanged.
        if(requestCode == RecordActivity.REQUEST_SURVEY && resultCode == Activity.RESULT_OK){
            inclinometer = (Inclinometer) data.getSerializableExtra("inclinometer");
            reading = (Reading) data.getSerializableExtra("reading");
            // The reading at readingIndex is replaced before the inclinometer is saved, so the
            // saved copy holds the corrected reading.
            inclinometer.readings.set(readingIndex,reading);
            DigitiltReader.getShared().saveInclinometer(inclinometer);
            // Removes every child except index 0, which keeps the first row, and buildTable then
            // appends the new rows after it.
            table.removeViews(1,table.getChildCount() -1);
            buildTable();
        }
    }

    protected String formatDepth(float depth){
        // The fraction-digit setting is made on a clone of the default format; for example, 12.34
        // shows as "12" when the depth unit is Foot and "12.3" for any other unit.
        NumberFormat numberFormat = (NumberFormat) NumberFormat.getInstance().clone();
        if(inclinometer.depthUnit == DigitiltReader.Unit.Foot)
            numberFormat.setMaximumFractionDigits(0);
        else
            numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(depth);
    }
    protected String formatReading(int reading){
        // The raw integer is converted and formatted by RecordActivity using the inclinometer's
        // display unit and depth interval.
        return RecordActivity.convertAndFormatNumber(reading,inclinometer.displayUnit,inclinometer.depthInterval);
    }
    protected void buildTable(){

        // The row count follows aData, so aData180, bData and bData180 must each be at least as
        // long, because they are read at the same index.
        for (int i = 0; i < reading.aData.length; i++){
            TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.table_row,null);
            row.setOnLongClickListener(this);
            // For example, a topDepth of 2 with an interval of 0.5 gives row 3 a depth of 2 + 3 ×
            // 0.5 = 3.5.
            float depth = inclinometer.topDepth + (i * inclinometer.depthInterval);
            row.setTag(depth);
            TextView label = (TextView) row.findViewById(R.id.depth_label);
            label.setText(formatDepth(depth));

            TextView value = (TextView) row.findViewById(R.id.a_field);
            value.setText(formatReading(reading.aData[i]));
            // The Light theme uses black text with the dark border drawable; any other theme uses
            // white text with the light border drawable.
            value.setTextColor(getResources().getColor(DigitiltReader.getShared().getTheme() == Theme.Light ? R.color.black : R.color.white));
            value.setBackgroundResource(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.black_border_dark : R.drawable.black_border_light);

            value = (TextView) row.findViewById(R.id.a_180_field);
            value.setText(formatReading(reading.aData180[i]));

            value.setTextColor(getResources().getColor(DigitiltReader.getShared().getTheme() == Theme.Light ? R.color.black : R.color.white));
            value.setBackgroundResource(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.black_border_dark : R.drawable.black_border_light);

            value = (TextView) row.findViewById(R.id.b_field);
            value.setText(formatReading(reading.bData[i]));
            value.setTextColor(getResources().getColor(DigitiltReader.getShared().getTheme() == Theme.Light ? R.color.black : R.color.white));
            value.setBackgroundResource(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.black_border_dark : R.drawable.black_border_light);

            value = (TextView) row.findViewById(R.id.b_180_field);
            value.setText(formatReading(reading.bData180[i]));
            value.setTextColor(getResources().getColor(DigitiltReader.getShared().getTheme() == Theme.Light ? R.color.black : R.color.white));
            value.setBackgroundResource(DigitiltReader.getShared().getTheme() == Theme.Light ? R.drawable.black_border_dark : R.drawable.black_border_light);

            // Reading.EMPTY_VALUE marks a value that has not been recorded; it counts as 0 in the checksum
            label = (TextView) row.findViewById(R.id.a_checksum_label);
            // For example, an aData of 120 with an empty aData180 gives 120 + 0 = 120 before it is
            // formatted.
            label.setText(formatReading((reading.aData[i] == Reading.EMPTY_VALUE ? 0 : reading.aData[i]) + (reading.aData180[i] == Reading.EMPTY_VALUE ? 0 : reading.aData180[i])));
            label = (TextView) row.findViewById(R.id.b_checksum_label);
            label.setText(formatReading((reading.bData[i] == Reading.EMPTY_VALUE ? 0 : reading.bData[i]) + (reading.bData180[i] == Reading.EMPTY_VALUE ? 0 : reading.bData180[i])));

            // Rows are appended after the existing children, so the first row stays at index 0.
            table.addView(row);
        }

    }



}
