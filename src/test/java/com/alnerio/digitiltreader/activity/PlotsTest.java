package com.alnerio.digitiltreader.activity;

import static com.alnerio.digitiltreader.AppRun.next;
import static com.alnerio.digitiltreader.AppRun.returnResult;
import static com.alnerio.digitiltreader.AppRun.waitFor;
import static com.alnerio.digitiltreader.AppRun.row;
import static com.alnerio.digitiltreader.AppRun.write;
import static com.alnerio.digitiltreader.AppRun.report;
import static com.alnerio.digitiltreader.AppRun.text;
import static com.alnerio.digitiltreader.AppRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnerio.digitiltreader.AppRun;
import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;
import com.alnerio.digitiltreader.core.ReaderTest;
import com.alnerio.digitiltreader.graphing.DataSet;
import com.alnerio.digitiltreader.graphing.LineChartView;
import com.alnerio.digitiltreader.stubs.StandInProbe;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlotsTest extends ReaderTest {

    /**
     * Two surveys over depths 0.5, 1.0 and 1.5, each a header line followed by depth rows. Every
     * expected plot value below equals the native figure in its label divided by 200. For example,
     * the first LAST row gives 300 - 290 = 10, and 10 / 200 = 0.05.
     */
    static final String INITIAL = "Survey v1,2016/01/01 10:00:00,2,3,P-1,100000,0,0,0,0,1,1,Ann,0,False\n"
            + "0.5,100,-90,200,-180\n1.0,110,-100,210,-190\n1.5,120,-110,220,-200\n";
    static final String LAST = "Survey v1,2016/02/01 10:00:00,2,3,P-1,100000,0,0,0,0,1,1,Ann,0,False\n"
            + "0.5,300,-290,250,-230\n1.0,310,-300,260,-240\n1.5,320,-310,270,-250\n";

    Activity home;

    /** Opens plots and data for an installation holding the given surveys, from home's plots button. */
    Activity plotsFor(String surveys) throws Exception {
        // Uses the installation line from SurveyTest, which has Meters,mm as its last two fields.
        return plotsFor(SurveyTest.ROW, surveys);
    }

    Activity plotsFor(String installation, String surveys) throws Exception {
        // The installation line comes first and the surveys follow it in the same file.
        write("S1-I1.dux", installation + "\n" + surveys);
        home = AppRun.launch();
        home.findViewById(R.id.plots_button).performClick();
        Activity list = next(home);
        row(list, 0).performClick();
        // Home receives the chosen installation and starts the plots menu, which next() returns.
        returnResult(home, list);
        return next(home);
    }

    static float[] first(PlotReadingsActivity plot, LineChartView chart, int series) {
        return point(plot, chart, series, 0);
    }

    /** The index-th point the plot computes for the chart's series, as {value, depth}. */
    static float[] point(PlotReadingsActivity plot, LineChartView chart, int series, int index) {
        // The DataSet serves only as a container that populateDataSet fills. Each entry's key is
        // the plotted value and its value is the depth.
        DataSet<Number, Number> set = new DataSet<>(null, null);
        plot.populateDataSet(chart, set, series);
        return new float[] {set.getData().get(index).getKey().floatValue(), set.getData().get(index).getValue().floatValue()};
    }

    static PlotReadingsActivity open(Activity plots, int button) {
        plots.findViewById(button).performClick();
        PlotReadingsActivity plot = next(plots);
        // Each chart is measured, laid out and drawn offscreen at 400 by 600 before its points or
        // scale are read.
        for (LineChartView chart : new LineChartView[] {plot.aGraphView, plot.bGraphView}) {
            chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 400, 600);
            chart.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        }
        return plot;
    }

    @Test
    public void eachPlotDrawsTheStoredSurveys() throws Exception {
        Activity plots = plotsFor(INITIAL + LAST);

        PlotReadingsActivity checksum = open(plots, R.id.checksum_button);
        // The checksum's first point is the top depth, 0.5, of the later survey.
        float[] point = first(checksum, checksum.aGraphView, 0);
        assertEquals("(300 - 290) native in mm", 0.05f, point[0], 1e-6);
        assertEquals(0.5f, point[1], 0);
        assertEquals("2016/02/01 10:00", text(checksum, R.id.series_field_1));
        assertTrue(checksum.aGraphView.getMaxXScale() >= 2.4);

        PlotReadingsActivity profile = open(plots, R.id.profile_button);
        point = first(profile, profile.aGraphView, 0);
        // The profile starts at the bottom, depth 1.5, and adds depths going up: 315 at 1.5, then
        // 315 + 305 = 620, and 620 / 200 = 3.1 at 1.0.
        assertEquals("(320 + 310) / 2 at the bottom", 1.575f, point[0], 1e-6);
        assertEquals(1.5f, point[1], 0);
        assertEquals("cumulative: 315 + 305", 3.1f, point(profile, profile.aGraphView, 0, 1)[0], 1e-6);

        PlotReadingsActivity initial = open(plots, R.id.change_from_initial_button);
        // The change-from-initial plot has three series, and the third, dated from INITIAL, is
        // visible.
        assertEquals(3, initial.getSeriesCount());
        assertEquals("315 - 115 at the bottom", 1.0f, first(initial, initial.aGraphView, 0)[0], 1e-6);
        // For b at the bottom, LAST gives 260 and INITIAL gives 210: 50 / 200 = 0.25.
        assertEquals("(270 + 250) / 2 - (220 + 200) / 2", 0.25f, first(initial, initial.bGraphView, 0)[0], 1e-6);
        assertEquals("2016/01/01 10:00", text(initial, R.id.series_field_3));
        assertEquals(View.VISIBLE, initial.findViewById(R.id.series_view_3).getVisibility());

        PlotReadingsActivity last = open(plots, R.id.change_from_last_button);
        // The change-from-last plot has two series: the change itself and a zero line. The change
        // at 1.0 is 305 - 105 = 200, and cumulated it gives 400 / 200 = 2.0.
        assertEquals(2, last.getSeriesCount());
        assertEquals(1.0f, first(last, last.aGraphView, 0)[0], 1e-6);
        assertEquals("cumulative: 200 + 200", 2.0f, point(last, last.aGraphView, 0, 1)[0], 1e-6);
        assertEquals("flat zero line", 0f, first(last, last.aGraphView, 1)[0], 0);

        plots.findViewById(R.id.done_button).performClick();
        assertTrue(next(plots) instanceof HomeActivity);
    }

    @Test
    public void metricDepthsShownInFeetForAnInchDisplay() throws Exception {
        // Changing the display unit to in makes the plot use feet for depth: 0.5 m / 0.3048 ≈ 1.64
        // ft.
        Activity plots = plotsFor(SurveyTest.ROW.replace("Meters,mm", "Meters,in"), LAST);
        PlotReadingsActivity checksum = open(plots, R.id.checksum_button);
        assertEquals(checksum.getString(R.string.feet), checksum.getYUnit());
        assertEquals("top depth 0.5 m in feet", 1.64f, first(checksum, checksum.aGraphView, 0)[1], 1e-3);
    }

    @Test
    public void changePlotsNeedTwoSurveys() throws Exception {
        // With only one survey stored, both change buttons show the not-enough-readings dialog and
        // start no activity.
        Activity plots = plotsFor(LAST);
        for (int button : new int[] {R.id.change_from_initial_button, R.id.change_from_last_button}) {
            plots.findViewById(button).performClick();
            assertEquals(plots.getString(R.string.not_enough_readings),
                    title());
            // Each dialog is dismissed before the next button is pressed.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertTrue(shadowOf(plots).getNextStartedActivity() == null);
    }

    @Test
    public void viewDataAndCorrectAReading() throws Exception {
        StandInProbe probe = StandInProbe.bond();
        Activity plots = plotsFor(INITIAL + LAST);
        waitFor("link", 10, DigitiltReader.getShared().getConnectionManager()::isConnected);
        DigitiltReader.getShared().setTapDelay(0);
        plots.findViewById(R.id.view_data_button).performClick();
        ViewDataActivity data = next(plots);
        TableLayout table = (TableLayout) data.findViewById(R.id.table_view);
        // Child 3 of the table is depth 1.5 of the later survey: 320 / 200 = +1.60, and its
        // checksum is (320 - 310) / 200 = +0.05.
        assertEquals(4, table.getChildCount());
        View bottom = table.getChildAt(3);
        assertEquals("+1.60", ((TextView) bottom.findViewById(R.id.a_field)).getText().toString());
        assertEquals("+0.05", ((TextView) bottom.findViewById(R.id.a_checksum_label)).getText().toString());

        bottom.performLongClick();
        AppRun.idle();
        // Item 1 of the long-click menu opens the record screen for that row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        RecordActivity record = next(data);
        report(probe, -333, -444);
        record.recordButton.performClick();
        AppRun.idle();
        returnResult(data, record);

        assertEquals(4, table.getChildCount());
        // The recorded a value lands in the 180 reading at depth 1.5: -333 / 200 = -1.665, shown
        // as -1.66. At depth 1.0 the stored -300 is unchanged.
        assertEquals("-1.66", ((TextView) table.getChildAt(3).findViewById(R.id.a_180_field)).getText().toString());
        int[] saved = DigitiltReader.getShared().getInclinometers().get(0).readings.get(1).aData180;
        assertEquals(-333, saved[2]);
        assertEquals(-300, saved[1]);
    }
}
