/*
 * Drives a two-step settings screen in one container: first a list of event types, then the cars
 * for the picked type. currentView records which step is showing. From the car list, the on-screen
 * back button steps back to the type list; from the type list, it closes the activity. The title
 * follows the step, showing either the chosen type's name or the general settings string.
 */
package ro.pellenex.pelleNex.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Fragments.EventCarFragment;
import ro.pellenex.pelleNex.Fragments.EventTypesList;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomActivity;
import ro.pellenex.pelleNex.types.EventType;

public class EventVehicleSettings extends CustomActivity implements View.OnClickListener
{
    private MyTextView title;
    private LinearLayout backButton;

    /**
     * These are compile-time constants, which lets onClick use them as switch case labels.
     */
    private final int EVENT_TYPE_LIST = 1;
    private final int EVENT_CAR_LIST = 2;

    /**
     * Holds EVENT_TYPE_LIST or EVENT_CAR_LIST and is set only by the two fragment setters.
     */
    private int currentView;

    private void setEventCarFragment(EventType eventType) {
        EventCarFragment fragment = EventCarFragment.newInstance(eventType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // Commits synchronously and is allowed after state has been saved, so the swap is complete
        // before currentView changes.
        transaction.commitNowAllowingStateLoss();

        currentView = EVENT_CAR_LIST;
    }

    private void setEventTypeListFragment() {
        EventTypesList fragment = new EventTypesList();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commitNowAllowingStateLoss();

        currentView = EVENT_TYPE_LIST;
        title.setText(R.string.event_notification_settings);
    }

    /**
     * The title is set here because setEventCarFragment does not touch it.
     */
    public void eventTypeClicked(EventType eventType) {
        title.setText(eventType.getName());
        setEventCarFragment(eventType);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_layout:
                switch (currentView) {
                    case EVENT_TYPE_LIST:
                        finish();
                        break;
                    case EVENT_CAR_LIST:
                        setEventTypeListFragment();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_vehicle_settings);

        backButton = findViewById(R.id.back_layout);
        backButton.setOnClickListener(this);

        title = findViewById(R.id.title_text_view);

        // The title view must already be found before this call, since the setter writes to it.
        setEventTypeListFragment();
    }
}
