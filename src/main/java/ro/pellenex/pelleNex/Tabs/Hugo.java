/*
 * Shows a table of vehicle status fields (MA status, GPRS, GPS, jump count, in-HU flag, balance)
 * that it fetches from the server as JSON. It also offers sortable column headers, a per-vehicle
 * action dialog and two colored status indicators. Fetches start from onResume, refresh(), the
 * search and clear buttons and the refresh menu item; getAllHugocar passes the response to
 * jsonParser, which rebuilds both tables and then starts getStatuses to color the indicators. A
 * local "service" broadcast can rebuild the table from myapp.hugoCars without a network call. The
 * datagetting flag and myapp.gettingdata are shared guards that stop overlapping fetches, and
 * sortingType drives both the comparator and the header arrows. The fields are filled in lifecycle
 * order: onAttach stores the context, onCreateView binds views and creates preferences,
 * onActivityCreated creates myapp, httpreq, the list, the progress dialog and the receiver, and
 * onResume registers the receiver and fetches.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Activity.VehicleStatusActivity;
import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Dialog.Confirm;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.LogOff;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.TimePickerFragment;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.HugoCar;

/**
 * A header cell click goes to onClick(View) and re-sorts the table. The time picker opened from
 * the action dialog reports back through onDismiss, which sends the chosen validation time.
 */
public class Hugo extends Fragment implements DialogInterface.OnDismissListener,
        OnClickListener {

    /**
     * UP and DOWN are only passed to setSortText to choose which arrow glyph goes after a header
     * label.
     */
    private static final int UP = 13;
    private static final int DOWN = 14;
    private static final int NONE = 15;
    /**
     * Each sortable column has an ascending and a descending code, and the current one is kept in
     * sortingType. fieldComparator switches on these values; a code that matches none of its
     * cases, such as -1, falls through to its default in-HU ordering.
     */
    private static final int HPLATE_SORT = 0;
    private static final int HPLATE_DESC_SORT = 1;
    private static final int MASTAT_SORT = 2;
    private static final int MASTAT_DESC_SORT = 3;
    private static final int GPRS_SORT = 4;
    private static final int GPRS_DESC_SORT = 5;
    private static final int GPS_SORT = 6;
    private static final int GPS_DESC_SORT = 7;
    private static final int JUMP_SORT = 8;
    private static final int JUMP_DESC_SORT = 9;
    private static final int INHU_SORT = 10;
    private static final int INHU_DESC_SORT = 11;
    private static final int BALANCE_SORT = 13;
    private static final int BALANCE_DESC_SORT = 14;
    private static final int DEFAULT_SORT = 12;

    private Calendar cal;
    private TimePickerFragment timePickerFragment;
    /**
     * table holds the data rows plus a zero-height copy of the header, and headertable holds the
     * visible header plus a zero-height row for the longest plate. Zeroing a cell's height still
     * leaves its width counted by TableLayout, so both tables get the same widest content in every
     * column.
     */
    private TableLayout table, headertable;
    private HttpClient httpclient;
    private SharedPreferences sharedPreferences;
    private String TAG="HUGO";
    private Context activity;
    private int carsum = 0;
    private LinearLayout clear, layout, search, systemStatusLayout,
            adapterStatusLayout;
    private MyEditText filterText;
    private BroadcastReceiver br;
    private View systemStatusView, adapterStatusView;
    private Alarm alarm;
    private Preferences preferences;
    private static DisplayMetrics metrics;
    private static float density;
    private MyDialog progress;
    /**
     * Set to true just before a getAllHugocar fetch starts and back to false when jsonParser
     * finishes or throws. Together with myapp.gettingdata it makes every fetch trigger skip while
     * one is running.
     */
    private Boolean datagetting = false;
    private MyApplication myapp;
    /**
     * Holds the last text submitted with the search button; onResume sends it again on each return
     * to the fragment.
     */
    private String filter = "";
    /**
     * Created once in onActivityCreated and later refilled with clear and addAll rather than
     * replaced, so the same list object stays shared with the sort and rebuild code.
     */
    private ArrayList<HugoCar> hugoCarArrayList;
    /**
     * Set by ActionDialog and read afterwards by resetCheck, onDismiss and sendHugoChecked, so
     * those paths act on the car whose dialog was opened last.
     */
    private HugoCar selectedHugoCar;
    /**
     * Each addTitle call overwrites these with the cells of the title row it inflates. After a
     * full rebuild they therefore point at the zero-height title in table, because that one is
     * added last.
     */
    private MyTextView plateText, maStat, gprs, gps, jump, inHU, balance;
    private MyTextView[] textviews = new MyTextView[]{plateText, maStat, gprs,
            gps, jump, inHU};
    private HttpReq httpreq;
    private String systemStatus = "", adapterStatus = "";
    /**
     * Keeps ActionDialog from showing a second dialog. Every button path that closes the dialog
     * clears it again.
     */
    private boolean isActionDialogShowing = false;
    /**
     * -1 means no column was chosen. The search and clear buttons reset it to -1, so a new search
     * comes back in CustomComparator order.
     */
    private int sortingType = -1;
    private DefaultRenderer mRenderer;
    private GraphicalView mChartView;
    private CategorySeries mSeries;

    /**
     * Inflates one hugo_item row for a car and adds it to tableLayout. type is the row index: odd
     * rows get the transparent or dark style and even rows the tinted one. When color is 0, every
     * cell is zeroed in height and the balance parts are hidden, which gives the width-only row
     * used in headertable. Clicking the row opens ActionDialog for that car.
     */
    private void addRow(final HugoCar car, int type, TableLayout tableLayout,
                        int color) {
        TableRow tableRow;
        MyTextView plate, jump, MA_status, HU_Status, gprs, gps;
        MyTextView balanceTextView;
        LinearLayout balanceImageView;
        LinearLayout balanceTitle;

        tableRow = (TableRow) LayoutInflater.from(activity).inflate(
                R.layout.hugo_item, null);
        tableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionDialog(car);
            }
        });
        plate = (MyTextView) tableRow.findViewById(R.id.plate);
        plate.setText(car.plate);
        if (color == 0)
            plate.setHeight(0);

        MA_status = (MyTextView) tableRow.findViewById(R.id.ma);
        // MA_Status 1 shows a check mark in dark gray; any other value shows a cross in white.
        MA_status.setText(car.MA_Status == 1 ? "\u2713" : "\u2717");
        if (color == 0)
            MA_status.setHeight(0);
        if (car.MA_Status == 1) {
            MA_status.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            MA_status.setTextColor(Color.WHITE);
        }


        gprs = (MyTextView) tableRow.findViewById(R.id.gprs);
        gprs.setText(car.GPRS == 1 ? "\u2713" : "\u2717");
        if (color == 0)
            gprs.setHeight(0);
        if (car.GPRS == 1) {
            gprs.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            gprs.setTextColor(Color.WHITE);
        }
        gps = (MyTextView) tableRow.findViewById(R.id.gps);
        // GPS holds 100 minus the server's "g" value (see jsonParser), so 100 means the server
        // sent 0. That case shows an empty gray cell; for example "g" = 30 is stored as 70 and
        // shows "70" in white.
        gps.setText(car.GPS == 100 ? "" : "" + car.GPS);
        if (color == 0)
            gps.setHeight(0);
        if (car.GPS == 100) {
            gps.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            gps.setTextColor(Color.WHITE);
        }

        jump = (MyTextView) tableRow.findViewById(R.id.jump);
        jump.setText("" + car.jump);
        if (color == 0)
            jump.setHeight(0);
        // A jump count of 0 is drawn in gray and any other count in white.
        if (car.jump == 0) {
            jump.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            jump.setTextColor(Color.WHITE);
        }
        HU_Status = (MyTextView) tableRow.findViewById(R.id.hu);
        HU_Status.setText(car.inHU == true ? "\u2713" : "");
        if (color == 0) {
            HU_Status.setHeight(0);
            tableRow.setPadding(0, 0, 0, 0);
        }

        balanceTextView = (MyTextView) tableRow
                .findViewById(R.id.balance_text);
        balanceTitle = (LinearLayout) tableRow
                .findViewById(R.id.balancelayout);

        balanceImageView = (LinearLayout) tableRow
                .findViewById(R.id.balance);

        // A balance of 0 hides the balance indicator. Otherwise 1 shows "L" on the tanklevel color
        // and every other value shows "E" on red. The text and color are set below even when the
        // indicator is hidden.
        if (car.balance == 0 || color == 0) {
            balanceImageView.setVisibility(View.GONE);
            balanceTextView.setHeight(0);
        }

        if (color == 0) {
            balanceTitle.setVisibility(View.GONE);
        }


        if (car.balance == 1) {
            balanceImageView.setBackgroundColor(activity.getResources()
                    .getColor(R.color.tanklevel));
            balanceTextView.setText("L");
        } else {
            balanceImageView.setBackgroundColor(activity.getResources()
                    .getColor(R.color.red));
            balanceTextView.setText("E");
        }

        // A positive checked-until time marks a validated car and draws a bordered background.
        // Otherwise the background only alternates with the row index.
        if (car.getCheckedUntil() <= 0) {
            if (type % 2 == 1) {
                tableRow.setBackgroundColor(Color.TRANSPARENT);
            } else {
                tableRow.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.white_percent));
            }
        } else {
            if (type % 2 == 1) {
                tableRow.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_dark));
            } else {
                tableRow.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border));
            }
        }


        // This check runs last, so a flagged car gets a dark red background that replaces the
        // validated border set just above. Odd and even rows still get different shades.
        if (car.errorStatus > 0) {
            if (type % 2 == 1) {
                tableRow.setBackgroundColor(Color.parseColor("#3D0200"));
            } else {
                tableRow.setBackgroundColor(Color.parseColor("#520300"));
            }
        }

        tableLayout.addView(tableRow);
    }

    /**
     * Fills the pre-inflated row of a HugoViewHolder instead of inflating a new one, and otherwise
     * styles the cells the same way addRow does. Only addRows calls it.
     */
    private void addRow_(HugoViewHolder holder, final HugoCar car, int type, TableLayout tableLayout,
                         int color) {
        holder.getRow().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionDialog(car);
            }
        });
        holder.plateView.setText(car.plate);
        if (color == 0)
            plateText.setHeight(0);

        holder.maView.setText(car.MA_Status == 1 ? "\u2713" : "\u2717");
        if (color == 0)
            holder.maView.setHeight(0);
        if (car.MA_Status == 1) {
            holder.maView.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            holder.maView.setTextColor(Color.WHITE);
        }

        holder.gprsView.setText(car.GPRS == 1 ? "\u2713" : "\u2717");
        if (color == 0)
            holder.gprsView.setHeight(0);
        if (car.GPRS == 1) {
            holder.gprsView.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            holder.gprsView.setTextColor(Color.WHITE);
        }

        holder.gpsView.setText(car.GPS == 100 ? "" : "" + car.GPS);
        if (color == 0)
            holder.gpsView.setHeight(0);
        if (car.GPS == 100) {
            holder.gpsView.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            holder.gpsView.setTextColor(Color.WHITE);
        }

        holder.jumpView.setText("" + car.jump);
        if (color == 0)
            holder.jumpView.setHeight(0);
        if (car.jump == 0) {
            holder.jumpView.setTextColor(getResources().getColor(R.color.darkest_gray));
        } else {
            holder.jumpView.setTextColor(Color.WHITE);
        }
        holder.huView.setText(car.inHU == true ? "\u2713" : "");
        if (color == 0) {
            holder.huView.setHeight(0);
            holder.getRow().setPadding(0, 0, 0, 0);
        }
        // The same balance rules apply as in addRow: 0 hides the indicator, 1 shows "L" and every
        // other value shows "E".
        if (car.balance == 0 || color == 0) {
            holder.balanceView.setVisibility(View.GONE);
            holder.balanceText.setHeight(0);
        }

        if (color == 0) {
            holder.balanceLayout.setVisibility(View.GONE);
        }


        if (car.balance == 1) {
            holder.balanceView.setBackgroundColor(activity.getResources()
                    .getColor(R.color.tanklevel));
            holder.balanceText.setText("L");
        } else {
            holder.balanceView.setBackgroundColor(activity.getResources()
                    .getColor(R.color.red));
            holder.balanceText.setText("E");
        }

        if (car.getCheckedUntil() <= 0) {
            if (type % 2 == 1) {
                holder.getRow().setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.getRow().setBackgroundColor(ContextCompat.getColor(this.activity, R.color.white_percent));
            }
        } else {
            if (type % 2 == 1) {
                holder.getRow().setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border_dark));
            } else {
                holder.getRow().setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.border));
            }
        }


        // The error background is applied after the validation styling, so it replaces that
        // styling for flagged cars.
        if (car.errorStatus > 0) {
            if (type % 2 == 1) {
                holder.getRow().setBackgroundColor(Color.parseColor("#3D0200"));
            } else {
                holder.getRow().setBackgroundColor(Color.parseColor("#520300"));
            }
        }

        tableLayout.addView(holder.getRow());
    }

    /**
     * Starting count at -1 and incrementing before each call numbers the rows 0, 1, 2 and so on,
     * and that index drives the striping in addRow_. Each car gets its own HugoViewHolder, which
     * inflates a fresh row view.
     */
    private void addRows(ArrayList<HugoCar> hugoCarArrayList, TableLayout tableLayout, int color) {
        progress.show();
        int count = -1;
        for (HugoCar v : hugoCarArrayList) {

            HugoViewHolder holder = new HugoViewHolder();

            count++;
            addRow_(holder, v, count, tableLayout, color);
        }
        progress.dismiss();
    }

    /**
     * Inflates the column titles and makes this fragment the click listener of each title cell, so
     * clicking a header runs onClick and re-sorts the table. When color is 0, every cell is zeroed
     * in height and the balance title is hidden.
     */
    private void addTitle(TableLayout tableLayout, int color) {
        TableRow tableRow;
        LinearLayout balanceTitle;
        tableRow = (TableRow) LayoutInflater.from(activity).inflate(
                R.layout.hugotitle, null);

        plateText = (MyTextView) tableRow.findViewById(R.id.plate);
        if (color == 0)
            plateText.setHeight(0);
        plateText.setOnClickListener(this);

        maStat = (MyTextView) tableRow.findViewById(R.id.ma);
        if (color == 0)
            maStat.setHeight(0);
        maStat.setOnClickListener(this);

        gprs = (MyTextView) tableRow.findViewById(R.id.gprs);
        if (color == 0)
            gprs.setHeight(0);
        gprs.setOnClickListener(this);

        gps = (MyTextView) tableRow.findViewById(R.id.gps);
        if (color == 0)
            gps.setHeight(0);
        gps.setOnClickListener(this);

        jump = (MyTextView) tableRow.findViewById(R.id.jump);
        if (color == 0)
            jump.setHeight(0);
        jump.setOnClickListener(this);

        inHU = (MyTextView) tableRow.findViewById(R.id.hu);
        if (color == 0) {
            inHU.setHeight(0);
            tableRow.setPadding(0, 0, 0, 0);
        }

        inHU.setOnClickListener(this);

        balanceTitle = (LinearLayout) tableRow
                .findViewById(R.id.balancelayout);

        balance = (MyTextView) tableRow
                .findViewById(R.id.balance);
        if (color == 0) {
            balance.setHeight(0);
            balanceTitle.setVisibility(View.GONE);
        }

        balance.setOnClickListener(this);

        // Redraws the arrow for the current sort and flips sortingType to the other direction of
        // the same column. Both rebuild paths call addTitle twice, so the two flips cancel. For
        // example HPLATE_SORT becomes HPLATE_DESC_SORT after the headertable title and HPLATE_SORT
        // again after the table title. The visible header keeps the arrow from the first call.
        if (sortingType == HPLATE_SORT) {
            setSortText(plateText, DOWN);
            sortingType = HPLATE_DESC_SORT;
        } else if (sortingType == HPLATE_DESC_SORT) {
            setSortText(plateText, UP);
            sortingType = HPLATE_SORT;
        } else if (sortingType == MASTAT_SORT) {
            setSortText(maStat, DOWN);
            sortingType = MASTAT_DESC_SORT;
        } else if (sortingType == MASTAT_DESC_SORT) {
            setSortText(maStat, UP);
            sortingType = MASTAT_SORT;
        } else if (sortingType == GPRS_SORT) {
            setSortText(gprs, UP);
            sortingType = GPRS_DESC_SORT;
        } else if (sortingType == GPRS_DESC_SORT) {
            setSortText(gprs, DOWN);
            sortingType = GPRS_SORT;
        } else if (sortingType == GPS_SORT) {
            setSortText(gps, UP);
            sortingType = GPS_DESC_SORT;
        } else if (sortingType == GPS_DESC_SORT) {
            setSortText(gps, DOWN);
            sortingType = GPS_SORT;
        } else if (sortingType == JUMP_SORT) {
            setSortText(jump, UP);
            sortingType = JUMP_DESC_SORT;
        } else if (sortingType == JUMP_DESC_SORT) {
            setSortText(jump, DOWN);
            sortingType = JUMP_SORT;
        } else if (sortingType == INHU_SORT) {
            setSortText(inHU, UP);
            sortingType = INHU_DESC_SORT;
        } else if (sortingType == INHU_DESC_SORT) {
            setSortText(inHU, DOWN);
            sortingType = INHU_SORT;
        } else if (sortingType == BALANCE_SORT) {
            setSortText(balance, UP);
            sortingType = BALANCE_DESC_SORT;
        } else if (sortingType == BALANCE_DESC_SORT) {
            setSortText(balance, DOWN);
            sortingType = BALANCE_SORT;
        }

        tableLayout.addView(tableRow);
        tableLayout.requestLayout();
    }

    /**
     * Reads the display metrics only on the first call and caches them in static fields for all
     * instances. Adding 0.5 before the int cast rounds to the nearest pixel; for example 15 dp at
     * density 1.5 gives 22.5 + 0.5 = 23.
     */
    private int dpToPxConverter(Context context, int dpSize) {
        if (metrics == null) {
            metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }

        return (int) (dpSize * density + 0.5f);
    }

    /**
     * Maps ids 1 to 4 to fixed colors; any other id, including 0 and negatives, gets the default
     * color.
     */
    private int getColor(int id) {
        int c;
        switch (id) {
            case 2:
                c = Color.parseColor("#00c009");
                break;

            case 3:
                c = Color.parseColor("#ff0000");
                break;

            case 4:
                c = Color.parseColor("#0066ff");
                break;

            case 1:
                c = Color.parseColor("#f1d200");
                break;

            default:
                c = Color.parseColor("#fda400");
                break;
        }
        return c;
    }

    /**
     * Parses a JSON array in which each element has the keys v, p, m, r, g, n, h, e and b, and
     * optionally z and y. Both tables are cleared first, so a JSONException from a missing key
     * leaves them empty and the list unchanged. On success the cars are sorted with
     * CustomComparator, copied into hugoCarArrayList, and laid out with the header and width-only
     * rows.
     */
    private void jsonParser(String dateset, Boolean fromserver)
            throws JSONException {
        table.removeAllViews();
        headertable.removeAllViews();

        ArrayList<HugoCar> hugoCars = new ArrayList<>();

        // maxplate tracks the car with the longest plate; on equal lengths the first one seen is
        // kept. Its hidden copy in headertable widens the plate column to match the body.
        HugoCar temp = new HugoCar(), maxplate = new HugoCar();
        JSONObject jsonObject;
        JSONArray array = new JSONArray(dateset);

        int length = array.length();

        for (int i = 0; i < length; i++) {
            temp = new HugoCar();
            jsonObject = array.getJSONObject(i);
            temp.vehicleId = jsonObject.getInt("v");
            temp.plate = jsonObject.getString("p");
            if (temp.plate.length() > maxplate.plate.length())
                maxplate = temp;
            temp.MA_Status = jsonObject.getInt("m");
            temp.GPRS = jsonObject.getInt("r");
            temp.GPS = 100 - jsonObject.getInt("g");
            temp.jump = jsonObject.getInt("n");
            temp.inHU = jsonObject.getInt("h") == 1;
            temp.ecomotivestatus = jsonObject.getInt("e");
            // Flags a car only if it is MA-registered and in HU and also has a jump count above
            // the threshold, no GPRS, or GPS at or below the threshold. For example, with a GPS
            // threshold of 20, a car with m=1, h=1, r=1 and g=85 has GPS 100-85=15 and is flagged.
            if (temp.MA_Status == 1
                    && temp.inHU
                    && (temp.jump > preferences.getJumpTreshold()
                    || temp.GPRS == 0 || temp.GPS <= preferences
                    .getGPSTreshold()))
                temp.errorStatus = 1;
            // The checked-until value and the checking user are set only when their keys are
            // present and not null. z must also be positive, so cars without a validation keep the
            // HugoCar defaults.
            if (!jsonObject.isNull("z") && jsonObject.getInt("z") > 0)
                temp.setCheckedUntilHEX(jsonObject.getInt("z"));
            if (!jsonObject.isNull("y"))
                temp.checkedByUsername = jsonObject.getString("y");
            temp.balance = jsonObject.getInt("b");
            hugoCars.add(temp);
        }

        Collections.sort(hugoCars, new CustomComparator());

        // The visible title goes into headertable first and the hidden one into table last. This
        // order decides both which header the sort arrow shows on and which views the header
        // fields end up pointing to.
        addTitle(headertable, -2);

        hugoCarArrayList.clear();
        hugoCarArrayList.addAll(hugoCars);
        addRow(maxplate, 0, headertable, 0);
        // The -2 color is not 0, so every body row keeps its full height.
        addRows(hugoCarArrayList, table, -2);
        table.requestLayout();
        addTitle(table, 0);
        // Cleared only after the rows are built. A second fetch can only start once parsing is
        // done.
        datagetting = false;
    }

    /**
     * Expects an object with a "data" array and maps every element to a Car, setting the optional
     * fields only when their keys are present. Only the first Car is returned; an empty array
     * gives null.
     */
    private Car jsonParserCar(String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        JSONArray array = object.getJSONArray("data");


        int size = array.length();
        JSONObject jsonObject;
        Car car;

        ArrayList<Car> carArray = new ArrayList<Car>();

        for (int i = 0; i < size; i++) {
            jsonObject = array.getJSONObject(i);

            car = new Car();
            car.setServerId(jsonObject.getInt("I"));
            car.setName(jsonObject.getString("N"));
            car.setNumber(jsonObject.getString("L"));
            car.setDescription(jsonObject.getString("D"));
            car.setStatus(jsonObject.getInt("S"));
            car.setTemperatureSensor(jsonObject.getInt("ts"));
            if (jsonObject.has("C"))
                car.setChat(jsonObject.getInt("C"));
            if (jsonObject.has("hh"))
                car.setHasHuGo(jsonObject.getInt("hh") == 1);
            if (jsonObject.has("hm"))
                car.setRegisteredMA(jsonObject.getInt("hm") == 1);
            if (jsonObject.has("hr"))
                car.setRegisteredHuGo(jsonObject.getInt("hr") == 1);
            if (jsonObject.has("hb"))
                car.setBalanceStatus(jsonObject.getInt("hb"));

            carArray.add(car);
        }
        if (carArray.size() > 0)
            return carArray.get(0);
        else return null;
    }

    /**
     * Fetches the status list with the given filter parameters. onPreExecute shows the progress
     * dialog and sets myapp.gettingdata. onPostExecute runs on the UI thread: it dismisses the
     * dialog, parses the list, clears the shared flag and then, if online, starts getStatuses.
     */
    private class getAllHugocar extends
            AsyncTask<List<NameValuePair>, Boolean, String> {
        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(List... params) {
            return httpreq.getData(httpclient, myapp.link
                            + "/Vehicle/GetCurrentHugoStatusList?",
                    (List<NameValuePair>) params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            try {
                jsonParser(result, true);
            } catch (JSONException e) {
                // A parse failure must still clear datagetting; otherwise every later fetch would
                // be skipped.
                e.printStackTrace();
                datagetting = false;
            }
            // Cleared before getStatuses starts, because getStatuses sets the flag again in its
            // own onPreExecute.
            myapp.gettingdata = false;
            {
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    new getStatuses().execute();
                } else {
                    Toast.makeText(activity, R.string.interneterror,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progress.show();
            myapp.gettingdata = true;
        }

    }


    /**
     * Rebuilds both tables from hugoCarArrayList in its current order without any network call. It
     * follows the same layout as jsonParser: the visible title plus the width-only longest-plate
     * row in headertable, and the data rows plus a hidden title in table. The loop index gives the
     * alternating row styles.
     */
    private void refreshList() {
        table.removeAllViews();
        headertable.removeAllViews();

        HugoCar maxplate = new HugoCar();
        addTitle(headertable, -2);

        progress.show();

        for (int i = 0; i < hugoCarArrayList.size(); i++) {
            HugoCar gc = hugoCarArrayList.get(i);
            if ((gc.plate.length() > maxplate.plate.length()))
                maxplate = gc;

            addRow(gc, i, table, -2);
        }
        addRow(maxplate, 0, headertable, 0);
        addTitle(table, 0);
        progress.dismiss();
    }

    /**
     * Asks for confirmation, then sends "-1" as utcDateTime to clear the selected car's
     * validation. utcDateTime must stay the first parameter because sendHugoChecked reads the sent
     * time from index 0.
     */
    private void resetCheck() {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(activity);
        builderAlert.setMessage(R.string.confirmreset);
        builderAlert.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (ConnectionDetector.isConnectingToInternet(activity)) {
                            List<NameValuePair> param = new ArrayList<NameValuePair>(
                                    1);
                            param.add(new BasicNameValuePair("utcDateTime", "-1"));
                            param.add(new BasicNameValuePair("vehicleId",
                                    "" + selectedHugoCar.vehicleId));

                            new sendHugoChecked().execute(param);

                        } else {
                            Toast.makeText(activity, R.string.interneterror,
                                    Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
        builderAlert.setNegativeButton(android.R.string.no, null);
        builderAlert.create().show();
    }

    /**
     * Asks the server for the single vehicle matching "id:<vehicleId>". getlist then stores it as
     * the app's selected car and switches to the vehicles screen.
     */
    private void selectCar(String vehicleId) {

        if (ConnectionDetector.isConnectingToInternet(activity)) {
            List<NameValuePair> param = new ArrayList<NameValuePair>(1);
            param.add(new BasicNameValuePair("filter", "id:" + vehicleId));

            new getlist().execute(param);
        } else {
            Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Removes both arrow glyphs, then appends one: UP adds the downward arrow and DOWN the upward
     * one. Any other value only removes the arrows.
     */
    private void setSortText(TextView textView, int sortUp) {
        textView.setText(textView.getText().toString().replace("\u2193", ""));
        textView.setText(textView.getText().toString().replace("\u2191", ""));

        switch (sortUp) {

            case UP:
                textView.setText(textView.getText().toString() + "\u2193");
                break;
            case DOWN:
                textView.setText(textView.getText().toString() + "\u2191");
                break;
        }
    }

    private void sortByField() {
        sortList(sortingType);
    }

    /**
     * The argument is not read. fieldComparator reads the sortingType field, so that field must be
     * set before the call. The sort is in place and is followed by a full rebuild of the tables.
     */
    private void sortList(int sortingType) {
        Collections.sort(hugoCarArrayList, (Comparator<? super HugoCar>) new fieldComparator());
        refreshList();
    }

    /**
     * Compares two cars by the column chosen in sortingType. Plates use a case-insensitive string
     * order; the other fields use compareInt, which puts larger values first. For example, under
     * MASTAT_SORT, MA 1 comes before MA 0 because compareInt(1, 0) returns -1.
     */
    public class fieldComparator implements Comparator<HugoCar> {
        @Override
        public int compare(HugoCar one, HugoCar two) {
            switch (sortingType) {
                case (HPLATE_SORT):
                    return one.plate.compareToIgnoreCase(two.plate);
                case (HPLATE_DESC_SORT):
                    return two.plate.compareToIgnoreCase(one.plate);
                case (MASTAT_SORT):
                    return compareInt(one.MA_Status, two.MA_Status);
                case (MASTAT_DESC_SORT):
                    return compareInt(two.MA_Status, one.MA_Status);
                case (GPRS_SORT):
                    return compareInt(one.GPRS, two.GPRS);
                case (GPRS_DESC_SORT):
                    return compareInt(two.GPRS, one.GPRS);
                case (GPS_SORT):
                    return compareInt(one.GPS, two.GPS);
                case (GPS_DESC_SORT):
                    return compareInt(two.GPS, one.GPS);
                case (JUMP_SORT):
                    return compareInt(one.jump, two.jump);
                case (JUMP_DESC_SORT):
                    return compareInt(two.jump, one.jump);
                case (INHU_SORT):
                    // The boolean is turned into 1 or 0 so compareInt can order it; INHU_SORT
                    // therefore lists in-HU cars first.
                    return compareInt(one.inHU ? 1 : 0, two.inHU ? 1 : 0);
                case (INHU_DESC_SORT):
                    return compareInt(two.inHU ? 1 : 0, one.inHU ? 1 : 0);
                case (BALANCE_SORT):
                    return compareInt(one.balance, two.balance);
                case (BALANCE_DESC_SORT):
                    return compareInt(two.balance, one.balance);
            }


            // Reached for -1 and any code without a case. Reversing the arguments to compareInt
            // gives ascending order, so cars not in HU come first.
            return compareInt(two.inHU ? 1 : 0, one.inHU ? 1 : 0);
        }
    }

    /**
     * Returns the opposite sign of a natural comparison, so sorting with compareInt(a, b) puts
     * larger values first. For example, compareInt(2, 5) returns 1 and compareInt(5, 2) returns
     * -1.
     */
    public static int compareInt(int compareInt, int by) {
        if (compareInt < by)
            return 1;
        else if (compareInt > by)
            return -1;
        else
            return 0;
    }

    /**
     * Default order, applied after every fetch: flagged cars first, then higher ecomotivestatus,
     * then higher MA_Status, then in-HU cars, and finally plates in case-insensitive alphabetical
     * order. The first field that differs decides.
     */
    public static class CustomComparator implements Comparator<HugoCar> {
        @Override
        public int compare(HugoCar lhs, HugoCar rhs) {
            if (compareInt(lhs.errorStatus, rhs.errorStatus) != 0)
                return compareInt(lhs.errorStatus, rhs.errorStatus);

            if (compareInt(lhs.ecomotivestatus, rhs.ecomotivestatus) != 0)
                return compareInt(lhs.ecomotivestatus, rhs.ecomotivestatus);

            if (compareInt(lhs.MA_Status, rhs.MA_Status) != 0)
                return compareInt(lhs.MA_Status, rhs.MA_Status);

            if (compareInt(lhs.inHU ? 1 : 0, rhs.inHU ? 1 : 0) != 0)
                return compareInt(lhs.inHU ? 1 : 0, rhs.inHU ? 1 : 0);

            return lhs.plate.compareToIgnoreCase(rhs.plate);
        }
    }

    /**
     * Shows a dialog for one car with its six values, the validation user and time, and buttons to
     * search, validate, reset, and report or clear an error. The car is stored in selectedHugoCar
     * first because the validate and reset flows read it later. A car whose MA_Status is 2 gets
     * the "error solved" label. The report is sent only after a four-second countdown, which the
     * cancel button can stop.
     */
    public void ActionDialog(HugoCar car) {
        selectedHugoCar = car;
        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
        final AlertDialog alert;
        alert_box.setTitle(car.plate);

        final String[][] data = new String[6][2];
        data[0][0] = getString(R.string.ma) + ": ";
        data[0][1] = (car.MA_Status == 1 ? "\u2713" : "\u2717") + "\n";

        data[1][0] = getString(R.string.gprs) + ": ";
        data[1][1] = (car.GPRS == 1 ? "\u2713" : "\u2717") + "\n";

        data[2][0] = getString(R.string.gps) + ": ";
        data[2][1] = car.GPS + "\n";

        data[3][0] = getString(R.string.jump) + ": ";
        data[3][1] = car.jump + "\n";

        data[4][0] = getString(R.string.hu) + ": ";
        data[4][1] = (car.inHU ? "\u2713" : "\u2717") + "\n";

        data[5][0] = getString(R.string.balance) + ":";
        // Balance 0 reads as OK and 1 as low; every other value reads as empty, which matches the
        // "E" shown in the table row.
        if (car.balance == 0)
            data[5][1] = getString(R.string.ok);
        else if (car.balance == 1)
            data[5][1] = getString(R.string.low);
        else
            data[5][1] = getString(R.string.empty);

        LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = new RelativeLayout(activity);
        rl = (RelativeLayout) inflater.inflate(R.layout.actiondialog, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(layoutParams);
        rl.setPadding(0, 0, 0, 0);
        TableLayout table = new TableLayout(activity);
        table = (TableLayout) rl.findViewById(R.id.table);
        TableRow row = new TableRow(activity);
        TextView value, key;
        key = new TextView(activity);
        value = new TextView(activity);

        for (int i = 0; i < 6; i++) {
            row = new TableRow(activity);

            key = new TextView(activity);
            value = new TextView(activity);

            key.setText(data[i][0]);
            value.setText(data[i][1]);

            row.addView(key);
            row.addView(value);

            // The padding is given in raw pixels, not dp, so the indent looks different on screens
            // of different density.
            row.setPadding(100, 0, 0, 0);
            table.addView(row);
        }
        ImageView searchImage = (ImageView) rl.findViewById(R.id.searchImage);
        TextView validationuser = (TextView) rl
                .findViewById(R.id.validationusername);
        validationuser.setText(" " + car.checkedByUsername);
        TextView validationtime = (TextView) rl
                .findViewById(R.id.validationtime);
        // checkedUntil is in seconds and is multiplied by 1000 for SimpleDateFormat, which formats
        // it in the device's local time zone. When it is not positive the layout's default text
        // stays.
        if (car.getCheckedUntil() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            validationtime
                    .setText(sdf.format(car.getCheckedUntil() * (long) 1000));
        }
        Button check, reset;
        check = (Button) rl.findViewById(R.id.checkbutton);
        reset = (Button) rl.findViewById(R.id.resetbutton);

        final TextView empty = new TextView(activity);
        empty.setVisibility(View.GONE);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        empty.setLayoutParams(param);
        rl.addView(empty);

        alert_box.setView(rl);
        alert_box.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        alert_box.setNeutralButton(
                getString(car.MA_Status == 2 ? R.string.errorsolved
                        : R.string.reporterror),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        alert = alert_box.create();
        // With back and outside taps disabled, only the button handlers below close the dialog,
        // and each of them clears isActionDialogShowing.
        alert.setCancelable(false);

        // If a dialog is already open, the one just built is dropped without being shown.
        if (!isActionDialogShowing) {
            alert.show();
            isActionDialogShowing = true;
            // getButton returns the buttons only after show(). Replacing their click listeners
            // means a press no longer dismisses the dialog automatically, which lets the neutral
            // button stay open through the countdown.
            final Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            final Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            // Runs for four seconds with one-second ticks. Integer division shows whole seconds
            // left, so 3999 ms displays as 3. When it finishes, the dialog closes and the error
            // report or resolution is sent.
            final CountDownTimer countDown = new CountDownTimer(4000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    neutralButton.setText(getString(R.string.untilsend) + " "
                            + millisUntilFinished / 1000 + " sec");
                }

                @Override
                public void onFinish() {
                    isActionDialogShowing = false;
                    alert.dismiss();
                    if (ConnectionDetector.isConnectingToInternet(activity)) {
                        List<NameValuePair> param = new ArrayList<NameValuePair>(
                                3);
                        param.add(new BasicNameValuePair("vehicleId", ""
                                + car.vehicleId));
                        // isStart is "true" unless an error is already reported (MA status 2).
                        // This is the same condition that picks the button label between reporting
                        // and solving.
                        param.add(new BasicNameValuePair("isStart", ""
                                + (car.MA_Status != 2)));
                        // A fresh id is generated for each report; see getNewRequestId for how it
                        // is built.
                        param.add(new BasicNameValuePair("requestId", ""
                                + getNewRequestId()));
                        new sendToMA().execute(param);
                    } else {
                        Toast.makeText(activity, R.string.interneterror,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };

            searchImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    isActionDialogShowing = false;
                    alert.dismiss();
                    selectCar("" + car.vehicleId);
                }
            });
            check.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The picker's dismissal calls this fragment's onDismiss, which reads the
                    // chosen time and sends it for selectedHugoCar.
                    timePickerFragment = new TimePickerFragment();
                    timePickerFragment.show(
                            getActivity().getSupportFragmentManager(),
                            "timePicker");
                    timePickerFragment.setOnDismissListener(Hugo.this);
                    isActionDialogShowing = false;
                    alert.dismiss();
                }
            });
            reset.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    isActionDialogShowing = false;
                    resetCheck();
                    alert.dismiss();
                }
            });
            neutralButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Disabling the button keeps a second press from starting the countdown again
                    // while it runs.
                    v.setEnabled(false);
                    countDown.start();

                }
            });

            positiveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stopping the countdown before dismissing means a pending report is not sent.
                    countDown.cancel();
                    isActionDialogShowing = false;
                    alert.dismiss();

                }
            });
        }

    }

    /**
     * Looks up a vehicle by filter. If one is found, it is stored as the app's selected car and
     * number. The host activity is then cast to MainActivity and its vehicle screen is opened,
     * whether or not a car was found. It keeps its own progress dialog, created in onPreExecute.
     */
    private class getlist extends AsyncTask<List<NameValuePair>, Boolean, String> {

        private MyDialog progress;

        @Override
        protected String doInBackground(List... params) {
            return HttpRequests.getData(activity,
                    myapp.link + "/Mobile/GetVehiclesByFilter?",
                    (List<NameValuePair>) params[0]

            );
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress.isShowing())
                progress.dismiss();
            try {
                if (activity != null) {
                    Car v = jsonParserCar(result);
                    if (v != null) {
                        myapp.setSelectedCardNumber(v.getNumber());
                        myapp.setSelectedCarId(v.getServerId());
                        myapp.setSelectedCar(v);
                    }
                    ((MainActivity)activity).vehiclesClick(new View(activity));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(getContext());
            progress.show();
        }
    }

    /**
     * Computes the screen diagonal in inches from the pixel size and the dpi on each axis. For
     * example, 1080 by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) is
     * about 5.51.
     */
    public Double getDisplaySize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) activity).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    @Override
    public void onAttach(Context activity) {
        // This context is used for every later view, request and toast. Other methods cast it to
        // Activity or MainActivity, so the host must be one.
        this.activity = activity;
        super.onAttach(activity);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myapp = (MyApplication) activity.getApplicationContext();
        httpreq = new HttpReq(activity);
        this.httpclient = myapp.getHttpclient();
        hugoCarArrayList = new ArrayList<HugoCar>();
        cal = Calendar.getInstance();

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        progress = new MyDialog(getContext());
        // The receiver acts only when the broadcast carries refresh=true and the HuGo alert
        // preference is on. It then replaces the list with myapp.hugoCars, sorts it by the chosen
        // column or by CustomComparator, rebuilds the tables and updates the indicators.
        // hugoservoceStatuses holds the codes at indices 0 and 2 and the names at 1 and 3; a bad
        // or missing entry is only logged.
        br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                if (intent.getBooleanExtra("refresh", false)) {
                    if (preferences.getHugoAlert()) {
                        hugoCarArrayList.clear();
                        hugoCarArrayList.addAll(myapp.hugoCars);
                        if (sortingType != -1)
                            sortByField();
                        else
                            Collections.sort(hugoCarArrayList,
                                    new CustomComparator());
                        refreshList();
                        try {
                            updateStatuses(
                                    Integer.parseInt(myapp.hugoservoceStatuses[0]),
                                    Integer.parseInt(myapp.hugoservoceStatuses[2]),
                                    myapp.hugoservoceStatuses[1],
                                    myapp.hugoservoceStatuses[3]);
                        } catch (Exception e) {
                            EcoLog.e(TAG, e.toString());
                        }
                    }

                }
            }
        };

    }

    /**
     * Request code 1 comes from the exit item in onOptionsItemSelected, which starts the Confirm
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EcoLog.d(TAG, "" + resultCode);
        // exit was confirmed
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            new LogOff(activity);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        int[] time = timePickerFragment.getTime();
        // null when the picker was cancelled: nothing is sent
        if (time == null)
            return;
        int hours = time[0];
        int minutes = time[1];
        Calendar mCalendar = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        // Uses today's date at the picked hour and minute with seconds and milliseconds zeroed;
        // for example, picking 17:30 gives today at 17:30:00.000 local time. The value is then
        // converted with DateUtils.TransformDateToHex before sending.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, hours);
        date.set(Calendar.MINUTE, minutes);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        if (ConnectionDetector.isConnectingToInternet(activity)) {
            List<NameValuePair> param = new ArrayList<NameValuePair>(1);
            // utcDateTime must be the first parameter because sendHugoChecked reads the sent value
            // from index 0.
            param.add(new BasicNameValuePair("utcDateTime", ""
                    + DateUtils.TransformDateToHex(date.getTimeInMillis())));
            param.add(new BasicNameValuePair("vehicleId", ""
                    + selectedHugoCar.vehicleId));
            new sendHugoChecked().execute(param);
        } else {
            Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Posts a validation or reset for one vehicle. The first parameter's value is returned next to
     * the response, so onPostExecute knows whether a reset (-1) or a time was sent. On success it
     * updates selectedHugoCar locally and reopens its action dialog to show the new state; on
     * failure it shows the server's message.
     */
    private class sendHugoChecked extends
            AsyncTask<List<NameValuePair>, Boolean, String[]> {
        private MyDialog progress;

        @Override
        protected String[] doInBackground(List... params) {
            String resultHugoChecked = httpreq.POST2(
                    httpclient,
                    myapp.link + "/Vehicle/ValidateHugoStatusUntil?",
                    (List<NameValuePair>) params[0]);
            String time = ((NameValuePair) (params[0].get(0))).getValue();
            String result[] = new String[2];
            result[0] = resultHugoChecked;
            result[1] = time;

            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (progress.isShowing())
                progress.dismiss();
            myapp.gettingdata = false;

            try {
                JSONObject obj = new JSONObject(result[0]);
                int success = obj.getInt("success");
                String message = obj.getString("message");

                if (success != 1) {// failed
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    long time = Long.parseLong(result[1]);
                    // -1 marks a reset: the checked-until value and the checking user are cleared.
                    // Any other value is stored as the validation time, with the current user's
                    // name taken from the first entry of the private user info.
                    if (time == -1) {
                        selectedHugoCar.setCheckedUntil(time);
                        selectedHugoCar.checkedByUsername = "";
                    } else {
                        selectedHugoCar
                                .setCheckedUntilHEX((int) time);
                        selectedHugoCar.checkedByUsername = preferences
                                .getPrivateUserInfo()[0];
                    }
                    ActionDialog(selectedHugoCar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(getContext());
            progress.show();
            myapp.gettingdata = true;
        }

    }

    /**
     * Posts an error report or resolution for a vehicle. A true "success" shows a short toast;
     * otherwise the server's message is shown in a dialog that can only be closed with its button.
     * Any exception, including a response that cannot be parsed, is only logged. The shared busy
     * flag is cleared at the end either way.
     */
    private class sendToMA extends
            AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected final String doInBackground(List... params) {
            String s = httpreq.POST2(httpclient, myapp.link
                    + "/Vehicle/SignalObuError?", (List<NameValuePair>) params[0]);

            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                    Toast.makeText(activity, activity.getString(R.string.success),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String message = jsonObject.getString("message");

                    AlertDialog.Builder alert_box = new AlertDialog.Builder(
                            activity);
                    alert_box.setTitle(activity.getString(R.string.hugo));
                    alert_box.setMessage(message);
                    alert_box.setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            });
                    Dialog alert = alert_box.create();
                    alert.setCancelable(false);
                    alert.show();
                }
            } catch (Exception e) {
                EcoLog.e(TAG, e.toString());
            }
            myapp.gettingdata = false;
        }

        @Override
        protected void onPreExecute() {
            myapp.gettingdata = true;
        }

    }

    /**
     * Inflates a hugo_item row and looks up its cells in field initializers, so every new holder
     * owns a new row view. Being an inner class, it reads the fragment's context, which must
     * already be set by onAttach.
     */
    private class HugoViewHolder {
        private TableRow row = (TableRow) LayoutInflater.from(activity).inflate(
                R.layout.hugo_item, null);
        MyTextView plateView = ((MyTextView) row.findViewById(R.id.plate));
        MyTextView maView = ((MyTextView) row.findViewById(R.id.ma));
        MyTextView gprsView = ((MyTextView) row.findViewById(R.id.gprs));
        MyTextView gpsView = ((MyTextView) row.findViewById(R.id.gps));
        MyTextView jumpView = ((MyTextView) row.findViewById(R.id.jump));
        MyTextView huView = ((MyTextView) row.findViewById(R.id.hu));
        MyTextView balanceText = ((MyTextView) row.findViewById(R.id.balance_text));
        LinearLayout balanceLayout = ((LinearLayout) row.findViewById(R.id.balancelayout));
        LinearLayout balanceView = ((LinearLayout) row.findViewById(R.id.balance));

        public HugoViewHolder() {
        }

        public TableRow getRow() {
            return row;
        }
    }


    /**
     * A header click on an unsorted column selects its ascending code, and a second click on the
     * same column switches between its two codes. Every click, even on an unknown id, ends with a
     * sort and a full rebuild, and addTitle redraws the arrow on the new header.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plate:
                if (sortingType == HPLATE_SORT) {
                    setSortText(plateText, DOWN);
                    sortingType = HPLATE_DESC_SORT;
                } else if (sortingType == HPLATE_DESC_SORT) {
                    setSortText(plateText, UP);
                    sortingType = HPLATE_SORT;
                } else {
                    setSortText(plateText, UP);
                    sortingType = HPLATE_SORT;
                }
                break;
            case R.id.ma:
                if (sortingType == MASTAT_SORT) {
                    setSortText(maStat, DOWN);
                    sortingType = MASTAT_DESC_SORT;
                } else if (sortingType == MASTAT_DESC_SORT) {
                    setSortText(maStat, UP);
                    sortingType = MASTAT_SORT;
                } else {
                    setSortText(maStat, UP);
                    sortingType = MASTAT_SORT;
                }
                break;
            case R.id.gprs:
                if (sortingType == GPRS_SORT) {
                    setSortText(gprs, UP);
                    sortingType = GPRS_DESC_SORT;
                } else if (sortingType == GPRS_DESC_SORT) {
                    setSortText(gprs, DOWN);
                    sortingType = GPRS_SORT;
                } else {
                    setSortText(gprs, UP);
                    sortingType = GPRS_SORT;
                }
                break;
            case R.id.gps:
                if (sortingType == GPS_SORT) {
                    setSortText(gps, UP);
                    sortingType = GPS_DESC_SORT;
                } else if (sortingType == GPS_DESC_SORT) {
                    setSortText(gps, DOWN);
                    sortingType = GPS_SORT;
                } else {
                    setSortText(gps, UP);
                    sortingType = GPS_SORT;
                }
                break;
            case R.id.jump:
                if (sortingType == JUMP_SORT) {
                    setSortText(jump, UP);
                    sortingType = JUMP_DESC_SORT;
                } else if (sortingType == JUMP_DESC_SORT) {
                    setSortText(jump, DOWN);
                    sortingType = JUMP_SORT;
                } else {
                    setSortText(jump, UP);
                    sortingType = JUMP_SORT;
                }
                break;
            case R.id.hu:
                if (sortingType == INHU_SORT) {
                    setSortText(inHU, UP);
                    sortingType = INHU_DESC_SORT;
                } else if (sortingType == INHU_DESC_SORT) {
                    setSortText(inHU, DOWN);
                    sortingType = INHU_SORT;
                } else {
                    setSortText(inHU, UP);
                    sortingType = INHU_SORT;
                }
                break;
            case R.id.balance:

                if (sortingType == BALANCE_SORT) {
                    setSortText(balance, UP);
                    sortingType = BALANCE_DESC_SORT;
                } else if (sortingType == BALANCE_DESC_SORT) {
                    setSortText(balance, DOWN);
                    sortingType = BALANCE_SORT;
                } else {
                    setSortText(balance, UP);
                    sortingType = BALANCE_SORT;
                }
                break;
            default:
                break;
        }
        sortByField();
    }

    /**
     * Builds a numeric id from the 12-hour clock time and a random value. For example, 3:07:45
     * with a random value of 123 gives 300000000 + 7000000 + 450000 + 123 = 307450123. The largest
     * hour term, 11 × 100000000, still fits in an int before the cast to long.
     */
    public long getNewRequestId() {
        Calendar calendar = new GregorianCalendar();
        Random rand = new Random();

        // nextInt(9999) gives 0 to 9998, which fits in the four lowest digits without reaching the
        // seconds term.
        int value = rand.nextInt(9999);

        // hour, minute and second packed into separate digit ranges, random part last
        long result = (long) (calendar.get(Calendar.HOUR) * 100000000)
                + calendar.get(Calendar.MINUTE) * 1000000
                + (calendar.get(Calendar.SECOND) * 10000
                + value);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hugo, container, false);
        setHasOptionsMenu(true);
        table = (TableLayout) view.findViewById(R.id.table);
        layout = (LinearLayout) view.findViewById(R.id.chart);
        headertable = (TableLayout) view.findViewById(R.id.title);
        search = (LinearLayout) view.findViewById(R.id.hugosearch);
        // Search resets the sort, stores the typed text in filter for later onResume fetches, and
        // fetches with it. The click is ignored while another fetch is running.
        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    sortingType = -1;
                    if (!datagetting && !myapp.gettingdata) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>(
                                1);

                        datagetting = true;
                        filter = filterText.getText().toString();
                        params.add(new BasicNameValuePair("filter", filter));

                        new getAllHugocar().execute(params);
                    }
                } else {
                    Toast.makeText(activity,
                            getResources().getString(R.string.interneterror),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        clear = (LinearLayout) view.findViewById(R.id.hugoclear);
        // Clear empties the search box and fetches the unfiltered list. It leaves the filter field
        // as it was.
        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    sortingType = -1;
                    if (!datagetting && !myapp.gettingdata) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>(
                                1);
                        datagetting = true;
                        filterText.setText("");
                        params.add(new BasicNameValuePair("filter", ""));
                        new getAllHugocar().execute(params);
                    }
                } else {
                    Toast.makeText(activity,
                            getResources().getString(R.string.interneterror),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        filterText = (MyEditText) view.findViewById(R.id.hugosearchtext);
        // Preferences is created here, before the receiver and jsonParser read its thresholds and
        // the alert flag.
        alarm = new Alarm(activity);
        preferences = new Preferences(activity);

        systemStatusView = view.findViewById(R.id.systemstatus);
        adapterStatusView = view.findViewById(R.id.adapterstatus);

        systemStatusLayout = (LinearLayout) view
                .findViewById(R.id.systemstatuslayout);
        systemStatusLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toast appears only once getStatuses or a broadcast has supplied a non-empty
                // name.
                if (systemStatus.length() > 0)
                    Toast.makeText(activity, getString(R.string.systemstatus)
                            + " " + systemStatus, Toast.LENGTH_SHORT).show();
            }
        });

        adapterStatusLayout = (LinearLayout) view
                .findViewById(R.id.adapterstatuslayout);
        adapterStatusLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapterStatus.length() > 0)
                    Toast.makeText(activity, getString(R.string.adapterstatus)
                            + " " + adapterStatus, Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 1, 2, 5 and 3 are the cases in onOptionsItemSelected. Refresh is always shown
        // as an action, and the visibility of item 3 is set in onPrepareOptionsMenu.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, activity
                .getResources().getString(R.string.refresh));
        item.setIcon(R.drawable.ic_refresh55);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(Menu.NONE, 2, Menu.NONE, activity.getResources()
                .getString(R.string.preferences));
        item.setIcon(android.R.drawable.ic_menu_preferences);
        item = menu.add(Menu.NONE, 5, Menu.NONE, activity.getResources()
                .getString(R.string.exit));
        item.setIcon(android.R.drawable.ic_lock_power_off);
        item = menu.add(Menu.NONE, 3, Menu.NONE, "VehicleStatus");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        Intent mIntent;
        switch (menuitem.getItemId()) {
            case 1:
                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("filter", ""));
                // Uses the same guard as refresh(): offline shows a toast, and a running fetch
                // makes the tap do nothing.
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    if (!datagetting && !myapp.gettingdata) {
                        datagetting = true;
                        new getAllHugocar().execute(params);
                    }
                } else {
                    Toast.makeText(activity,
                            getResources().getString(R.string.interneterror),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                mIntent = new Intent(activity, Settings.class);
                startActivity(mIntent);
                break;
            case 5:
                mIntent = new Intent(activity, Confirm.class);
                mIntent.putExtra("text", activity.getString(R.string.exitconfirm));
                // Request code 1 ties the confirmation result to onActivityResult, which logs off
                // on RESULT_OK.
                startActivityForResult(mIntent, 1);
                break;
            case 3:
                mIntent = new Intent(activity, VehicleStatusActivity.class);
                startActivity(mIntent);

                break;
            default:
                return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so broadcasts rebuild the
        // table only while the fragment is resumed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(br,
                new IntentFilter("service"));
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        // Sends the last search filter again, so returning to the fragment keeps the filtered
        // view.
        params.add(new BasicNameValuePair("filter", filter));
        if (ConnectionDetector.isConnectingToInternet(activity)) {
            if (!datagetting && !myapp.gettingdata) {
                datagetting = true;
                new getAllHugocar().execute(params);
            }
        } else {
            Toast.makeText(activity, getResources()
                    .getString(R.string.interneterror), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Fetches the unfiltered list unless offline or a fetch is already running. It leaves
     * sortingType unchanged, but jsonParser applies the default order anyway.
     */
    public void refresh() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("filter", ""));
        if (ConnectionDetector.isConnectingToInternet(activity)) {
            if (!datagetting && !myapp.gettingdata) {
                datagetting = true;
                new getAllHugocar().execute(params);
            }
        } else {
            Toast.makeText(activity, getResources()
                    .getString(R.string.interneterror), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(3);
        // The VehicleStatus item is hidden unless the "statusnotification" preference is true; it
        // is hidden when the preference is missing.
        if (!sharedPreferences.getBoolean("statusnotification", false))
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Names overwrite the stored text only when they are not empty, which is why getStatuses sets
     * its fields directly and passes "". Codes that have no case below leave the indicator's
     * current background as it is.
     */
    private void updateStatuses(int systemStatusCode, int adapterStatusCode,
                                String systemStatusName, String adapterStatusName) {
        if (systemStatusName.length() > 0)
            systemStatus = systemStatusName;
        if (adapterStatusName.length() > 0)
            adapterStatus = adapterStatusName;

        // System codes: -1 gray, 0 green, 1 yellow, 2 red.
        switch (systemStatusCode) {
            case -1:
                systemStatusView.setBackgroundResource(R.color.time_gray);
                break;
            case 0:
                systemStatusView.setBackgroundResource(R.color.green);
                break;
            case 1:
                systemStatusView.setBackgroundResource(R.color.yellow);
                break;
            case 2:
                systemStatusView.setBackgroundResource(R.color.red);
                break;
        }
        // Adapter codes: -3 to -1, 3, 6 and 7 give red; 0 gray; 1 blue; 2 yellow; 4 and 5 green.
        switch (adapterStatusCode) {
            case -3:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;
            case -2:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;
            case -1:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;
            case 0:
                adapterStatusView.setBackgroundResource(R.color.time_gray);
                break;
            case 1:
                adapterStatusView.setBackgroundResource(R.color.blue);
                break;
            case 2:
                adapterStatusView.setBackgroundResource(R.color.yellow);
                break;
            case 3:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;
            case 4:
                adapterStatusView.setBackgroundResource(R.color.green);
                break;
            case 5:
                adapterStatusView.setBackgroundResource(R.color.green);
                break;
            case 6:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;

            case 7:
                adapterStatusView.setBackgroundResource(R.color.red);
                break;
        }
    }

    /**
     * Requests the system and adapter status without parameters and recolors both indicators. A
     * JSONException skips the update; any name assigned before the failing key stays set. The
     * shared busy flag is set before the request and cleared after parsing either way.
     */
    private class getStatuses extends
            AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(List... params) {
            String temp = httpreq.getData(httpclient, myapp.link
                    + "/ControlPanel/RequestPellenexSystemStatus", null);
            return temp;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject object = new JSONObject(result);
                int systemStatusCode = object.getInt("systemStatusCode");
                int adapterStatusCode = object.getInt("adapterStatusCode");
                systemStatus = object.getString("systemStatusName");
                adapterStatus = object.getString("adapterStatusName");

                updateStatuses(systemStatusCode, adapterStatusCode, "", "");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            myapp.gettingdata = false;
        }

        @Override
        protected void onPreExecute() {
            myapp.gettingdata = true;
        }

    }

}
