/*
 * A settings-list row for one worker that shows its name, the time since its last update, its
 * maximum allowed delay, a status icon and a checkbox that switches monitoring on or off. Each
 * bind looks the worker up in the application's shared map by the row title, reloads checked and
 * late from Preferences storage, then wires the checkbox and the row click. Toggling the box
 * writes the worker back through saveworker. Tapping the row, or checking a worker whose late is
 * zero, opens WorkerPreference with the worker serialized in a bundle. A local "worker" broadcast
 * reloads the stored flags and the status icon.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ArrayHelper;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Worker;

public class CustomWorkerPreference extends Preference {

    private static final String TAG = "CustomPreference";
    private TextView title;
    private TextView summary;
    private TextView summary2;
    private ArrayList<String> notifications;
    private CheckBox cb;
    private LinearLayout click;
    private ArrayHelper ah;
    private Preferences preference;
    /**
     * Minute value to display label, filled by getValues from two parallel string arrays.
     */
    private HashMap<Integer, String> map;
    private String stitle;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;
    private Worker worker;
    private BroadcastReceiver br;
    private MyApplication myApplication;
    private ImageView statusimage;

    public CustomWorkerPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWorkerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor sets the layout here; rows built by the other constructors get it from
     * onCreateView, which sets it before inflating.
     */
    public CustomWorkerPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.custompreference);

    }

    /**
     * Pairs each label in min with the value at the same index in minValues; minValues must be at
     * least as long as min, and a non-numeric value throws NumberFormatException.
     */
    private void getValues() {
        map = new HashMap<Integer, String>();
        Resources res = getContext().getResources();
        String[] temp = res.getStringArray(R.array.min);
        String[] temp2 = res.getStringArray(R.array.minValues);

        for(int i=0;i<temp.length;i++)
            map.put(Integer.parseInt(temp2[i]),temp[i]);



    }

    /**
     * Copies only checked and late from the stored copy onto the shared worker object, so status
     * and last update still come from the application map.
     */
    private void getWorker() {
        Worker w = preference.getWorker(stitle);
        worker.checked = w.checked;
        cb.setChecked(w.checked);
        worker.late = w.late;
        isEmpty();

    }


    /**
     * The maximum-delay line stays only when late is nonzero and the box is checked. For example,
     * late=0 with checked=true unchecks the box, hides summary2 and removes this title's
     * notification. When called from the broadcast, the listener is already attached, so
     * unchecking here also saves checked=false.
     */
    private void isEmpty() {
        // Elapsed milliseconds between now and the worker's last update, formatted by
        // DateTool.parsetime.
        long time = Calendar.getInstance().getTimeInMillis() - worker.getLastUpdate();
        if (!(worker.late == 0L) && worker.checked) {
            summary.setText(getContext().getString(R.string.lastupdate) + DateTool.parsetime(time));
            summary2.setText(getContext().getString(R.string.maxlate) + ": "+ worker.getLateString());
            setChecked(true);

        } else {
            setChecked(false);
            summary2.setVisibility(View.INVISIBLE);
            summary.setText(getContext().getString(R.string.lastupdate) + DateTool.parsetime(time));
            preference.removeNotification(stitle);
        }
    }

    private void setSummary() {
        long time = Calendar.getInstance().getTimeInMillis() - worker.getLastUpdate();

        if (!cb.isChecked()) {
            summary2.setVisibility(View.INVISIBLE);
            summary.setText(getContext().getString(R.string.lastupdate) + DateTool.parsetime(time));
        } else
            summary.setText(getContext().getString(R.string.lastupdate) + DateTool.parsetime(time));

    }

    /**
     * Ids 10 and 20 share the moving icon and 0 hides the icon; an id not listed leaves the icon
     * unchanged.
     */
    private void setWorkerStatus(ImageView workerStatusimage, int id) {
        switch (id) {

            case 0:
                workerStatusimage.setVisibility(View.INVISIBLE);
                break;
            case 10:
                workerStatusimage.setVisibility(View.VISIBLE);
                workerStatusimage.setImageResource(R.drawable.status_moving);
                break;
            case 20:
                workerStatusimage.setVisibility(View.VISIBLE);
                workerStatusimage.setImageResource(R.drawable.status_moving);
                break;
            case 40:
                workerStatusimage.setVisibility(View.VISIBLE);
                workerStatusimage.setImageResource(R.drawable.status_stationary);
                break;
            case 50:
                workerStatusimage.setVisibility(View.VISIBLE);
                workerStatusimage.setImageResource(R.drawable.status_stopped);
                break;
            case 60://executing
                workerStatusimage.setVisibility(View.VISIBLE);
                workerStatusimage.setImageResource(R.drawable.executing);
                break;


        }
    }
    /**
     * Diagonal in inches from pixels divided by dpi. For example, 1080x1920 at 480 dpi gives 2.25
     * and 4, so sqrt(5.0625+16) ≈ 4.59.
     */
    public Double getDisplaySize() {
        Context context = getContext().getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        return screenInches;

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        myApplication = (MyApplication)getContext().getApplicationContext();
        // The title must be a key in the application map; otherwise worker is null and getStatusID
        // below throws NullPointerException.
        worker = myApplication.getWorkerHashMap().get(getTitle().toString());

        getValues();
        preference = new Preferences(getContext());
        stitle = getTitle().toString();

        cb = (CheckBox) view.findViewById(R.id.cb);
        // Clearing the listener keeps getWorker's restore of the box from running the
        // save-and-open logic; the real listener is attached only after that restore.
        cb.setOnCheckedChangeListener(null);
        title = (TextView) view.findViewById(R.id.title);
        summary = (TextView) view.findViewById(R.id.summary);
        summary2 = (TextView) view.findViewById(R.id.summary2);

        statusimage = (ImageView) view.findViewById(R.id.statpic);
        setWorkerStatus(statusimage, worker.getStatusID());

        click = (LinearLayout) view.findViewById(R.id.clickable);

        click.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The worker travels under key "worker" inside a bundle stored as extra "bundle".
                Intent i = new Intent(getContext(), WorkerPreference.class);
                Bundle b = new Bundle();
                b.putSerializable("worker", worker);
                i.putExtra("bundle", b);
                getContext().startActivity(i);

            }

        });
        // Screens under 4.5 inches get an 18sp title; with the 4.59-inch example above the
        // layout's size is kept.
        if (getDisplaySize()<4.5)
            title.setTextSize(18);
        title.setText(stitle);

        notifications = new ArrayList<>();

        getWorker();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Unchecking hides the delay line and persists checked=false under this title.
                if (!arg1) {
                    EcoLog.d(TAG, "UnChecked");
                    summary2.setVisibility(View.INVISIBLE);
                    worker.checked = false;
                    preference.saveworker(stitle,worker);

                } else {
                    EcoLog.d(TAG, "Checked");
                    // no maximum delay set yet: open the worker settings
                    if (worker.late == 0L) {
                        Intent i = new Intent(getContext(), WorkerPreference.class);
                        Bundle b = new Bundle();
                        b.putSerializable("worker", worker);
                        i.putExtra("bundle", b);
                        getContext().startActivity(i);
                    }
                    // The worker is marked checked and saved even when the settings screen was
                    // just opened for a zero delay; a later isEmpty pass unchecks it again if late
                    // is still zero.
                    summary2.setText(getContext().getString(R.string.maxlate) + ": "+ worker.getLateString());
                    summary2.setVisibility(View.VISIBLE);
                    worker.checked = true;
                    preference.saveworker(stitle,worker);

                }

            }

        });

        setSummary();

          // A new receiver is created and registered for the local "worker" action on every bind.
          // Each broadcast reloads checked and late from storage, then the status icon from the
          // application map. The receiver from the previous bind is unregistered first.
          if (br != null)
              LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(br);
          br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                // getWorker restores the stored flags first, then refreshStatus re-reads the map
                // entry and updates only the icon.
                getWorker();
                refreshStatus();
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(br,
                new IntentFilter("worker"));

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Setting the layout just before super inflates it means every row uses custompreference,
        // whichever constructor built it.
        setLayoutResource(R.layout.custompreference);
        return super.onCreateView(parent);
    }


    /**
     * Replaces the worker reference with the current map entry for this title, then redraws the
     * status icon.
     */
    public void refreshStatus(){

        worker = myApplication.getWorkerHashMap().get(getTitle().toString());
        setWorkerStatus(statusimage, worker.getStatusID());

    }

    /**
     * Goes through the checkbox, so once the listener is attached this saves and may open
     * settings, just like a tap.
     */
    public void setChecked( Boolean ok) {
        cb.setChecked(ok);
    }

    /**
     * Writes straight to the view, so it works only after onBindView has assigned summary.
     */
    public void setSummary1(String summary) {
        this.summary.setText(summary);
    }

    /**
     * Sets text only; visibility is left as isEmpty or the checkbox listener last set it.
     */
    public void setSummary2(String summary) {
        this.summary2.setText(summary);
    }


}
