/*
 * Shows stored notification history in a list and lets the user narrow it by type with a spinner
 * or by text from a search field. Every filter works the same way on one ArrayList that backs the
 * adapter: clear it, refill it from the DAO, then call notifyDataSetChanged. The type filter and
 * the refresh menu item both turn the spinner position into a type through typeArray, where 0
 * means no type filter. The text search replaces the list without changing the remembered type.
 */
package ro.pellenex.pelleNex.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.Database.DAO.NotificationHistoryDAO;
import ro.pellenex.pelleNex.Database.Types.NotificationHistory;
import ro.pellenex.pelleNex.Listadapters.NotificationHistoryAdapter;
import ro.pellenex.pelleNex.R;

public class NotificationHistoryActivity extends Activity {

    /**
     * Spinner position last selected; it indexes typeArray, so the spinner entries and
     * notification_type_Values must line up in order and length.
     */
    private int selectedType = 0;
    private ListView listView;
    private NotificationHistoryDAO notificationHistoryDAO;
    /**
     * The single list given to the adapter; it is cleared and refilled in place, never replaced,
     * so the adapter sees each update.
     */
    private ArrayList<NotificationHistory> notificationHistories;
    private NotificationHistoryAdapter notificationHistoryAdapter;
    private int[] typeArray;
    private Spinner spinner;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // Up navigation is answered in onOptionsItemSelected through android.R.id.home, which
        // finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.notificationhistory));
        setContentView(R.layout.activity_notification_history);
        this.notificationHistoryDAO = NotificationHistoryDAO.initializeInstance(this);
        this.listView = (ListView) findViewById(R.id.notifications);
        this.notificationHistories = new ArrayList<>();
        // Starts with every stored record before any filter is chosen.
        this.notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
        this.notificationHistoryAdapter = new NotificationHistoryAdapter(this,this.notificationHistories);
        this.listView.setAdapter(this.notificationHistoryAdapter);
        typeArray = getResources().getIntArray(R.array.notification_type_Values);
        spinner = (Spinner) findViewById(R.id.spinner);
        searchText = (EditText) findViewById(R.id.searchtext);
        // Runs on any editor action from the search field and loads records matching the typed
        // text; returning false leaves the action unconsumed, so the field's default handling
        // still runs.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                notificationHistories.clear();
                notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Text(searchText.getText().toString()));
                notificationHistoryAdapter.notifyDataSetChanged();
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedType = position;
                // A type value of 0 loads all records; any other value is passed to the DAO as the
                // type to match.
                if(typeArray[position]==0){
                    notificationHistories.clear();
                    notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
                    notificationHistoryAdapter.notifyDataSetChanged();
                }else {
                    notificationHistories.clear();
                    notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Type(typeArray[position]));
                    notificationHistoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected checks for a refresh.
        MenuItem menuitem = menu.add(0,1,0,this.getResources().getString(R.string.refresh));
        menuitem.setIcon(R.drawable.ic_refresh55);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }else if(item.getItemId() == 1){
            //refresh
            if(typeArray[selectedType]==0){
                notificationHistories.clear();
                notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
                notificationHistoryAdapter.notifyDataSetChanged();
            }else {
                notificationHistories.clear();
                notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Type(typeArray[selectedType]));
                notificationHistoryAdapter.notifyDataSetChanged();
            }
        }
        // Both handled branches still fall through to the superclass call, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
