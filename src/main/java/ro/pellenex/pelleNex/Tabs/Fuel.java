/*
 * Shows one vehicle's trips for a chosen day as summary totals and a time chart of speed, ignition
 * and any extra measurement series the server offers. Loading is a chain of async requests where
 * each post-execute step starts the next one: available series, then the trip grid, then refuels
 * when the vehicle has a diesel meter, then the track samples. After the samples arrive, the chart
 * is drawn and the totals are filled in. The day number stored in preferences picks the time
 * range, with 0 as a live window, and each step reads it again. Fields such as chartDatas, list,
 * refuels, dataset and timeChart are shared by these steps, the chart listeners and a detail grid
 * that shows values at the vertical line's screen position.
 */
package ro.pellenex.pelleNex.Tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.Dialog.Confirm;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.DataSourceAdapter;
import ro.pellenex.pelleNex.Listadapters.MeasurementGridAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.CustomDialogs;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Interfaces.VehicleSearchListener;
import ro.pellenex.pelleNex.Tools.LogOff;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.Cache.Cache;
import ro.pellenex.pelleNex.types.ChartData;
import ro.pellenex.pelleNex.types.MeasurementType;
import ro.pellenex.pelleNex.types.Route;
import ro.pellenex.pelleNex.types.User;

/**
 * Fields are filled across lifecycle callbacks: onAttach sets activity, onCreateView binds the
 * views, and onViewCreated creates preferences, the lists and the grid adapter before it calls
 * initView, so no loading method may run before onViewCreated.
 */
public class Fuel extends Fragment {

    private static final String TAG = "Fuel";
    /**
     * Replaced each time the chart is drawn; the reset-zoom button acts on whichever instance was
     * built last.
     */
    private GraphicalView chartView;
    /**
     * The chart built last by createChart_v2; binarySearch converts series points to screen pixels
     * through it, so it must belong to the dataset being searched.
     */
    private TimeChart timeChart;
    /**
     * All four chart margins are zero, so the plot fills chartLyt.
     */
    private int[] margins = new int[]{0, 0, 0, 0};
    private GridView gridView;
    private MeasurementGridAdapter measurementGridAdapter;
    /**
     * Backs the measurement grid adapter. Callers clear and refill this same list and then notify
     * the adapter, instead of assigning a new list.
     */
    private ArrayList<MeasurementType> measurementTypes;
    /**
     * Extra measurement types from the server, excluding the codes "i" and "s". Their enabled
     * flags come from the preference bitmask, and the multi-choice dialog replaces the list with
     * its edited items.
     */
    private ArrayList<MeasurementType> availableDataSeries;
    private LinearLayout gridContainer;
    private LinearLayout verticalLine;
    private LinearLayout zoomButton;
    private Preferences preferences;
    /**
     * True while the vertical line and the value grid follow the chart; live mode (day 0) forces
     * it to false.
     */
    private boolean showdetailedData;
    private TextView timeTextView;
    private ToggleButton speedLegend;
    private ToggleButton ignitionLegend;
    private LinearLayout moreChartDataButton;
    private LinearLayout hideableFuelLayout;
    private RelativeLayout emptyContent;
    private Boolean showSpeed = true;
    private Context activity;
    private MyApplication myApplication;
    private RelativeLayout dateLayout;
    /**
     * Set by getDates in the device time zone with the pattern "yyyy-M-d-H-m-s" and sent as the
     * track data range; setDataTexts also passes endDate to the fuel sum.
     */
    private String startDate;
    private String endDate;
    /**
     * Rebuilt by createChart_v2 with one Y scale per shown series; createChartView enables clicks
     * on this field, so it must be built first.
     */
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * Rebuilt by createChart_v2; series 0 is the one the vertical line is matched against.
     */
    private XYMultipleSeriesDataset dataset;
    /**
     * Track samples in the order of the response, cleared by jsonParserChart_v2 before each
     * refill; the chart series and the grid values are indexed into it.
     */
    private ArrayList<ChartData> chartDatas;
    private TextView sum;
    private TextView distance;
    private TextView time;
    private TextView consumption;
    private HttpClient httpclient;
    private MenuItem refresh;
    private RelativeLayout content;
    private HttpReq httpreq;
    /**
     * Null until the first refuel response, which is only requested when the vehicle has a diesel
     * meter.
     */
    private ArrayList<Refuel> refuels;
    /**
     * Trips of the selected range, null until the first grid response; getChart fetches the trips
     * first while it is null.
     */
    private ArrayList<Route> list;
    private LinearLayout fuelLayout;
    private LinearLayout chartLyt;
    private TextView fuel;
    private TextView refuel;
    private TextView stopTime;
    private TextView pauseTime;
    private TextView dateText;
    private Button resetZoom;
    private HashMap<Long, Double> maxHashMap;
    private VehicleSearchListener vehicleSearchListener;
    private int lineWidth = 3;
    /**
     * Selected vehicle id; -1 makes initView show the empty view instead of loading.
     */
    private int carID;
    /**
     * Menu item id of the help entry, matched in onOptionsItemSelected.
     */
    private final int HELP = 6;
    /**
     * Highest speed of the loaded samples; it sets the top of the speed axis.
     */
    private Double speedMax = 0.0;

    public Fuel() {
    }

    /**
     * Maps an index of the series to chartDatas by the point's time, since series 0 may skip
     * samples. An empty series, or a time not in chartDatas, keeps the index.
     */
    private int chartDataIndex(XYSeries series, int index) {
        if (series.getItemCount() > 0) {
            long time = (long) series.getX(index);
            // Exact match of the millisecond time; the first equal sample wins. With samples at
            // 1000, 2000 and 3000 and a point at 2000, the result is 1.
            for (int i = 0; i < chartDatas.size(); i++) {
                if (chartDatas.get(i).getDate() == time) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Returns the index of the point whose screen X is nearest targetX. The search runs on screen
     * pixels, so the series X values must rise with the index, as sample times do. An empty series
     * leaves high at -1, and 0 comes back.
     */
    private int binarySearch(XYSeries currentSeries, double targetX) {
        int low = 0;
        int high = currentSeries.getItemCount() - 1;

        while (low <= high) {
            int middle = (high + low) / 2;
            // Each probe projects the middle point with the series' own Y scale, so series on any
            // of the chart's scales can be searched.
            int scale = currentSeries.getScaleNumber();
            double[] screenPoint = timeChart.toScreenPoint(new double[]{currentSeries.getX(middle), currentSeries.getY(middle)}, scale);
            double actualX = screenPoint[0];

            if (actualX == targetX) {
                return middle; //data found
            }

            if (actualX < targetX) {
                low = middle + 1;
            }

            if (actualX > targetX) {
                high = middle - 1;
            }
        }

        //data not found
        if (high < 0) {
            return low;
        }

        // The target lies right of the last point, so high, the last index, is returned.
        if (low > currentSeries.getItemCount() - 1) {
            return high;
        }

        // After the loop, high equals low - 1 and the two points bracket the target; lowPoint
        // holds the point at high and highPoint the point at low. With screen Xs 100 and 140 and a
        // target of 125, the distances are 25 and 15, so low is returned.
        double[] lowPoint = timeChart.toScreenPoint(new double[]{currentSeries.getX(high), currentSeries.getY(high)}, 0);
        double[] highPoint = timeChart.toScreenPoint(new double[]{currentSeries.getX(low), currentSeries.getY(low)}, 0);

        if (Math.abs(lowPoint[0] - targetX) < Math.abs(highPoint[0] - targetX)) {
            return high;
        } else {
            return low;
        }
    }

    /**
     * Marks each available type enabled when its value shares a bit with the stored mask. A value
     * of 4 with mask 7 gives 4 & 7 = 4, which is enabled; with mask 3 it gives 0, which is
     * disabled.
     */
    private void checkEnabledDataSeries() {
        long selection = preferences.getRequestMeasurementTypes();
        for (MeasurementType measurementType : availableDataSeries) {
            measurementType.enabled = (measurementType.value & selection) > 0;
        }
    }

    /**
     * Builds a single-axis chart view of speed and ignition from chartDatas, with a Y range that
     * grows with speed; the returned view is also stored in chartView.
     */
    private View createChart() {
        XYSeries series_fuelTankLevel = new XYSeries(getString(R.string.fuellevel));
        XYSeries series_ignited = new XYSeries(getString(R.string.ignition));
        XYSeries series_speed = new XYSeries(getString(R.string.speed));
        XYSeriesRenderer rendererSeries = new XYSeriesRenderer();
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer renderer_speed = new XYSeriesRenderer();


        if (showSpeed) {
            if (speedLegend.isChecked()) {
                speedLegend.setVisibility(View.VISIBLE);

                renderer_speed.setLineWidth(lineWidth);
                renderer_speed.setColor(getResources().getColor(R.color.speed));
                renderer_speed.setDisplayBoundingPoints(true);
                renderer_speed.setPointStyle(PointStyle.POINT);
                renderer_speed.setPointStrokeWidth(2);

                dataset.addSeries(series_speed);
                mRenderer.addSeriesRenderer(renderer_speed);
            }
        } else {
            speedLegend.setVisibility(View.GONE);
        }

        // The axis top starts at 110 and jumps to the rounded speed plus 20 whenever a sample
        // exceeds the current top. Speeds 90, 130, 140 give 150 at 130, and 140 then stays below
        // 150.
        int yMax = 110;
        for (int i = 0; i < chartDatas.size(); i++) {
            if (speedLegend.isChecked()) {
                if (chartDatas.get(i).speed > yMax)
                    yMax = ((int) Math.round(chartDatas.get(i).speed)) + 20;
            }

            if (myApplication.hasDieselmeter) {
                series_fuelTankLevel.add(chartDatas.get(i).getDate(), chartDatas.get(i).tankLevel);
            }

            if (showSpeed) {
                series_speed.add(chartDatas.get(i).getDate(), chartDatas.get(i).speed);
            }

        }
        // Ignition is filled in a second pass so each on sample is drawn at the final yMax - 5,
        // just under the top; the first pass could still raise yMax.
        for (int i = 0; i < chartDatas.size(); i++) {
            if (chartDatas.get(i).ignition) {
                series_ignited.add(chartDatas.get(i).getDate(), yMax - 5);
            } else {
                series_ignited.add(chartDatas.get(i).getDate(), 0);
            }
        }


        if (ignitionLegend.isChecked()) {
            XYSeriesRenderer renderer_ignited = new XYSeriesRenderer();
            renderer_ignited.setLineWidth(lineWidth);
            renderer_ignited.setColor(getResources().getColor(R.color.ignition));
            renderer_ignited.setDisplayBoundingPoints(true);
            renderer_ignited.setPointStyle(PointStyle.POINT);
            renderer_ignited.setPointStrokeWidth(2);

            dataset.addSeries(series_ignited);
            mRenderer.addSeriesRenderer(renderer_ignited);

        }


        if (myApplication.hasDieselmeter) {
            if (showSpeed)
                mRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));
        }

        mRenderer.setPanEnabled(true, true);
        mRenderer.setYAxisMax(yMax);
        mRenderer.setYAxisMin(0);
        mRenderer.setShowGrid(true);
        mRenderer.setLegendTextSize(30f);
        mRenderer.setLabelsTextSize(25f);
        mRenderer.setShowLegend(false);
        mRenderer.setGridColor(Color.WHITE);
        mRenderer.setLabelsColor(Color.WHITE);
        mRenderer.setXLabelsColor(Color.WHITE);
        mRenderer.setYLabelsAlign(Paint.Align.LEFT);
        mRenderer.setYLabelsColor(0, Color.WHITE);
        mRenderer.setShowAxes(true);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.BLACK);
        mRenderer.setFitLegend(true);
        mRenderer.setShowGrid(true);
        mRenderer.setZoomEnabled(true, true);
        mRenderer.setExternalZoomEnabled(true);
        mRenderer.setClickEnabled(true);
        mRenderer.setFitLegend(true);
        mRenderer.setMargins(margins);
        mRenderer.setSelectableBuffer(200);

        // The time chart labels the X axis with sample times as "HH:mm:ss".
        chartView = ChartFactory.getTimeChartView(activity, dataset, mRenderer, "HH:mm:ss");


        final int[] x = new int[1];
        final int[] y = new int[1];

        mRenderer.setClickEnabled(true);


        // Stores the last touch position. Returning false leaves the event unconsumed, so the
        // chart view's own pan and zoom handling still runs.
        chartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                x[0] = (int) event.getX();
                y[0] = (int) event.getY();
                return false;
            }


        });
        return chartView;
    }

    /**
     * Clears chartLyt and wraps the given chart in a new GraphicalView. The vertical line's screen
     * X is read once here, so the detail values follow a line that stays fixed while the data pans
     * under it.
     */
    private View createChartView(TimeChart mTimeChart) {

        chartLyt.removeAllViews();
        chartView = new GraphicalView(activity, mTimeChart);


        final int[] location = new int[2];
        verticalLine.getLocationOnScreen(location);

        final int lineX = location[0];
        final int lineY = verticalLine.getHeight();

        // After each pan in detailed mode, fills the grid with the values of the sample under the
        // vertical line: ignition as 1.0 or 0.0 when that toggle is on, speed when its toggle is
        // on, then each enabled extra type from the sample's measurement map.
        chartView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {

                if (showdetailedData) {
                    try {
                        if (dataset.getSeriesCount() > 0) {
                            // Removing the list from itself empties it, the same as clear().
                            measurementTypes.removeAll(measurementTypes);
                            XYSeries currentSeries = dataset.getSeriesAt(0);
                            // lineX was read when this chart view was built.
                            int selectedIndex = chartDataIndex(currentSeries, binarySearch(currentSeries, lineX));

                            if (selectedIndex > -1) {
                                Format timeFormat = new SimpleDateFormat("HH:mm:ss");
                                ChartData chartData = chartDatas.get(selectedIndex);

                                timeTextView.setText(timeFormat.format(chartData.getDate()));

                                if (ignitionLegend.isChecked()) {
                                    // The shared constant entry under key 2 receives the ignition
                                    // flag and key 1 receives the speed. Extra types skip both
                                    // keys so neither is listed twice.
                                    MeasurementType measurementType = Constants.measurementTypes.get((long) 2);
                                    measurementType.setNumeric_value(chartData.ignition ? 1.0 : 0.0);
                                    measurementTypes.add(measurementType);
                                }

                                if (speedLegend.isChecked()) {
                                    MeasurementType measurementType = Constants.measurementTypes.get((long) 1);
                                    measurementType.setNumeric_value(chartData.speed);
                                    measurementTypes.add(measurementType);
                                }

                                for (MeasurementType type : availableDataSeries) {
                                    if (type.enabled && type.value != 2 && type.value != 1) {
                                        MeasurementType measurementType = Constants.measurementTypes.get(type.value);
                                        measurementType.setNumeric_value(chartData.measurements.get(type.value));
                                        measurementTypes.add(measurementType);
                                    }
                                }


                            }
                        } else {
                            measurementTypes.clear();
                        }
                        measurementGridAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        final int[] x;
        final int[] y;


        x = new int[1];
        y = new int[1];

        // Acts on the renderer field from the last createChart_v2 call, which drawChartAsynk
        // builds just before calling this method.
        mRenderer.setClickEnabled(true);


        chartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                x[0] = (int) event.getX();
                y[0] = (int) event.getY();
                return false;
            }
        });


        chartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });


        return chartView;


    }

    /**
     * Builds the time chart from chartDatas with one Y scale per shown series: speed first when
     * its toggle is on, ignition next when its toggle is on, then each enabled extra type. Series
     * and renderer are added in that same order.
     */
    private TimeChart createChart_v2() {

        // When the fragment is detached, getString and getResources cannot be used, so the
        // previous chart is returned unchanged; before any draw this is null.
        if (!isAdded())
            return timeChart;

        // Counts scales while assigning them. Speed gets scale 0 when checked and -1 otherwise.
        // Ignition gets the next number: 1 with both toggles on, 0 with only ignition on. An
        // unchecked series is built but never added to the dataset.
        int currentYAxisIndex = 0;
        if (speedLegend.isChecked())
            currentYAxisIndex++;
        XYSeries speedSerie = new XYSeries(getString(R.string.speed), currentYAxisIndex - 1);

        if (ignitionLegend.isChecked())
            currentYAxisIndex++;
        XYSeries ignitionSerie = new XYSeries(getString(R.string.ignition), currentYAxisIndex - 1);

        HashMap<Long, XYSeries> seriesByType = new HashMap<>();

        // This first pass only counts the extra types to size the renderer. With both toggles on
        // and two extra types enabled, the renderer gets 4 scales.
        for (MeasurementType type : availableDataSeries) {
            if (type.enabled) {
                if (type.code.equals("i") || type.code.equals("s")) {
                    continue;
                }
                currentYAxisIndex++;
            }
        }
        mRenderer = new XYMultipleSeriesRenderer(currentYAxisIndex);
        // The count restarts so that the extra types take the scale numbers right after speed and
        // ignition, matching the count above.
        currentYAxisIndex = 0;


        if (speedLegend.isChecked())
            currentYAxisIndex++;
        if (ignitionLegend.isChecked())
            currentYAxisIndex++;
        for (MeasurementType type : availableDataSeries) {
            if (type.enabled) {
                if (type.code.equals("i") || type.code.equals("s")) {
                    continue;
                }


                seriesByType.put(type.value, new XYSeries(type.text, currentYAxisIndex));
                // A bound equal to -9999.9 leaves that scale's minimum or maximum unset; a set
                // maximum is raised by 10 so the top line is not drawn on the edge.
                if (type.min != -9999.9)
                    mRenderer.setYAxisMin(type.min, currentYAxisIndex);

                if (type.max != -9999.9)
                    mRenderer.setYAxisMax(type.max + 10, currentYAxisIndex);

                // A color of 0 is fully transparent, so this scale's Y labels are hidden; the same
                // is done for the speed and ignition scales.
                mRenderer.setYLabelsColor(currentYAxisIndex, 0);
                currentYAxisIndex++;
            }
        }


        XYSeriesRenderer rendererSeries = new XYSeriesRenderer();
        dataset = new XYMultipleSeriesDataset();

        ChartData chartData;
        int chartDataSize = chartDatas.size();
        long time;


        // A single pass over the samples fills every series. Ignition is stored as 1 or 0 because
        // its own scale runs from 0 to 1.
        for (int i = 0; i < chartDataSize; i++) {
            chartData = chartDatas.get(i);
            time = chartData.getDate();

            if (showSpeed)
                speedSerie.add(time, chartData.speed);

            if (chartData.ignition)
                ignitionSerie.add(time, 1);
            else
                ignitionSerie.add(time, 0);


            for (MeasurementType type : availableDataSeries) {
                if (type.enabled) {
                    if (type.code.equals("i") || type.code.equals("s")) {
                        continue;
                    }
                    // A sample without this type's value makes the map return null; the unboxing
                    // then throws, and the exception is logged, so that sample is skipped for this
                    // series only.
                    try {
                        seriesByType.get(type.value).add(chartData.getDate(), chartData.measurements.get(type.value));
                    } catch (Exception e) {
                        e.printStackTrace();
                        EcoLog.e("Fuel", e.getMessage());
                    }
                }
            }
        }

        XYSeriesRenderer renderer_speed = new XYSeriesRenderer();

        if (showSpeed) {
            if (speedLegend.isChecked()) {
                speedLegend.setVisibility(View.VISIBLE);

                renderer_speed.setLineWidth(lineWidth);
                renderer_speed.setColor(getResources().getColor(R.color.speed));
                renderer_speed.setDisplayBoundingPoints(true);
                renderer_speed.setPointStyle(PointStyle.POINT);
                renderer_speed.setPointStrokeWidth(2);
                dataset.addSeries(speedSerie);
                mRenderer.addSeriesRenderer(renderer_speed);
                // The speed scale tops out 20 above the highest loaded speed; a maximum of 87
                // gives a top of 107.
                mRenderer.setYAxisMax(speedMax + 20, 0);
                mRenderer.setYAxisMin(0, 0);
                mRenderer.setYLabelsColor(0, 0);
            }
        } else {
            speedLegend.setVisibility(View.GONE);
        }

        if (ignitionLegend.isChecked()) {
            XYSeriesRenderer renderer_ignited = new XYSeriesRenderer();
            renderer_ignited.setLineWidth(lineWidth);
            renderer_ignited.setColor(getResources().getColor(R.color.ignition));
            renderer_ignited.setDisplayBoundingPoints(true);
            renderer_ignited.setPointStyle(PointStyle.POINT);
            renderer_ignited.setPointStrokeWidth(2);
            dataset.addSeries(ignitionSerie);
            mRenderer.addSeriesRenderer(renderer_ignited);
            // The ignition scale is 1 when speed holds scale 0, and 0 otherwise, matching the
            // number the ignition series was given.
            int ignitionYAxis = 0;
            if (speedLegend.isChecked())
                ignitionYAxis++;
            mRenderer.setYAxisMax(1, ignitionYAxis);
            mRenderer.setYAxisMin(0, ignitionYAxis);
            mRenderer.setYLabelsColor(ignitionYAxis, 0);
        }

        // AChartEngine pairs the series and the renderers by position, so this loop must add them
        // in the same order, and after speed and ignition, as the scales were counted above.
        for (MeasurementType type : availableDataSeries) {
            if (type.enabled) {
                if (type.code.equals("i") || type.code.equals("s")) {
                    continue;
                }

                XYSeriesRenderer renderer_type = new XYSeriesRenderer();

                speedLegend.setVisibility(View.VISIBLE);

                renderer_type.setLineWidth(lineWidth);
                // type.color must be a string that Color.parseColor accepts, such as "#RRGGBB";
                // otherwise it throws and the chart is not built.
                renderer_type.setColor(Color.parseColor(type.color));
                renderer_type.setDisplayBoundingPoints(true);
                renderer_type.setPointStyle(PointStyle.POINT);
                renderer_type.setPointStrokeWidth(2);

                dataset.addSeries(seriesByType.get(type.value));
                mRenderer.addSeriesRenderer(renderer_type);
            }
        }


        // An alpha of 0x00 makes the margin area transparent.
        mRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));
        // Panning, and zooming below, work on the time axis only, so the vertical scales stay
        // fixed.
        mRenderer.setPanEnabled(true, false);


        int yMinAxis = 0;
        if (speedLegend.isChecked()) {
            mRenderer.setYAxisMin(0, yMinAxis);
            yMinAxis++;

        }
        if (ignitionLegend.isChecked()) {
            mRenderer.setYAxisMin(0, yMinAxis);

        }


        // Styling is applied only when at least one series is shown; with every series off, the
        // renderer keeps its defaults.
        if (mRenderer.getSeriesRendererCount() > 0) {
            mRenderer.setShowGrid(true);
            mRenderer.setLegendTextSize(30f);
            mRenderer.setLabelsTextSize(25f);
            mRenderer.setShowLegend(false);
            mRenderer.setGridColor(ContextCompat.getColor(activity, R.color.light_text));
            mRenderer.setLabelsColor(ContextCompat.getColor(activity, R.color.light_text));
            mRenderer.setXLabelsColor(ContextCompat.getColor(activity, R.color.light_text));
            mRenderer.setShowGridX(false);
            mRenderer.setShowGridY(true);
            mRenderer.setShowAxes(true);
            mRenderer.setApplyBackgroundColor(true);
            mRenderer.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark_));
            mRenderer.setFitLegend(true);
            mRenderer.setZoomEnabled(true, false);
            mRenderer.setExternalZoomEnabled(true);
            mRenderer.setClickEnabled(true);
            mRenderer.setFitLegend(true);
            mRenderer.setMargins(margins);
            mRenderer.setSelectableBuffer(1000);
        }


        // Stored so that binarySearch projects points through the chart being displayed.
        timeChart = new TimeChart(dataset, mRenderer);

        return timeChart;
    }

    /**
     * Offers eight ranges whose index becomes the stored day number: live, today, yesterday, then
     * five dated days. Choosing one reloads the tracks and switches the detail controls.
     */
    private void dateSelectorDialog() {
        final String[] labels = new String[8];
        labels[0] = getString(R.string.live);
        labels[1] = getString(R.string.today);
        labels[2] = getString(R.string.yesterday);
        // getDisplayDate(i) goes i - 1 days back, so i = 3 labels the day two days ago and i = 7
        // the day six days ago.
        for (int i = 3; i < 8; i++) {
            labels[i] = getDisplayDate(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectdate));
        builder.setSingleChoiceItems(labels, preferences.getDayNumber(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dateText.setText(labels[item]);
                // The day number is saved before getTracks because each later step in the load
                // chain reads the range from preferences.
                preferences.setDayNumber(item);

                preferences.setDisplayDate(labels[item]);
                getTracks(item);


                // Live mode hides the zoom button, shows the grid with the latest values, and
                // turns detailed mode off; other days hide the grid unless detailed mode is on.
                if (preferences.getDayNumber() == 0) {
                    zoomButton.setVisibility(View.GONE);
                    gridContainer.setVisibility(View.VISIBLE);
                    verticalLine.setVisibility(View.INVISIBLE);
                    timeTextView.setVisibility(View.GONE);
                    showdetailedData = false;
                } else {
                    zoomButton.setVisibility(View.VISIBLE);
                    if (!showdetailedData) {
                        gridContainer.setVisibility(View.GONE);
                    }
                }
                // Rebuilding the menu lets onCreateOptionsMenu show the refresh item in live mode
                // only.
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a progress dialog while drawChartAsynk runs; the chart itself is built on the main
     * thread in its post-execute step.
     */
    private void drawChart() {
        new drawChartAsynk().execute();
    }

    /**
     * Asks for track samples when the trips are already loaded; otherwise it starts from the trip
     * grid, which comes back here after parsing.
     */
    private void getChart(int days) {

        if (list != null) {
            getChartDatas(list);
        } else {
            getTracks(preferences.getDayNumber());
        }
    }

    /**
     * Joins the merged track ids of the trips with "+". Private trips are skipped unless the user
     * has the private right. It then requests the samples for the stored range and the preferred
     * measurement mask.
     */
    private void getChartDatas(ArrayList<Route> list) {
        EcoLog.d(TAG, "getChartDatas");
        List<NameValuePair> params;
        params = new ArrayList<>(1);
        String id = "";
        User user = myApplication.getCurrentUser();
        // Every trip but the last gets a trailing "+". Without the right, trips "1", private "2"
        // and "3" give "1+" and then "1+3"; a private last trip leaves "1+", which is trimmed
        // below.
        for (int i = 0; i < list.size() - 1; i++) {

            if (user.getPrivateRight())
                id += list.get(i).getMergedIds() + "+";
            else
                //can't see private routes
                if (!list.get(i).isPrivate())
                    id += list.get(i).getMergedIds() + "+";

        }
        // An empty trip list leaves the id empty, and the request is still sent with an empty
        // trackId.
        if (list.size() > 0) {
            if (user.getPrivateRight())
                id += list.get(list.size() - 1).getMergedIds();
            else if (!list.get(list.size() - 1).isPrivate())
                id += list.get(list.size() - 1).getMergedIds();
        }
        if (id.endsWith("+"))
            id = id.substring(0, id.length() - 1);

        // Called only for its side effect of setting startDate and endDate for the stored day.
        getDates(preferences.getDayNumber());

        if ((ConnectionDetector.isConnectingToInternet(activity))) {
            params.add(new BasicNameValuePair("trackId", "" + id));
            params.add(new BasicNameValuePair("requestedMeasurementType", "" + preferences.getRequestMeasurementTypes()));
            params.add(new BasicNameValuePair("noEarlierThan", startDate));
            params.add(new BasicNameValuePair("noLaterThan", endDate));

            new getChartData().execute(params);
        } else {
            Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the range of a day choice as {from, to}, formatted "MM/dd/yyyy HH:mm:ss" in UTC. It
     * also sets startDate and endDate in the device time zone. Position 0 runs from half an hour
     * ago, and other positions start at local midnight position - 1 days back.
     */
    private String[] getDates(int switcherPosition) {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] dates;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        final int days = switcherPosition - 1;
        Calendar cal = Calendar.getInstance();

        if (days == -1) {
            // 1800000 ms is 30 minutes.
            long halfHourAgo = cal.getTimeInMillis() - 1800000;
            start.setTimeInMillis(halfHourAgo);
        } else {
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            start.add(Calendar.DAY_OF_MONTH, 0 - days);
        }
        EcoLog.d(TAG, dateFormat.format(start.getTime()));
        dates = new String[]{dateFormat.format(start.getTime()), ""};

        // Setting the seconds to -1 at midnight rolls the lenient Calendar back to 23:59:59 of the
        // previous day. Adding 1 - days then gives today 23:59:59 for position 1, yesterday
        // 23:59:59 for position 2, and tomorrow 23:59:59 for position 0.
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, -1);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_MONTH, 1 - days);
        dates[1] = dateFormat.format(end.getTime());

        // This formatter uses the device time zone, so startDate and endDate are local times,
        // while the returned strings are the same instants in UTC.
        dateFormat = new SimpleDateFormat("yyyy-M-d-H-m-s");
        startDate = dateFormat.format(start.getTime());
        endDate = dateFormat.format(end.getTime());
        return dates;
    }

    /**
     * Formats local 00:01 of the day nrOfDays - 1 days back with the localized date pattern;
     * nrOfDays = 1 gives today.
     */
    private String getDisplayDate(int nrOfDays) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 1);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, 1 - nrOfDays);
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.dateformat));
        return formatter.format(start.getTime());
    }


    /**
     * Requests the trip grid for the vehicle and range, with location names resolved; offline, it
     * only shows a toast and the load chain stops.
     */
    private void getList(int switcherPosition) {
        EcoLog.d(TAG, "getList");
        String[] dates = getDates(switcherPosition);

        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("vehicleId", "" + carID));
        params.add(new BasicNameValuePair("fromDate", "" + dates[0]));
        params.add(new BasicNameValuePair("toDate", "" + dates[1]));
        params.add(new BasicNameValuePair("resolveLocations", "true"));
        if ((ConnectionDetector.isConnectingToInternet(activity))) {
            new getlist().execute(params);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Requests the refuels for the same range; the response continues the chain through
     * jsonParserREfuel.
     */
    private void getRefuels(int switcherPosition) {
        String[] dates = getDates(switcherPosition);

        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("vehicleId", "" + carID));
        params.add(new BasicNameValuePair("from", "" + dates[0]));
        params.add(new BasicNameValuePair("to", "" + dates[1]));

        if ((ConnectionDetector.isConnectingToInternet(activity))) {
            new getRefuelAsync().execute(params);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

        }
    }

    private void getTracks(int switcherPosition) {
        EcoLog.d(TAG, "getTracks");

        getList(switcherPosition);
    }

    /**
     * Parses the trip grid into list. The top-level flags are copied to the selected car first
     * because the route loop reads getHasCanFuel and getHasFuelGauge. It then continues with the
     * refuels or the chart.
     */
    private void jsonParser(String json) throws JSONException {

        EcoLog.d(TAG, "jsonParser_Track");
        JSONObject jarray = new JSONObject(json);
        JSONArray jitems = jarray.getJSONArray("Items");
        list = new ArrayList<>();
        int size = jitems.length();

        // A missing or null flag leaves the car's previous value in place.
        if (!jarray.isNull("HasCanReader"))
            myApplication.getSelectedCar().setHasCanFuel(jarray.getBoolean("HasCanReader"));
        if (!jarray.isNull("HasFlowGauge"))
            myApplication.getSelectedCar().setHasFuelGauge(jarray.getBoolean("HasFlowGauge"));
        if (!jarray.isNull("PreferredFuelSource"))
            myApplication.getSelectedCar().preferredFuelSource = jarray.getInt("PreferredFuelSource");
        if (!jarray.isNull("PresetConsumption"))
            myApplication.getSelectedCar().presetConsumption = jarray.getDouble("PresetConsumption");

        for (int i = 0; i < size; i++) {
            Route route = new Route();
            JSONObject jdata = jitems.getJSONObject(i);
            route.setPlace(jdata.getString("EndPositionName"));
            route.setDate(jdata.getString("StartDate"));
            route.setArrivalDate(jdata.getString("ArrivalDate"));
            route.setDistance(jdata.getDouble("Length"));
            route.setVelocity(jdata.getDouble("AvgSpeed"));
            route.setDistancetime(jdata.getDouble("Duration"));
            route.setTimestop(jdata.getDouble("StopDuration"));
            route.setStartFuel(jdata.getDouble("StartFuelLevel"));
            route.setEndFuel(jdata.getDouble("EndFuelLevel"));
            route.setIdletime(jdata.getDouble("IdleTime"));
            route.setId(jdata.getInt("TrackId"));
            route.setPrivate(jdata.getBoolean("IsPrivate"));
            route.setMergedIds(jdata.getString("MergedTrackIds"));
            // The diesel meter flag comes from the first trip only; an empty Items array leaves
            // the previous value.
            if (i == 0)
                myApplication.hasDieselmeter = jdata.getInt("DieselMeterCount") > 0;
            if (myApplication.getSelectedCar().getHasCanFuel()) {
                if (!jdata.isNull("StartCANFuel"))
                    route.setStartCanFuel(jdata.getDouble("StartCANFuel"));
                if (!jdata.isNull("EndCANFuel"))
                    route.setEndCanFuel(jdata.getDouble("EndCANFuel"));
            }
            // FuelGauge is read without a null check, so a car with a flow gauge needs it on every
            // trip, or the parse throws and the chain stops.
            if (myApplication.getSelectedCar().getHasFuelGauge())
                route.setFuelGauge(jdata.getDouble("FuelGauge"));
            list.add(route);
        }
        // The trips are cached with whatever refuels are held now; with a diesel meter,
        // jsonParserREfuel caches again once the new refuels arrive.
        Cache.addTrack(preferences.getDayNumber(), list, carID, refuels);
        if (myApplication.hasDieselmeter)
            getRefuels(preferences.getDayNumber());
        else {
            Cache.addTrack(preferences.getDayNumber(), list, carID, refuels);
            getChart(preferences.getDayNumber());
        }

    }

    /**
     * Adds each server series whose Value is a key of Constants.measurementTypes, except codes "i"
     * and "s". The shared constant objects themselves are updated, so their title and unit change
     * wherever they are used. The list is appended to, and initView gives it a fresh list before
     * each request.
     */
    private void jsonParserAvailableDataSeries(String json) throws JSONException {

        JSONArray jarray = new JSONArray(json);
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jdata = jarray.getJSONObject(i);
            String measurementTitle = jdata.getString("MeasurementTitle");
            long value = jdata.getLong("Value");
            MeasurementType measurementType = Constants.measurementTypes.get(value);
            int tempsensor = myApplication.getSelectedCar().getTemperatureSensor();

            if (measurementType != null && (!measurementType.code.equals("i") && !measurementType.code.equals("s"))) {
                measurementType.text = measurementTitle;

                // Each of the three values gets a °C unit only when the car's temperature sensor
                // setting is 1, 2 or 3 respectively.
                if (measurementType.value == 33554432L && tempsensor == 1)
                    measurementType.unit = "°C";
                if (measurementType.value == 67108864L && tempsensor == 2)
                    measurementType.unit = "°C";
                if (measurementType.value == 134217728L && tempsensor == 3)
                    measurementType.unit = "°C";
                availableDataSeries.add(measurementType);
            }
        }
        // Enabled flags must be set before the tracks load because the chart parser only reads
        // enabled types.
        checkEnabledDataSeries();
        getTracks(preferences.getDayNumber());
    }

    /**
     * Appends speed, ignition and tank level samples without clearing chartDatas, then draws and
     * caches them. Within one "d" array, a sample without "tl" reuses the previous sample's tank
     * level, because fuel is reset only per outer entry.
     */
    private void jsonParserChart(String json) throws JSONException {
        EcoLog.d(TAG, "jsonParserChart");
        ChartData chartData = new ChartData();

        JSONObject jarray = new JSONObject(json);
        JSONArray time = jarray.getJSONArray("t");

        for (int i = 0; i < time.length(); i++) {
            JSONObject t = (JSONObject) time.get(i);
            JSONArray d = t.getJSONArray("d");
            int dLenght = d.length();
            JSONObject c;
            Boolean ignition;
            Double fuel = 0.0;
            for (int j = 0; j < dLenght; j++) {
                c = d.getJSONObject(j);
                ignition = (c.getInt("i") == 1);
                if (myApplication.hasDieselmeter)
                    if (c.has("tl"))
                        fuel = c.getDouble("tl");
                String dt = c.getString("d");
                chartData = new ChartData();
                chartData.ignition = ignition;
                chartData.tankLevel = fuel;
                chartData.setDate(dt);
                chartData.speed = c.getDouble("s");
                chartDatas.add(chartData);
            }
        }

        drawChart();
        Cache.addChart(preferences.getDayNumber(), chartDatas, carID);
    }

    /**
     * Rebuilds chartDatas from the "t" entries and their "d" samples: "i" equal to 1 means
     * ignition on, "d" is the time, and "s" is the speed. Each enabled extra type is read from its
     * own code key when present and not null, and speedMax tracks the top speed.
     */
    private void jsonParserChart_v2(String json) throws JSONException {

        chartDatas.clear();
        maxHashMap = new HashMap<>();
        speedMax = 0.0;

        EcoLog.d(TAG, "jsonParserChart");
        ChartData chartData = new ChartData();

        JSONObject jarray = new JSONObject(json);
        JSONArray time = jarray.getJSONArray("t");

        for (int i = 0; i < time.length(); i++) {
            JSONObject t = (JSONObject) time.get(i);
            JSONArray d = t.getJSONArray("d");
            JSONObject jObj;
            Boolean ignition;
            int dataLenght=d.length();

            for (int j = 0; j < dataLenght; j++) {
                jObj = d.getJSONObject(j);
                ignition = (jObj.getInt("i") == 1);
                String dt = jObj.getString("d");
                chartData = new ChartData();
                chartData.ignition = ignition;
                chartData.setDate(dt);
                Double speed = jObj.getDouble("s");
                if (speed > speedMax)
                    speedMax = speed;
                chartData.speed = speed;
                for (MeasurementType measurementType : availableDataSeries) {
                    if (measurementType.enabled) {
                        if (measurementType.code.equals("i") || measurementType.code.equals("s")) {
                            continue;
                        }
                        if (jObj.has(measurementType.code) && !jObj.isNull(measurementType.code)) {
                            Double value = jObj.getDouble(measurementType.code);
                            chartData.measurements.put(measurementType.value, value);
                            // For types with graphType 11, the shared constant's max grows to the
                            // highest value seen; it is never lowered here, so later loads keep
                            // the larger axis top.
                            if (measurementType.graphType == 11 && measurementType.max < value)
                                measurementType.max = value;
                        }
                    }
                }
                chartDatas.add(chartData);
            }
        }

        // drawChart only posts work, so setDataTexts below finishes before the chart is built in
        // drawChartAsynk's post-execute step.
        drawChart();
        Cache.addChart(preferences.getDayNumber(), chartDatas, carID);
        setDataTexts();
    }


    /**
     * Replaces refuels from the "Refuels" array, reading the quantity, start and end times, and
     * initial and final fuel levels, then recaches the trips and moves on to the chart.
     */
    private void jsonParserREfuel(String json) throws JSONException {
        EcoLog.d(TAG, "jsonParser");
        refuels = new ArrayList<>();

        JSONObject jarray = new JSONObject(json);
        JSONArray jrfuls = jarray.getJSONArray("Refuels");

        Refuel refuel;
        JSONObject jrefuel;
        int size = jrfuls.length();
        for (int i = 0; i < size; i++) {
            refuel = new Refuel();
            jrefuel = jrfuls.getJSONObject(i);

            refuel.quantity = jrefuel.getDouble("Q");
            refuel.startDate = jrefuel.getString("ST");
            refuel.endDate = jrefuel.getString("ET");
            refuel.startFuelLevel = jrefuel.getDouble("IFL");
            refuel.endFuelLevel = jrefuel.getDouble("FFL");
            refuels.add(refuel);

        }

        Cache.addTrack(preferences.getDayNumber(), list, carID, refuels);
        getChart(preferences.getDayNumber());
    }

    /**
     * Live mode only refreshes the value grid. Other days fill the trip count and the sums of
     * distance, driving, stop and idle time, and show fuel figures when the vehicle has a diesel
     * meter. Expects list to be loaded, which holds because this runs after the chart response.
     */
    private void setDataTexts() {


        if (preferences.getDayNumber() == 0) {
            showLiveData();
        } else {
            double rf = 0;
            sum.setText("" + list.size());
            if (refuels != null)
                for (int i = 0; i < refuels.size(); i++) {
                    rf += refuels.get(i).quantity;
                }
            // Refreshes endDate, which the fuel sum takes as its range end.
            getDates(preferences.getDayNumber());
            double fuel_sum = MultiTool.getFuelSum(refuels, list, endDate, activity);
            double dist = 0;
            double time = 0;
            double stop = 0;
            double pause = 0;
            for (int i = 0; i < list.size(); i++) {
                // Trips of 12.3 and 7.71 sum to 20.01, shown through the "0.0" format as "20.0"
                // plus the distance unit.
                dist += list.get(i).getDistance();
                time += list.get(i).getDistancetimeDouble();
                stop += list.get(i).getTimestopDouble();
                pause += list.get(i).getIdletimeDouble();
            }
            DecimalFormat df = new DecimalFormat("0.0");
            distance.setText(df.format(dist) + " " + UnitTools.getDistanceUnit());
            this.time.setText(Route.convertTime(time));
            stopTime.setText(Route.convertTime(stop));
            pauseTime.setText(Route.convertTime(pause));

            if (!myApplication.hasDieselmeter) {
                fuelLayout.setVisibility(View.GONE);
            } else {
                fuelLayout.setVisibility(View.VISIBLE);
                if (preferences.getDayNumber() == 0) {
                    hideableFuelLayout.setVisibility(View.GONE);
                    if (list.size() > 0) {
                        refuel.setText(list.get(list.size() - 1).getEndFuel() + " " + UnitTools.getLiquidCapacityUnit());
                    }
                } else {
                    hideableFuelLayout.setVisibility(View.VISIBLE);
                    // A negative fuel sum is shown as "***" for both the fuel used and the
                    // consumption.
                    if (fuel_sum < 0) {
                        fuel.setText("***");
                        consumption.setText("***");
                    } else {
                        fuel.setText(df.format(fuel_sum) + " " + UnitTools.getLiquidCapacityUnit());
                        consumption.setText(MultiTool.getConsumptionText(fuel_sum, dist, time, activity));
                    }
                    if (refuels != null) {
                        // Shows the refuel total with its count; refuels of 45.5 and 20 give
                        // "65.5(2)".
                        refuel.setText(df.format(rf) + "(" + refuels.size() + ")");
                    }
                }


            }
        }
    }

    /**
     * Fills the value grid for the sample under the vertical line's current screen X, as the pan
     * listener does. Any exception leaves the grid without a notify.
     */
    private void setUpZoomButton() {
        try {
            measurementTypes.clear();

            if (dataset.getSeriesCount() > 0) {
                final int[] location = new int[2];
                verticalLine.getLocationOnScreen(location);
                final int lineX = location[0];

                XYSeries currentSeries = dataset.getSeriesAt(0);
                int selectedIndex = chartDataIndex(currentSeries, binarySearch(currentSeries, lineX));

                if (selectedIndex > -1) {
                    Format timeFormat = new SimpleDateFormat("HH:mm:ss");
                    ChartData chartData = chartDatas.get(selectedIndex);

                    timeTextView.setText(timeFormat.format(chartData.getDate()));

                    if (ignitionLegend.isChecked()) {
                        MeasurementType measurementType = Constants.measurementTypes.get((long) 2);
                        measurementType.setNumeric_value(chartData.ignition ? 1.0 : 0.0);
                        measurementTypes.add(measurementType);
                    }

                    if (speedLegend.isChecked()) {
                        MeasurementType measurementType = Constants.measurementTypes.get((long) 1);
                        measurementType.setNumeric_value(chartData.speed);
                        measurementTypes.add(measurementType);
                    }

                    for (MeasurementType type : availableDataSeries) {
                        if (type.enabled && type.value != 2 && type.value != 1) {
                            MeasurementType measurementType = Constants.measurementTypes.get(type.value);
                            measurementType.setNumeric_value(chartData.measurements.get(type.value));
                            measurementTypes.add(measurementType);
                        }
                    }
                }
            }

            measurementGridAdapter.notifyDataSetChanged();
        } catch (Exception ignore) {

        }

    }

    /**
     * Fills the grid from the newest sample; ignition and speed are listed only when their toggles
     * are on. Each extra type has its own try, so one failing type is logged and the rest are
     * still added.
     */
    private void showLiveData() {

        if (measurementTypes == null)
            measurementTypes = new ArrayList<>();
        else
            measurementTypes.clear();
        if (chartDatas.size() > 0) {
            ChartData lastChartData = chartDatas.get(chartDatas.size() - 1);
            if (ignitionLegend.isChecked()) {
                MeasurementType measurementType = Constants.measurementTypes.get((long) 2);
                measurementType.setNumeric_value(lastChartData.ignition ? 1.0 : 0.0);
                measurementTypes.add(measurementType);
            }

            if (speedLegend.isChecked()) {
                MeasurementType measurementType = Constants.measurementTypes.get((long) 1);
                measurementType.setNumeric_value(lastChartData.speed);
                measurementTypes.add(measurementType);
            }
            for (MeasurementType type : availableDataSeries) {
                try
                {
                    if (type.enabled && type.value != 2 && type.value != 1) {
                        MeasurementType measurementType = Constants.measurementTypes.get(type.value);
                        measurementType.setNumeric_value(lastChartData.measurements.get(type.value));
                        measurementTypes.add(measurementType);
                    }
                }catch (Exception e)
                {
                    EcoLog.e(TAG,e.getMessage());
                }
            }
        }
        measurementGridAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog edits new MeasurementType objects built from each available type, and only OK
     * replaces availableDataSeries with the adapter's items; cancel leaves the current selection
     * untouched.
     */
    private void showMultiChoiceDialog() {
        final ArrayList<MeasurementType> _measurementTypes = new ArrayList<>(availableDataSeries.size());
        for (MeasurementType mt : availableDataSeries) {
            _measurementTypes.add(new MeasurementType(mt));
        }
        final DataSourceAdapter adapter = new DataSourceAdapter(_measurementTypes, activity);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.dialog_data_source_types, null);
        ListView listView = customView.findViewById(R.id.list);

        final MyTextView title = customView.findViewById(R.id.title);
        title.setText(R.string.select_chart_types);


        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });


        final ArrayList<String> measurementTypes = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(customView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                availableDataSeries = adapter.getItems();
                long requestMeasurementTypes = preferences.getRequestMeasurementTypes();
                // The mask starts at 3, which is 1 + 2, the keys used for speed and ignition, so
                // those stay requested. Each enabled type's value is then added, so types 4 and 8
                // give 15. The tracks reload only when the mask changed.
                long requestMeasurementTypesNew = 3;
                for (MeasurementType type : availableDataSeries) {
                    if (type.enabled) {
                        requestMeasurementTypesNew += type.value;
                    }
                }
                preferences.setRequestMeasurementTypes(requestMeasurementTypesNew);
                if (requestMeasurementTypes != requestMeasurementTypesNew) {
                    getTracks(preferences.getDayNumber());
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Toggles detailed mode, as the zoom button's listener does, but fills the grid at once
     * instead of on a later main-thread turn.
     */
    private void zoomButtonClick() {

        measurementTypes.clear();
        showdetailedData = !showdetailedData;
        if (showdetailedData) {
            gridContainer.setVisibility(View.VISIBLE);
            verticalLine.setVisibility(View.VISIBLE);
            timeTextView.setVisibility(View.VISIBLE);
            setUpZoomButton();
        } else {
            gridContainer.setVisibility(View.GONE);
            verticalLine.setVisibility(View.INVISIBLE);
            timeTextView.setVisibility(View.GONE);

        }
    }

    /**
     * Restarts loading for the selected vehicle with a fresh series list. The fragment's view must
     * exist, since getView() is dereferenced at the end.
     */
    public void initView() {
        myApplication = (MyApplication) activity.getApplicationContext();
        carID = myApplication.getSelectedCarId();
        availableDataSeries = new ArrayList<>();

        if (carID != -1) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            dateText.setText(preferences.getDisplayDate());

            if ((ConnectionDetector.isConnectingToInternet(activity))) {
                new getAvailableDataSeries().execute();
            } else {
                Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }


        } else {
            emptyContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        getView().findViewById(R.id.no_vehicle_selected_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehicleSearchListener != null) {
                    vehicleSearchListener.searchVehicle();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EcoLog.d(TAG, "" + resultCode);
        // Request code 1 is the exit confirmation; a result of -1 is Activity.RESULT_OK, and a
        // LogOff is then constructed for the activity.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    LogOff log = new LogOff(activity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Every later step uses this context, so it must be stored before anything else runs.
        activity = context;
        super.onAttach(context);
        EcoLog.d(TAG, "Attached");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 1, 2, 5 and HELP must match the cases in onOptionsItemSelected. Refresh is
        // shown only in live mode.
        refresh = menu.add(0, 1, 0, activity.getResources().getString(R.string.refresh));

        refresh.setIcon(R.drawable.ic_refresh55);
        if (preferences.getDayNumber() == 0) {
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refresh.setVisible(true);
        } else {
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            refresh.setVisible(false);
        }

        // From here on, the local name preferences refers to this menu item, not to the field read
        // above.
        MenuItem preferences = menu.add(0, 2, 0, activity.getResources().getString(R.string.preferences));
        preferences.setIcon(android.R.drawable.ic_menu_preferences);

        MenuItem help = menu.add(0, HELP, 0, activity.getResources().getString(R.string.help));
        MenuItem backToMainScreen = menu.add(0, 5, 0, activity.getResources().getString(R.string.exit));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views only. Both legend toggles are checked here, before onViewCreated
        // attaches their listeners, so no redraw is triggered.
        View view = inflater.inflate(R.layout.fragment_fuel, container, false);
        setHasOptionsMenu(true);

        chartLyt = view.findViewById(R.id.chart);
        resetZoom = view.findViewById(R.id.resetzoom);
        dateText = view.findViewById(R.id.date);
        dateLayout = view.findViewById(R.id.datelayout);
        distance = view.findViewById(R.id.distancetext);
        sum = view.findViewById(R.id.sumtext);
        time = view.findViewById(R.id.ignitiontext);
        stopTime = view.findViewById(R.id.stoptext);
        pauseTime = view.findViewById(R.id.pausetext);
        fuel = view.findViewById(R.id.fueltext);
        consumption = view.findViewById(R.id.consumptiontext);
        refuel = view.findViewById(R.id.refueltext);
        fuelLayout = view.findViewById(R.id.fuellayout);
        hideableFuelLayout = view.findViewById(R.id.hideablefuel);
        ignitionLegend = view.findViewById(R.id.ignitionlegend);
        ignitionLegend.setTextOn(getString(R.string.ignition));
        ignitionLegend.setTextOff(getString(R.string.ignition));
        ignitionLegend.setChecked(true);
        speedLegend = view.findViewById(R.id.speedlegend);
        speedLegend.setTextOn(getString(R.string.speed));
        speedLegend.setTextOff(getString(R.string.speed));
        speedLegend.setChecked(true);
        moreChartDataButton = view.findViewById(R.id.graphtypes);
        verticalLine = view.findViewById(R.id.line);
        gridContainer = view.findViewById(R.id.gridcontainer);
        gridView = view.findViewById(R.id.gridview);
        zoomButton = view.findViewById(R.id.searchbutton);
        timeTextView = view.findViewById(R.id.selected_time);

        content = view.findViewById(R.id.content);
        emptyContent = view.findViewById(R.id.empty_content);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Refresh reloads the trip grid for the stored day, which then carries the chain
                // through to the chart.
                if ((ConnectionDetector.isConnectingToInternet(activity))) {
                    getList(preferences.getDayNumber());
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

                }
                return true;

            case 2:
                startActivity(new Intent(activity, Settings.class));
                return true;
            case 5:
                Intent backToMainScreen = new Intent(activity, Confirm.class);
                backToMainScreen.putExtra("text", activity.getString(R.string.exitconfirm));
                startActivityForResult(backToMainScreen, 1);
                return true;

            case HELP:
                CustomDialogs.helpDialog(activity);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Preferences, the grid list, its adapter and chartDatas are created here and must exist
        // before initView starts any request.
        myApplication = (MyApplication) activity.getApplicationContext();

        httpclient = myApplication.getHttpclient();

        httpreq = new HttpReq(getContext());

        measurementTypes = new ArrayList<>();
        preferences = new Preferences(activity);
        measurementGridAdapter = new MeasurementGridAdapter(measurementTypes, activity);

        chartDatas = new ArrayList<>();


        gridView.setAdapter(measurementGridAdapter);


        resetZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartView.zoomReset();
                chartView.repaint();
            }
        });


        // Toggling ignition or speed redraws from the chartDatas already held, without a new
        // request; in live mode the grid is rebuilt too.
        ignitionLegend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chartLyt.removeAllViews();
                drawChart();
                if (preferences.getDayNumber() == 0) {
                    showLiveData();
                }
            }
        });

        speedLegend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chartLyt.removeAllViews();
                drawChart();
                if (preferences.getDayNumber() == 0) {
                    showLiveData();
                }
            }
        });


        if (preferences.getDayNumber() == 0) {
            zoomButton.setVisibility(View.GONE);
            gridContainer.setVisibility(View.VISIBLE);
            verticalLine.setVisibility(View.INVISIBLE);
            timeTextView.setVisibility(View.GONE);
            showdetailedData = false;
        }

        // Entering detailed mode defers the grid fill through zoomButtonAsync, so it runs on a
        // later main-thread turn.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                measurementTypes.clear();
                showdetailedData = !showdetailedData;
                if (showdetailedData) {
                    gridContainer.setVisibility(View.VISIBLE);
                    verticalLine.setVisibility(View.VISIBLE);
                    timeTextView.setVisibility(View.VISIBLE);
                    new zoomButtonAsync().execute();
                } else {
                    gridContainer.setVisibility(View.GONE);
                    verticalLine.setVisibility(View.INVISIBLE);
                    timeTextView.setVisibility(View.GONE);
                }
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelectorDialog();
            }
        });
        moreChartDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiChoiceDialog();
            }
        });


        dateText.setText(preferences.getDisplayDate());

        initView();
    }

    /**
     * Reloads when the shown date label differs from the stored one, or when the selected vehicle
     * differs from carID or the application is not yet set.
     */
    public void refreshIfNeeds() {
        if (dateText != null && preferences != null && !dateText.getText().toString().equals(preferences.getDisplayDate())) {
            initView();
        } else if (myApplication == null || carID != myApplication.getSelectedCarId()) {
            initView();
        }
    }

    /**
     * Only the trip grid request uses position 0; the later steps read the stored day number for
     * their range.
     */
    public void refreshLive() {
        getTracks(0);
    }

    /**
     * When the tab becomes visible, it reloads only if the stored date label no longer matches the
     * shown one.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {

            if (dateText != null && preferences != null && !dateText.getText().toString().equals(preferences.getDisplayDate())) {
                initView();
            }
        }
    }

    public void setVehicleSearchListener(VehicleSearchListener vehicleSearchListener) {
        this.vehicleSearchListener = vehicleSearchListener;
    }

    /**
     * Fetches the series list with the vehicle id in the URL and no body parameters; a
     * JSONException is logged and the load chain stops.
     */
    private class getAvailableDataSeries extends AsyncTask<List<NameValuePair>, Boolean, String> {

        MyDialog progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            return httpreq.getData(httpclient, myApplication.link + "/Analysis/GetAvailableDataSeries?vehicleId=" + carID, nameValuePairs);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                jsonParserAvailableDataSeries(result);

            } catch (JSONException e) {
                EcoLog.e(TAG, e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }
    }

    /**
     * Builds and attaches the chart in onPostExecute on the main thread, behind a progress dialog.
     */
    private class drawChartAsynk extends AsyncTask<String, Void, TimeChart> {
        MyDialog progressDialog;

        @Override
        protected TimeChart doInBackground(String... params) {
            // createChart_v2 and the chart view are built and attached in onPostExecute, on the
            // main thread.
            return null;
        }

        @Override
        protected void onPostExecute(TimeChart chart) {

            // Skipped after detach, since building the chart needs resources; in day view with
            // detailed mode on, the grid is refilled for the new chart.
            if (isAdded()) {
                chartLyt.addView(createChartView(createChart_v2()), 0);
                if (preferences.getDayNumber() > 0 && showdetailedData) {
                    new zoomButtonAsync().execute();
                }
            }

            // The dialog is dismissed whether or not the chart was built.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }

    }

    /**
     * Fetches the trip grid; a parse failure is printed and the chain stops there.
     */
    private class getlist extends AsyncTask<List<NameValuePair>, Boolean, String> {

        MyDialog progressDialog;

        @Override
        protected final String doInBackground(List<NameValuePair>... params) {

            return httpreq.getData(httpclient, myApplication.link + "/Analysis/GetGridData?", params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                EcoLog.d(TAG, "getlist_Async_finished");
                jsonParser(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }


    }

    /**
     * Fetches the refuels for the range; a parse failure is printed and the chart is not loaded.
     */
    private class getRefuelAsync extends AsyncTask<List<NameValuePair>, Boolean, String> {

        MyDialog progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            return httpreq.getData(httpclient, myApplication.link + "/Analysis/GetRefuelData?", params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                jsonParserREfuel(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }


    }

    /**
     * Fetches the track samples; a JSONException is logged, and chartDatas and the chart keep
     * their previous state.
     */
    private class getChartData extends AsyncTask<List<NameValuePair>, Boolean, String> {

        MyDialog progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            return httpreq.getData(httpclient, myApplication.link + "/Analysis/GetTrackData?", params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                jsonParserChart_v2(result);

            } catch (JSONException e) {
                EcoLog.e(TAG, e.toString());
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }
    }

    /**
     * Sleeps 1 ms off the main thread, then calls setUpZoomButton on it, so the grid fill runs
     * after the calling main-thread code has returned.
     */
    private class zoomButtonAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean error) {
            setUpZoomButton();
        }
    }
}
