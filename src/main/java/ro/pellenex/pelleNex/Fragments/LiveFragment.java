/*
 * Runs a three-tab screen (all cars, selected cars, live map) inside a TabHost, placing a child
 * fragment into each tab's content area through the fragment manager. onAttach stores the context
 * and marks every tab for a fresh placement. onViewCreated then builds the child fragments, the
 * tabs and a repeating countdown, and calls reloadLastState to reopen the tab saved in
 * preferences. Each tab switch passes through updateTab, which either swaps the child fragment in
 * or asks it to reload, then stores the chosen window. The countdown, the refresh button and tab
 * switches all act on the tab named by currentTab; selection changes reported by either list
 * refresh the count badge.
 */
package ro.pellenex.pelleNex.Fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.Live.LiveCarList;
import ro.pellenex.pelleNex.Tabs.Live.LiveGoogleMapFragment;
import ro.pellenex.pelleNex.Tabs.Reports;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.Interfaces.CarSelectionChangeListener;
import ro.pellenex.pelleNex.Tools.Preferences;

public class LiveFragment extends Fragment implements View.OnClickListener, CarSelectionChangeListener {
    private static final String TAG = "Vehicles";
    private CarDao carDao;
    private ImageView menuImage;
    private TabHost.TabSpec selectedCarsSpec;
    private TabHost mTabHost;
    private LinearLayout refreshLayout;
    private ProgressBar reloadProgress;
    private LiveCarList selectedCarsFragment, allCarsFragment;
    private LiveGoogleMapFragment liveMapFragment;
    private CountDownTimer countDownTimer;
    private Context context;
    private MyApplication myapp;
    private Preferences preferences;
    private Reports reportsFragment;
    /**
     * Holds one of the three tab indices below. It is set only in updateTab and read by the timer,
     * the refresh click and the badge blink to decide which tab to act on.
     */
    private int currentTab;
    private static final int CAR_LIST_TAB = 0;
    private static final int SELECTED_CARS_TAB = 1;
    private static final int LIVE_MAP_TAB = 2;
    /**
     * While a flag is true, the next visit to its tab replaces the child fragment into the tab
     * container instead of calling the fragment's reload method. onAttach and onViewCreated set
     * all three flags, and updateTab clears each one after its replace.
     */
    private boolean reloadCars = true;
    private boolean reloadSelectedCars = true;
    private boolean reloadMap = true;
    /**
     * These strings are both the TabHost tab ids and the fragment-manager tags, so updateTab can
     * switch on the id passed by the tab listener and look up the fragment by the same string.
     */
    private final String FRAGMENT_ALL_CARS = "CARS",
                         FRAGMENT_SELECTED_CARS = "SELECTED_CARS",
                         FRAGMENT_LIVE_MAP = "LIVE_MAP";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    /**
     * Flashes the view's background once over 1000 ms, from white through the accent color to
     * transparent. ArgbEvaluator blends each color channel separately instead of interpolating the
     * packed int. The animation ends transparent, so the flash leaves no tint behind. It reads
     * context, so it only works after onAttach.
     */
    private void manageBlinkEffect(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor",
                new int[]{Color.WHITE , ContextCompat.getColor(context,
                        R.color.colorAccent_) , Color.TRANSPARENT});

        animator.setDuration(1000);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setRepeatCount(0);
        animator.setupEndValues();
        animator.start();
    }

    private void reloadLastState() {
        // Slot 0 is carried through unchanged by updateTab and slot 1 names the last window. An
        // array shorter than two entries, like an unknown name, falls back to the all-cars tab.
        String[] appState = preferences.getAppState();

        if (appState.length > 1) {
            switch (appState[1]){
                case Constants.Window.ALL_CAR:
                    // The change listener is not installed yet, and after the first addTab tab 0
                    // is already current, so setCurrentTab(0) would trigger nothing. That is why
                    // updateTab is called explicitly for the restored tab.
                    mTabHost.setCurrentTab(CAR_LIST_TAB);
                    updateTab(FRAGMENT_ALL_CARS);
                    break;
                case Constants.Window.SELECTED_CARS:
                    mTabHost.setCurrentTab(SELECTED_CARS_TAB);
                    updateTab(FRAGMENT_SELECTED_CARS);
                    break;
                case Constants.Window.LIVE_MAP:
                    mTabHost.setCurrentTab(LIVE_MAP_TAB);
                    updateTab(FRAGMENT_LIVE_MAP);
                    break;
                default:
                    mTabHost.setCurrentTab(CAR_LIST_TAB);
                    updateTab(FRAGMENT_ALL_CARS);
            }
        }
        else {
            mTabHost.setCurrentTab(CAR_LIST_TAB);
            updateTab(FRAGMENT_ALL_CARS);
        }

        // The listener is installed only after the initial selection, so restoring the tab runs
        // updateTab once rather than twice.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTab(tabId);
            }
        });
    }

    /**
     * The badge shows carDao.getAllCar().size(). The blink goes to the tab the user is not on: a
     * selection made on the all-cars list flashes the selected-cars tab, and any other current tab
     * flashes the car-list tab.
     */
    private void updateSelectedCarsNumber(){
        MyTextView number = mTabHost.getTabWidget().getChildTabViewAt(SELECTED_CARS_TAB).findViewById(R.id.number);

        number.setText(carDao.getAllCar().size()+"");

        if(currentTab==CAR_LIST_TAB)
            manageBlinkEffect(mTabHost.getTabWidget().getChildTabViewAt(SELECTED_CARS_TAB).findViewById(R.id.container));
        else
            manageBlinkEffect(mTabHost.getTabWidget().getChildTabViewAt(CAR_LIST_TAB).findViewById(R.id.container));
    }

    private void updateTab(String tabId) {
        FragmentManager fragmentManager = getFragmentManager();
        String[] newAppState = new String[2];

        // Slot 0 of the stored state is preserved. Slot 1 stays "" for an unrecognized tab id,
        // which reloadLastState later maps to the all-cars tab.
        newAppState[0] = preferences.getAppState()[0];
        newAppState[1] = "";

        switch (tabId) {
            case FRAGMENT_ALL_CARS:
                newAppState[1]=Constants.Window.ALL_CAR;
                currentTab = CAR_LIST_TAB;
                AnalyticsHelper.LogEvent(context,this, AnalyticsHelper.Event.CLICK,AnalyticsHelper.Type.TAB,"SelectableCars");

                // The fragment is replaced on the first visit after a reset, or when the fragment
                // manager no longer holds a fragment under this tag. Otherwise the existing
                // fragment stays and only refreshes its data.
                if(reloadCars || fragmentManager.findFragmentByTag(tabId)==null){
                    fragmentManager.beginTransaction().replace(R.id.all_car_tab, allCarsFragment, tabId).commit();
                    reloadCars=false;
                }
                else allCarsFragment.reloadNotSelectedCars();

                break;
            case FRAGMENT_SELECTED_CARS:
                newAppState[1]=Constants.Window.SELECTED_CARS;
                currentTab = SELECTED_CARS_TAB;
                AnalyticsHelper.LogEvent(context,this, AnalyticsHelper.Event.CLICK,AnalyticsHelper.Type.TAB,"SelectedCars");
                if(reloadSelectedCars || fragmentManager.findFragmentByTag(tabId)==null){
                    fragmentManager.beginTransaction().replace(R.id.selected_car_tab, selectedCarsFragment, tabId).commit();
                    reloadSelectedCars=false;
                }
                else selectedCarsFragment.reloadSelectedCars();

                break;
            case FRAGMENT_LIVE_MAP:
                newAppState[1]=Constants.Window.LIVE_MAP;
                currentTab = LIVE_MAP_TAB;
                AnalyticsHelper.LogEvent(context,this, AnalyticsHelper.Event.CLICK,AnalyticsHelper.Type.TAB,"LiveMap");
                if(reloadMap || fragmentManager.findFragmentByTag(tabId)==null){
                    fragmentManager.beginTransaction().replace(R.id.map_tab, liveMapFragment, tabId).commit();
                    reloadMap=false;
                }
                else liveMapFragment.reload();
                break;
            default:
                break;

        }

        preferences.setAppState(newAppState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // context was stored by onAttach, which runs before onViewCreated.
        myapp = (MyApplication) context.getApplicationContext();

        // Both lists are LiveCarList instances that differ only by the factory argument.
        // Registering this fragment as their listener routes selection changes to
        // onCarSelectionChanged and the badge update.
        allCarsFragment = LiveCarList.newInstance(16);
        allCarsFragment.setCarSelectionChangeListener(this);

        selectedCarsFragment = LiveCarList.newInstance(17);
        selectedCarsFragment.setCarSelectionChangeListener(this);

        liveMapFragment = new LiveGoogleMapFragment();

        // carDao must exist before getTabView runs below, because the selected-cars tab view reads
        // the car count for its badge.
        carDao = CarDao.initializeInstance(getActivity());

        refreshLayout = (LinearLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayout.setOnClickListener(this);
        reloadProgress = (ProgressBar) getView().findViewById(R.id.reload_progress);
        preferences = new Preferences(context);
        menuImage = (ImageView) getView().findViewById(R.id.icon_menu);

        // When the stored server source equals this specific value, the menu icon gets a color
        // filter; for any other value it keeps its default look.
        if(preferences.getServerSource().equals("https://fleet.example"))
            menuImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.romgaz));

        // The flags are reset so each tab re-places its fragment into the freshly inflated
        // containers of this view.
        reloadMap = true;
        reloadCars = true;
        reloadSelectedCars = true;

        mTabHost = (TabHost) getView().findViewById(R.id.tab_host);
        // A TabHost found in a layout needs setup() before addTab can be called.
        mTabHost.setup();

        //Tab for car list
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(FRAGMENT_ALL_CARS);
        tabSpec.setIndicator(getTabView(CAR_LIST_TAB,true));
        tabSpec.setContent(R.id.all_car_tab);
        mTabHost.addTab(tabSpec);

        //Tab for car selected list
        selectedCarsSpec = mTabHost.newTabSpec(FRAGMENT_SELECTED_CARS);
        selectedCarsSpec.setIndicator(getTabView(SELECTED_CARS_TAB,true));
        selectedCarsSpec.setContent(R.id.selected_car_tab);
        mTabHost.addTab(selectedCarsSpec);

        //Tab for live map
        TabHost.TabSpec liveMapSpec = mTabHost.newTabSpec(FRAGMENT_LIVE_MAP);
        liveMapSpec.setIndicator(getTabView(LIVE_MAP_TAB,true));
        liveMapSpec.setContent(R.id.map_tab);
        mTabHost.addTab(liveMapSpec);

        getView().findViewById(R.id.back_layout).setOnClickListener(this);
        // This must follow the three addTab calls, because reloadLastState selects tabs by index.
        reloadLastState();

        // The user's refresh frequency is multiplied by 1000 to get milliseconds, and the progress
        // bar counts 4 ms steps. Example: a frequency of 30 gives time 30000 and a max of 7500. A
        // tick with 12000 ms left sets the progress to 3000, so the bar shrinks toward zero as the
        // next reload approaches.
        int time = 1000*myapp.getCurrentUser().getLiveRefreshFreq();
        final long deltaT = 4;
        reloadProgress.setMax(time/(int)deltaT);
        countDownTimer = new CountDownTimer(time,deltaT) {
            @Override
            public void onTick(long l) {
                reloadProgress.setProgress((int)(l/deltaT));
            }

            @Override
            public void onFinish() {
                // On finishing, the timer reloads the current tab and restarts itself, which turns
                // the one-shot CountDownTimer into a repeating cycle.
                switch (currentTab){
                    case CAR_LIST_TAB:
                        allCarsFragment.reloadNotSelectedCars();break;
                    case SELECTED_CARS_TAB:
                        selectedCarsFragment.reloadSelectedCars();break;
                    case LIVE_MAP_TAB:
                        liveMapFragment.reload(); break;
                }

                countDownTimer.start();
            }
        }.start();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops automatic reloads while the fragment is paused. onResume restarts
        // the countdown from a full period.
        countDownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        countDownTimer.start();
    }

    /**
     * Inflates a tab indicator. With isBigTab true the title is hidden and only the icon shows,
     * and only the selected-cars tab shows the number badge.
     */
    @SuppressLint("SetTextI18n")
    public View getTabView(int tabNr, boolean isBigTab) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_view, null, false);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        MyTextView title = (MyTextView) view.findViewById(R.id.title);
        MyTextView number = (MyTextView) view.findViewById(R.id.number);
        title.setVisibility(isBigTab ? View.GONE : View.VISIBLE);

        switch (tabNr){
            case LIVE_MAP_TAB:
                icon.setImageResource(R.drawable.ic_action_map);
                title.setText(R.string.map);
                break;
            case SELECTED_CARS_TAB:
                icon.setImageResource(R.drawable.ic_car_selected);
                icon.setColorFilter(ContextCompat.getColor(context, R.color.light_text));
                title.setText(R.string.vehicles);
                number.setVisibility(View.VISIBLE);
                number.setText(carDao.getAllCar().size()+"");
                break;
            case CAR_LIST_TAB:
                icon.setImageResource(R.drawable.ic_car_not_selected);
                icon.setColorFilter(ContextCompat.getColor(context, R.color.light_text));
                title.setText(R.string.vehicles);
                break;
        }

        return view;
    }

    /**
     * Also resets the reload flags, so a reattached fragment re-places every child fragment on its
     * next tab visit.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        reloadMap = true;
        reloadCars = true;
        reloadSelectedCars = true;
    }

    @Override
    public void onCarSelectionChanged() {
        updateSelectedCarsNumber();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A manual refresh reloads the current tab at once. Cancelling and restarting the
            // timer then puts the next automatic reload a full period away.
            case R.id.refresh_layout: {
                switch (currentTab){
                    case CAR_LIST_TAB:
                        allCarsFragment.reloadNotSelectedCars();break;
                    case SELECTED_CARS_TAB:
                        selectedCarsFragment.reloadSelectedCars();break;
                    case LIVE_MAP_TAB:
                        liveMapFragment.reload(); break;
                }

                countDownTimer.cancel();
                countDownTimer.start();
                break;
            }
                // The cast requires the host activity to be MainActivity; any other host throws
                // ClassCastException. A new throwaway View is passed as the click source.
                case R.id.back_layout:{
                    ((MainActivity)context).menuClick(new View(context));
                    break;
                }

        }
    }

}
