/*
 * Shows the stored inclinometers in a sorted list and acts as a picker, or, when the editing extra
 * is true or absent, also as a manager. Tapping a valid entry refreshes it and returns it to the
 * caller as the result. In editing mode a long tap opens the edit form, and the add menu item
 * opens an insert form. Results from those forms are written through the shared DigitiltReader and
 * the list is refreshed, while lastInclinometer remembers which entry is being edited across a
 * rebuild of the screen.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.model.Inclinometer;
import com.alnerio.digitiltreader.view.ListViewItem;

import java.util.Collections;
import java.util.List;

public class InstallationListActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell add results from edit results and ignore any
     * others.
     */
    protected final int REQUEST_ADD = 234234;
    protected final int REQUEST_EDIT = 34573456;

    protected boolean editing;
    protected List<Inclinometer> inclinometers;
    protected ListView listView;
    /**
     * Entry handed to the edit form; onActivityResult deletes or updates it when the edit comes
     * back.
     */
    protected Inclinometer lastInclinometer;

    @Override
    protected int getLayoutID(){
        return R.layout.installations;
    }

    @Override
    protected String getHeaderTitle(){
        return getString(R.string.inclinometer_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so callers must pass false to get a plain picker without add or edit.
        editing = getIntent().getBooleanExtra("editing", true);
        // The list is sorted in place by the Inclinometer's natural order.
        inclinometers = DigitiltReader.getShared().getInclinometers();
        Collections.sort(inclinometers);
        // A screen rebuilt while the edit form was open takes back the entry being edited.
        if(savedInstanceState != null) {
            // indexOf matches by equals, mapping the restored copy back to the list's own object
            // so later in-place updates reach the displayed entry.
            int index = inclinometers.indexOf(savedInstanceState.getSerializable("last_inclinometer"));
            if(index >= 0) lastInclinometer = inclinometers.get(index);
        }
        listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return inclinometers.size();
            }

            @Override
            public Object getItem(int i) {
                return inclinometers.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Item ids are not used, so every row returns 0.
                return 0;
            }


            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A recycled row view is reused; only a missing one is inflated.
                if(view==null) view = getLayoutInflater().inflate(R.layout.list_item, null);
                ListViewItem item = (ListViewItem)view;
                // The title is the file name up to its first dot, e.g. "NAME.EXT" shows "NAME".
                item.setTitle(inclinometers.get(position).getFileName().split("\\.")[0]);
                // The tag carries the entry so the shared click listeners know which row was
                // touched.
                item.setTag(inclinometers.get(position));
                item.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
                    if(view.getTag() instanceof Inclinometer){
                        Inclinometer inclinometer = (Inclinometer)view.getTag();
                        if(!inclinometer.valid) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(me);
                            builder.setTitle(getString(R.string.invalid_inclinometer));
                            builder.setMessage(getString(R.string.please_check_file));
                            builder.setPositiveButton(getString(R.string.ok), null);
                            builder.create().show();
                        }
                        else {
                            // The entry is reloaded before being returned; a null result returns
                            // nothing and leaves the list open.
                            inclinometer = DigitiltReader.getShared().refreshInclinometer(inclinometer);
                            if(inclinometer != null){
                                Intent intent = new Intent();
                                intent.putExtra("inclinometer",inclinometer);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                }});
                // Long taps are wired only in editing mode. Returning true consumes the long
                // press, so the tap listener does not also fire.
                if(editing) item.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View view) {
                    if(view.getTag() instanceof Inclinometer){
                        Inclinometer inclinometer = (Inclinometer)view.getTag();
                        editInclinometer(inclinometer);
                        return true;
                    }
                    return false;
                }});
                return view;
            }
        });
    }

    protected void refreshList(){
        inclinometers = DigitiltReader.getShared().getInclinometers();
        Collections.sort(inclinometers);
        // The adapter is notified on the UI thread, since the refreshed list backs the visible
        // rows.
        runOnUiThread(new Runnable() { @Override public void run() {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }});
    }

    @Override
    protected int getMenuLayoutID(){
        return editing?R.menu.add_new:R.menu.close;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId()==R.id.add_item){
            Intent intent = new Intent(Intent.ACTION_INSERT, DigitiltReader.getShared().getAppUri("inclinometer"));
            startActivityForResult(intent, REQUEST_ADD);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only results from the add and edit forms are handled; anything else, or a non-OK result,
        // changes nothing.
        if(requestCode!=REQUEST_ADD && requestCode!=REQUEST_EDIT) return;
        if(resultCode==RESULT_OK){
            Inclinometer inclinometer = (Inclinometer)resultIntent.getSerializableExtra("inclinometer");
            if(inclinometer!=null) {
                if(resultIntent.getAction()==Intent.ACTION_INSERT) {
                    DigitiltReader.getShared().saveInclinometer(inclinometer);
                    refreshList();
                }
                else if(resultIntent.getAction()==Intent.ACTION_EDIT){
                    // The old file is deleted first. If the name is unchanged, the new data is
                    // copied into the list's own object and a notify is enough; a renamed record
                    // needs a full refresh to show the new entry.
                    DigitiltReader.getShared().deleteInclinometer(lastInclinometer);
                    if(inclinometer.getFileName().equalsIgnoreCase(lastInclinometer.getFileName())) inclinometer.copyTo(lastInclinometer);
                    DigitiltReader.getShared().saveInclinometer(inclinometer);
                    if(inclinometer.getFileName().equalsIgnoreCase(lastInclinometer.getFileName())){
                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                    else {
                        refreshList();
                    }
                    // Cleared so a later rebuild does not restore an edit that has already
                    // finished.
                    lastInclinometer = null;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across a rebuild of the screen so a result arriving afterwards still knows which
        // entry was edited.
        outState.putSerializable("last_inclinometer", lastInclinometer);
    }

    protected void editInclinometer(Inclinometer inclinometer){
        lastInclinometer = inclinometer;
        Intent intent = new Intent(Intent.ACTION_EDIT, DigitiltReader.getShared().getAppUri("inclinometer"));
        intent.putExtra("inclinometer", lastInclinometer);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    protected void viewInclinometer(Inclinometer inclinometer){
        // With no readings the plots screen is not opened, and the user is told to complete a
        // survey first.
        if(inclinometer.readings.size()==0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_surveys));
            builder.setMessage(getString(R.string.complete_a_survey));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create().show();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW, DigitiltReader.getShared().getAppUri("plots_and_data"));
            intent.putExtra("inclinometer", inclinometer);
            startActivity(intent);
        }
    }
}
