/*
 * Hosts a single POI tab in a TabHost, filled with a POI_fragment through the child fragment
 * manager. The header title shows the last POI update time from Preferences. It is set in
 * onViewCreated and again whenever Preferences reports a date change to this fragment, which
 * registers itself as the listener. The header's back button opens MainActivity's menu, and reload
 * asks the POI fragment to reload its points. backPressed lets the host pass the back key to the
 * POI map first.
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

import java.text.SimpleDateFormat;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.POI_fragment;
import ro.pellenex.pelleNex.Tools.Interfaces.SelectedDateChangeListener;
import ro.pellenex.pelleNex.Tools.Preferences;

public class AgricultureFragment extends Fragment implements View.OnClickListener, SelectedDateChangeListener {
    private static final int CAR_SEARCH = 123;

    private static final int POI_TAB = 1;

    private Preferences preferences;
    private Context activity;
    private TabHost mTabHost;
    private ImageView menuImage;
    private int currentTab;

    private POI_fragment poiFragment;

    private MyTextView title;


    public AgricultureFragment() {
    }

    /**
     * Only the "POI" tag is handled, and any other name leaves currentTab and the content
     * unchanged. Using the child fragment manager ties the POI fragment's lifecycle to this
     * fragment.
     */
    private void updateTab(String tabName) {
        FragmentManager fm = getChildFragmentManager();
        switch (tabName) {
            case "POI":
                currentTab = POI_TAB;
                fm.beginTransaction().replace(R.id.poi_tab, poiFragment, tabName).commit();
                break;
        }
    }

    public boolean backPressed() {
        // currentTab stays 0 until updateTab has run, so before then this returns false without
        // calling hideMap.
        if (currentTab == POI_TAB) {
            return poiFragment.hideMap();
        } else {
            return false;
        }
    }

    public View getTabView(int position, boolean fullScreen) {
        View tabView = LayoutInflater.from(activity).inflate(R.layout.tab_view, null, false);
        ImageView iconTab = (ImageView) tabView.findViewById(R.id.icon);
        MyTextView txtTab = (MyTextView) tabView.findViewById(R.id.title);

        // With fullScreen true the text is hidden, although the POI case below still sets it.
        txtTab.setVisibility(fullScreen ? View.GONE : View.VISIBLE);

        switch (position) {
            case POI_TAB:
                iconTab.setImageResource(R.drawable.ic_poi_white);
                txtTab.setText(R.string.poi);
                break;
        }

        return tabView;
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_agriculture, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabHost = (TabHost) getView().findViewById(R.id.tab_host);
        mTabHost.setup();

        poiFragment = new POI_fragment();

        preferences = new Preferences(activity);
        // dateChanged writes to title, which is assigned just below, so a change must not be
        // reported before that assignment.
        preferences.setSelectedDateChangeListener(this);

        title = (MyTextView) getView().findViewById(R.id.header_title);

        menuImage = (ImageView) getView().findViewById(R.id.icon_menu);
        if (preferences.getServerSource().equals("https://client.fleet-tracker.example")) {
            menuImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.romgaz));
        }
        getView().findViewById(R.id.back_layout).setOnClickListener(this);
        TabHost.TabSpec spec;

        spec = mTabHost.newTabSpec("POI");
        spec.setIndicator(getTabView(POI_TAB, true));
        spec.setContent(R.id.poi_tab);
        mTabHost.addTab(spec);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTab(tabId);
            }
        });

        // The content is loaded directly because adding the first tab does not pass through the
        // listener, which is set only afterwards.
        updateTab("POI");

        // A stored update time of 0 or less means no update is recorded, and the title keeps its
        // layout text.
        if (preferences.getPoiLastUpdate() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Adds 2 * 60 * 1000 = 120000 ms, so the header shows two minutes after the stored
            // time: a stored 10:00 shows as 10:02. The format uses the device's default locale and
            // time zone.
            title.setText(sdf.format(preferences.getPoiLastUpdate() + 2 * 60 * 1000));
        }

        getView().findViewById(R.id.reload_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_layout) {
            ((MainActivity) activity).menuClick(new View(activity));
        } else if (v.getId() == R.id.reload_layout) {
            // Reload goes straight to the POI fragment, because this fragment has only the one
            // tab.
            poiFragment.reloadPOIs();
        }
    }

    @Override
    public void dateChanged() {
        // Uses the same format and offset as onViewCreated, so the header matches when Preferences
        // reports a new date.
        if (preferences.getPoiLastUpdate() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            title.setText(sdf.format(preferences.getPoiLastUpdate() + 2 * 60 * 1000));
        }
    }
}
