/*
 * Lets the user create, edit or delete a notification rule for one status type. onCreate fills a
 * spinner with the status names from resources and drops names that already have a rule, except
 * the one being edited. In edit mode it also fills the count and hh:mm:ss fields from the stored
 * Status. Save writes the fields to a SharedPreferences file named after the chosen type, updates
 * the rule list kept by Preferences and returns the fields to the caller; delete only removes the
 * name from that list. Text watchers keep the time fields non-empty and carry seconds above 59
 * into minutes, and minutes into hours.
 */
package ro.pellenex.pelleNex.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ArrayHelper;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Status;

public class NotifiItem extends Activity {
    /**
     * Names of the status types that already have a rule, filled from Preferences in onCreate.
     */
    private ArrayList<String> notifications;
    private EditText count;
    private EditText min;
    private EditText hour;
    private EditText sec;
    private Spinner type;
    private Button save;
    private Button delete;
    /**
     * True when started with the edit extra; save then removes the old type's name before adding
     * the selected one.
     */
    private Boolean editor = false;
    /**
     * Type code from the intent (default 0), reset to -1 for a new rule so that no type is spared
     * or preselected.
     */
    private int inttype;
    private Status status;
    private Preferences preferences;
    private static final String TAG = "NotifiItem";

    /**
     * Spinner contents; setlist removes from it in place, so the adapter shows the filtered list.
     */
    private List<String> array;
    private ArrayAdapter<String> adapter;
    private ArrayHelper ah;

    private void copyList(ArrayList<String> not) {
        notifications.clear();
        for (int i = 0; i < not.size(); i++) {
            notifications.add(not.get(i));
        }
    }

    /**
     * Maps codes 1 to 5 to type names; any other code, including 0 and -1, gives an empty string
     * that matches no spinner entry.
     */
    private String getName(int d) {
        String type = "";
        switch (d) {
            case 1:
                type = "Stationary";
                break;
            case 2:
                type = "Moving";
                break;
            case 3:
                type = "NotConnected";
                break;
            case 4:
                type = "Stopped";
                break;
            case 5:
                type = "Warning";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Inverse of getName, except that every unrecognised name falls to 5, the same code as
     * Warning.
     */
    private int getType(String type) {
        int i = 0;
        switch (type) {
            case "Stationary":
                i = 1;
                break;
            case "Moving":
                i = 2;
                break;
            case "NotConnected":
                i = 3;
                break;
            case "Stopped":
                i = 4;
                break;
            default:
                i = 5;
                break;
        }
        return i;
    }

    /**
     * Hands the caller the spinner position (not the getType code), the count and only the minutes
     * field, then closes the activity.
     */
    private void returResult(int i) {
        Intent data = new Intent();
        data.putExtra("type", "" + type.getSelectedItemPosition());
        data.putExtra("value", count.getText().toString());
        data.putExtra("time", min.getText().toString());
        setResult(i, data);
        finish();
    }

    /**
     * clear() empties the type's file first, so it holds just these three keys; the time is stored
     * as hour:min:sec, e.g. 1:05:30, and commit writes synchronously.
     */
    private void saveNotification() {
        SharedPreferences preferences = this.getSharedPreferences(
                type.getSelectedItem().toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putString("count", count.getText().toString());
        editor.putString(
                "timemin",
                hour.getText().toString() + ":" + min.getText().toString()
                        + ":" + sec.getText().toString());
        editor.putString("type", "" + getType(type.getSelectedItem().toString()));

        editor.commit();
    }

    /**
     * Scans the whole list and returns the last index whose text equals getName(type), or -1; for
     * -1 or 0 the empty name never matches, so the spinner keeps its first item.
     */
    private int setSelectedItem(int type) {
        int res = -1;
        for (int i = 0; i < array.size(); i++) {
            if (getName(type).equals(array.get(i))) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Removes from the spinner list every type that already has a rule, but keeps getName(edit)
     * when editing. With rules [Moving, Stopped] and edit 2, only Stopped is removed, so one type
     * cannot get a second rule.
     */
    private void setlist(int edit) {
        for (int i = 0; i < notifications.size(); i++) {
            if (edit != -1) {
                if (!(getName(edit).equals(notifications.get(i)))) {
                    if (array.contains(notifications.get(i)))
                        array.remove(array.indexOf(notifications.get(i)));
                }
            } else {
                if (array.contains(notifications.get(i)))
                    array.remove(array.indexOf(notifications.get(i)));
            }
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.notifiitem);
        super.onCreate(savedInstanceState);

        preferences = new Preferences(this);
        save = (Button) findViewById(R.id.save);
        count = (EditText) findViewById(R.id.count);
        min = (EditText) findViewById(R.id.min);
        hour = (EditText) findViewById(R.id.hour);
        sec = (EditText) findViewById(R.id.sec);
        type = (Spinner) findViewById(R.id.types);
        delete = (Button) findViewById(R.id.delete);
        String[] typearry = getResources().getStringArray(R.array.status_array);
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and remove()
        // on it would throw.
        array = new LinkedList<>(Arrays.asList(typearry));
        adapter = new ArrayAdapter<String>(NotifiItem.this,
                android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(adapter);
        inttype = getIntent().getIntExtra("type", 0);
        status = new Status();
        // Loads the stored Status for the requested type code; its fields fill the form only in
        // edit mode.
        status = preferences.getStatus(inttype);
        notifications = new ArrayList<String>();
        copyList(preferences.getNotifications());

        if (getIntent().getBooleanExtra("edit", false)) {
            editor = true;
            delete.setVisibility(View.VISIBLE);
            count.setText("" + status.getVehicle());
            // The stored time must have three colon-separated parts; with fewer, word[1] or
            // word[2] throws.
            String[] word = status.getRecenttime().split(":");
            hour.setText(word[0]);
            min.setText(word[1]);
            sec.setText(word[2]);
        } else{
            inttype = -1;
        }
        // Runs before setSelectedItem, because removing entries shifts the indexes it looks up.
        setlist(inttype);
        int selectedItem = setSelectedItem(inttype);
        if (selectedItem != -1) {
            type.setSelection(selectedItem);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Writes the type's file before touching the list. When editing, the old name is
                // removed before the new one is added, so changing Moving to Stopped swaps one
                // entry for the other.
                saveNotification();

                if (editor) {
                    preferences.removeNotification(getName(inttype));
                }
                preferences.saveNotification(type.getSelectedItem().toString());
                returResult(RESULT_OK);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.removeNotification(getName(inttype));
                // 0 is RESULT_CANCELED, so the caller receives a different code than after a save.
                returResult(0);
            }
        });
        hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the whole value lets typed digits replace it instead of appending.
                hour.selectAll();
            }
        });
        min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                min.selectAll();
            }
        });
        sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sec.selectAll();
            }
        });
        min.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Carry whole hours out of the minutes field
                if (!min.getText().toString().equals("")) {
                    int minu = Integer.parseInt(min.getText().toString());
                    // Carries the overflow into hours: 75 becomes 15 and adds 1 to hour. setText
                    // re-runs this watcher, but 15 is under 60, so it stops.
                    if (minu > 59) {
                        int addmin = minu / 60;
                        minu = minu % 60;
                        min.setText("" + minu);
                        int houradd = Integer.parseInt(hour.getText()
                                .toString())
                                + addmin;
                        hour.setText("" + houradd);
                    }
                } else {
                    // An emptied field becomes 00; the re-fired watcher then sees text and leaves
                    // it.
                    min.setText("00");
                }
            }
        });
        sec.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Carry whole minutes out of the seconds field
                if (!sec.getText().toString().equals("")) {
                    int sec1 = Integer.parseInt(sec.getText().toString());
                    if (sec1 > 59) {
                        int minad = sec1 / 60;
                        sec1 = sec1 % 60;
                        sec.setText("" + sec1);
                        // Raising the minutes fires the minute watcher, so the carries chain: 130
                        // seconds with 59 minutes gives 10 seconds and 61 minutes, then 1 minute
                        // and one more hour.
                        int minadau = Integer.parseInt(min.getText().toString());
                        minadau += minad;
                        min.setText("" + minadau);
                    }
                } else {
                    sec.setText("00");
                }

            }
        });
        hour.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Hours have no upper limit, so only an empty field is corrected.
                if (hour.getText().toString().equals("")) {
                    hour.setText("00");
                }
            }
        });
    }
}
