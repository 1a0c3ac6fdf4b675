/*
 * Shows stored notification history in a list that the user can narrow either by a text search or
 * by a type chosen in a spinner. Both filters and refresh() reload the same ArrayList in place
 * from NotificationHistoryDAO and then notify the adapter, so the adapter built once in
 * onViewCreated keeps showing the current rows. The spinner position is mapped to a type value
 * through an integer resource array, where the value 0 means all types.
 */
package ro.pellenex.pelleNex.Tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ro.pellenex.pelleNex.Database.DAO.NotificationHistoryDAO;
import ro.pellenex.pelleNex.Database.Types.NotificationHistory;
import ro.pellenex.pelleNex.Listadapters.NotificationHistoryAdapter;
import ro.pellenex.pelleNex.R;

public class NotificationHistoryFragment extends Fragment {
    /**
     * Context captured in onAttach; the DAO and the adapter are built from it, so it has to be set
     * before onViewCreated runs.
     */
    private Context activity;
    private NotificationHistoryDAO notificationHistoryDAO;
    private ListView listView;
    private ArrayList<NotificationHistory> notificationHistories;
    private NotificationHistoryAdapter notificationHistoryAdapter;
    private Spinner spinner;
    private EditText searchText;
    /**
     * Type values read from a resource array and indexed by spinner position; selectedType keeps
     * the last chosen position so refresh() can reapply the same filter.
     */
    private int[] typeArray;
    private int selectedType = 0;

    @Override
    public void onAttach(Context context) {
        this.activity = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification_history, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notificationHistoryDAO = NotificationHistoryDAO.initializeInstance(activity);

        listView = getView().findViewById(R.id.notifications);

        notificationHistories = new ArrayList<>();
        // Starts unfiltered. The list is filled in place rather than replaced because the adapter
        // keeps this same instance.
        notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
        notificationHistoryAdapter = new NotificationHistoryAdapter(activity, notificationHistories);

        listView.setAdapter(notificationHistoryAdapter);

        typeArray = getResources().getIntArray(R.array.notification_type_Values);

        spinner = getView().findViewById(R.id.spinner);

        searchText = getView().findViewById(R.id.searchtext);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A text search replaces the rows with text matches and ignores the spinner type;
                // returning false leaves the editor action to the default handling.
                notificationHistories.clear();
                notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Text(searchText.getText().toString()));
                notificationHistoryAdapter.notifyDataSetChanged();
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedType = i;
                // Example: if position 2 holds the value 0 in the array, all rows are loaded; any
                // other value, such as 3, loads only rows of that type.
                if(typeArray[i] == 0){
                    notificationHistories.clear();
                    notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
                    notificationHistoryAdapter.notifyDataSetChanged();
                }else{
                    notificationHistories.clear();
                    notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Type(typeArray[i]));
                    notificationHistoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Reapplies the spinner's type filter from selectedType and drops any text search result. It
     * depends on fields set in onViewCreated, so it can only be called after the view exists.
     */
    public void refresh(){
        if(typeArray[selectedType] == 0){
            notificationHistories.clear();
            notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory());
            notificationHistoryAdapter.notifyDataSetChanged();
        }else{
            notificationHistories.clear();
            notificationHistories.addAll(notificationHistoryDAO.getAllNotificationHistory_by_Type(typeArray[selectedType]));
            notificationHistoryAdapter.notifyDataSetChanged();
        }
    }
}
