/*
 * Hosts a four-tab screen in a TabHost, and each tab's area is filled by replacing a fragment into
 * it. onViewCreated builds the fragments and tabs, then opens either a tab requested through
 * setActiveTab or the tab remembered in Preferences. updateTab does the replace, logs an analytics
 * click and saves the tab's window constant as the second element of the app state. The header's
 * back button opens MainActivity's menu, and reload calls refresh on the current tab's fragment.
 * Tab switches made by code detach the change listener first, so the switch is handled once.
 */
package ro.pellenex.pelleNex.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.Hugo;
import ro.pellenex.pelleNex.Tabs.NotificationHistoryFragment;
import ro.pellenex.pelleNex.Tabs.StatusChangeFragment;
import ro.pellenex.pelleNex.Tabs.statusMonitor;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.Preferences;

public class AdminFragment extends Fragment implements View.OnClickListener {

    private static final int CAR_SEARCH = 123;

    /**
     * The dialog is public and static, so other classes reach it without a reference to this
     * fragment. Each onViewCreated replaces it with a dialog bound to the current context.
     */
    public static MyDialog progressDialog;
    private Preferences preferences;
    private Context activity;
    private TabHost mTabHost;
    /**
     * openTab and reloadLastState reinstall this shared listener after they switch tabs. Every tab
     * change it receives goes through updateTab.
     */
    private final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            updateTab(tabId);
        }
    };
    // 0: no tab requested
    private int requestedtab = 0;
    /**
     * Tab numbers start at 1, so 0 can mean that no tab was requested. getTabView and openTab use
     * these numbers, and openTab maps them to TabHost indexes 0 to 3.
     */
    public static final int STATUS_TAB = 1, HUGO_TAB = 2, NOTIFICATIONS_TAB = 3, STATUS_CHANGE_TAB = 4;

    /**
     * Only updateTab sets currentTab. The reload button in onClick uses it to pick which fragment
     * to refresh.
     */
    private int currentTab;
    private ImageView menuImage;

    private statusMonitor statusMonitorFragment;
    private Hugo hugoFragment;
    private StatusChangeFragment statusChangeFragment;
    private NotificationHistoryFragment notificationHistoryFragment;

    public AdminFragment() {
    }

    /**
     * The listener is removed so that setCurrentTab does not also call updateTab. updateTab is
     * then called once directly, so the content is replaced even when the TabHost is already on
     * that index and fires no change. For example, requestedtab 3 selects index 2 and loads the
     * notification history fragment. Any unknown value opens the status tab.
     */
    private void openTab() {
        mTabHost.setOnTabChangedListener(null);
        switch (requestedtab) {
            case STATUS_TAB:
                mTabHost.setCurrentTab(0);
                updateTab(FRAGMENT_STATUS);
                break;
            case HUGO_TAB:
                mTabHost.setCurrentTab(1);
                updateTab(FRAGMENT_HUGO);
                break;
            case NOTIFICATIONS_TAB:
                mTabHost.setCurrentTab(2);
                updateTab(FRAGMENT_NOTIFICATIONS);
                break;
            case STATUS_CHANGE_TAB:
                mTabHost.setCurrentTab(3);
                updateTab(FRAGMENT_STATUS_CHANGE);
                break;
            default:
                mTabHost.setCurrentTab(0);
                updateTab(FRAGMENT_STATUS);
        }

        // Clearing the request means a later view creation restores the saved state instead of
        // reopening this tab.
        requestedtab = 0;
        mTabHost.setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Element 1 of the saved state holds the window constant written by updateTab. If the array
     * has one element or none, or holds an unknown constant, the status tab opens.
     */
    private void reloadLastState() {
        String[] savedState = preferences.getAppState();
        mTabHost.setOnTabChangedListener(null);
        if (savedState.length > 1) {
            switch (savedState[1]) {
                case Constants.Window.HUGO:
                    mTabHost.setCurrentTab(1);
                    updateTab(FRAGMENT_HUGO);
                    break;
                case Constants.Window.NOTIFICATION:
                    mTabHost.setCurrentTab(2);
                    updateTab(FRAGMENT_NOTIFICATIONS);
                    break;
                case Constants.Window.STATUS:
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_STATUS);
                    break;
                case Constants.Window.STATUS_CHANGE:
                    mTabHost.setCurrentTab(3);
                    updateTab(FRAGMENT_STATUS_CHANGE);
                    break;
                default:
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_STATUS);
            }
        } else {
            mTabHost.setCurrentTab(0);
            updateTab(FRAGMENT_STATUS);
        }
        mTabHost.setOnTabChangedListener(tabChangeListener);
    }

    private final String FRAGMENT_STATUS = "STATUS";
    private final String FRAGMENT_HUGO = "HUGO";
    private final String FRAGMENT_NOTIFICATIONS = "NOTIFICATIONS";
    private final String FRAGMENT_STATUS_CHANGE = "STAUS_CHANGE";

    /**
     * Keeps element 0 of the saved state and rewrites element 1 with the window constant of the
     * chosen tab. A tab name outside the four constants replaces no fragment and saves an empty
     * string as element 1.
     */
    private void updateTab(String tabName) {
        String[] saveAppState = new String[2];
        // Indexing [0] requires the stored state array to have at least one element.
        saveAppState[0] = preferences.getAppState()[0];
        saveAppState[1] = "";
        FragmentManager fm = getFragmentManager();
        switch (tabName) {
            case FRAGMENT_STATUS:
                saveAppState[1] = Constants.Window.STATUS;
                currentTab = STATUS_TAB;
                AnalyticsHelper.LogEvent(activity, this, AnalyticsHelper.Event.CLICK,
                        AnalyticsHelper.Type.TAB, "Status");
                // The fragment is tagged with the tab name. Plain commit, unlike
                // commitAllowingStateLoss, throws IllegalStateException if the host state has
                // already been saved.
                fm.beginTransaction().replace(R.id.status_monitor_tab, statusMonitorFragment, tabName).commit();
                break;
            case FRAGMENT_HUGO:
                saveAppState[1] = Constants.Window.HUGO;
                currentTab = HUGO_TAB;
                AnalyticsHelper.LogEvent(activity, this, AnalyticsHelper.Event.CLICK,
                        AnalyticsHelper.Type.TAB, "HuGo");
                fm.beginTransaction().replace(R.id.hugo_tab, hugoFragment, tabName).commit();
                break;
            case FRAGMENT_NOTIFICATIONS:
                saveAppState[1] = Constants.Window.NOTIFICATION;
                currentTab = NOTIFICATIONS_TAB;
                AnalyticsHelper.LogEvent(activity, this, AnalyticsHelper.Event.CLICK,
                        AnalyticsHelper.Type.TAB, "Notification");
                fm.beginTransaction().replace(R.id.notifications_tab, notificationHistoryFragment, tabName).commit();
                break;
            case FRAGMENT_STATUS_CHANGE:
                saveAppState[1] = Constants.Window.STATUS_CHANGE;
                currentTab = STATUS_CHANGE_TAB;
                AnalyticsHelper.LogEvent(activity, this, AnalyticsHelper.Event.CLICK,
                        AnalyticsHelper.Type.TAB, "StatusChange");
                fm.beginTransaction().replace(R.id.status_change_tab, statusChangeFragment, tabName).commit();
                break;
        }
        preferences.setAppState(saveAppState);
    }

    /**
     * When fullScreen is true the title text is hidden, and all four tabs are built that way, so
     * only icons show. Position takes a tab constant, and an unknown position keeps the layout's
     * default icon.
     */
    public View getTabView(int position, boolean fullScreen) {
        View tabView = LayoutInflater.from(activity).inflate(R.layout.tab_view, null, false);
        ImageView iconTab = (ImageView) tabView.findViewById(R.id.icon);
        MyTextView txtTab = (MyTextView) tabView.findViewById(R.id.title);

        txtTab.setVisibility(fullScreen ? View.GONE : View.VISIBLE);

        switch (position) {
            case STATUS_TAB:
                iconTab.setImageResource(R.drawable.ic_action_info);
                break;
            case HUGO_TAB:
                iconTab.setImageResource(R.drawable.ic_action_road);
                break;
            case NOTIFICATIONS_TAB:
                iconTab.setImageResource(R.drawable.ic_notification_history);
                break;
            case STATUS_CHANGE_TAB:
                iconTab.setImageResource(R.drawable.ic_status_change);
                break;
        }

        return tabView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This context is later used for tab views, Preferences, MyDialog and the MainActivity
        // cast in onClick. It must therefore be a MainActivity for the back button to work.
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_layout) {
            ((MainActivity) activity).menuClick(new View(activity));
        } else if (v.getId() == R.id.reload_layout) {
            // There is no case for STATUS_CHANGE_TAB, so reload does nothing on that tab.
            switch (currentTab) {
                case STATUS_TAB:
                    statusMonitorFragment.refresh();
                    break;
                case HUGO_TAB:
                    hugoFragment.refresh();
                    break;
                case NOTIFICATIONS_TAB:
                    notificationHistoryFragment.refresh();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MyDialog casts this context to Activity in show and dismiss, so the fragment must be
        // attached to an Activity.
        progressDialog = new MyDialog(activity);

        mTabHost = (TabHost) getView().findViewById(R.id.tab_host);
        // setup must run before addTab, because this TabHost is found in a layout rather than
        // provided by a TabActivity.
        mTabHost.setup();

        statusMonitorFragment = new statusMonitor();
        hugoFragment = new Hugo();
        notificationHistoryFragment = new NotificationHistoryFragment();
        statusChangeFragment = new StatusChangeFragment();
        preferences = new Preferences(activity);
        // Each time the view is created, the day offset resets to 0 and the displayed date resets
        // to the live label.
        preferences.setDayNumber(0);
        preferences.setDisplayDate(getString(R.string.live));
        getView().findViewById(R.id.back_layout).setOnClickListener(this);
        getView().findViewById(R.id.reload_layout).setOnClickListener(this);
        menuImage = (ImageView) getView().findViewById(R.id.icon_menu);
        // The menu icon gets a separate tint only when the configured server source equals one
        // fixed address.
        if (preferences.getServerSource().equals("https://client.fleet-tracker.example")) {
            menuImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.romgaz));
        }

        TabHost.TabSpec spec;

        // The tab spec tags equal the FRAGMENT_ constants, so the tabId passed to onTabChanged can
        // go straight to updateTab, which switches on the same strings.
        spec = mTabHost.newTabSpec(FRAGMENT_STATUS);
        spec.setIndicator(getTabView(STATUS_TAB, true));
        spec.setContent(R.id.status_monitor_tab);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(FRAGMENT_HUGO);
        spec.setIndicator(getTabView(HUGO_TAB, true));
        spec.setContent(R.id.hugo_tab);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(FRAGMENT_NOTIFICATIONS);
        spec.setIndicator(getTabView(NOTIFICATIONS_TAB, true));
        spec.setContent(R.id.notifications_tab);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(FRAGMENT_STATUS_CHANGE);
        spec.setIndicator(getTabView(STATUS_CHANGE_TAB, true));
        spec.setContent(R.id.status_change_tab);
        mTabHost.addTab(spec);

        // openTab or reloadLastState later swaps this listener for tabChangeListener, which
        // behaves the same way.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTab(tabId);
            }
        });

        // Must run after the tabs and fragments exist, because it calls updateTab, which replaces
        // into the tab containers. A requested tab wins over the last one.
        if (requestedtab != 0)
            openTab();
        else
            reloadLastState();
    }

    /**
     * Opens the tab at once when the view exists; else onViewCreated opens it. openTab then resets
     * the request.
     */
    public void setActiveTab(int tab) {
        this.requestedtab = tab;
        if (getView() != null)
            openTab();
    }
}
