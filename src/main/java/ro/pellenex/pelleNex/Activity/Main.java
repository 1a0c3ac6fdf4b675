/*
 * Hosts a tabbed ActionBar screen in which each tab selection swaps a fragment into the activity's
 * content area, driven by MyTabListener and the tab position. onCreate builds the tabs in a fixed
 * order, adds two more for admin users, and registers two local broadcast receivers. One receiver
 * stores a car id from a fragment and opens the map. The other can finish the activity or rebuild
 * the ActionBar's custom view. The car-dependent tabs read the shared carID and number fields, and
 * pressing back twice within half a second sends the user to Login and ends the process.
 */
package ro.pellenex.pelleNex.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;

import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.Fuel;
import ro.pellenex.pelleNex.Tabs.Hugo;
import ro.pellenex.pelleNex.Tabs.POI_fragment;
import ro.pellenex.pelleNex.Tabs.Reports;
import ro.pellenex.pelleNex.Tabs.carList;
import ro.pellenex.pelleNex.Tabs.carMapGoogle;
import ro.pellenex.pelleNex.Tabs.carRoad;
import ro.pellenex.pelleNex.Tabs.statusMonitor;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.types.User;

public class Main extends AppCompatActivity {

	private static final int REQUEST_COARSE_LOCATION = 3;
	private static final String TAG = "Main";
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_FINE_LOCATION = 2;
	/**
	 * Holds storage and location permissions together; verifyStoragePermissions asks for all four
	 * at once under REQUEST_EXTERNAL_STORAGE, a code that onRequestPermissionsResult's switch does
	 * not match.
	 */
	private static String[] PERMISSIONS_STORAGE = {
	        Manifest.permission.READ_EXTERNAL_STORAGE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
	        Manifest.permission.ACCESS_FINE_LOCATION
	};

	private static String[] PERMISSION_LOCATION = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

    private MyApplication myapp;
    private ActionBar actionBar;
    private Preferences preferences;
    /**
     * Zero means no car has been chosen; the map, fuel, road and reports tabs check this and fall
     * back to the list tab.
     */
    public int carID = 0;
    private carList carListFragment;
    public static MyDialog progressDialog;
    /**
     * Taken from the "value" extra of the last datafromfragment broadcast and handed to the map
     * and road fragments along with carID.
     */
    public String number = "";
    private User currentuser;
    private SharedPreferences sharedPreferences;
    private Alarm alarm;
    private BroadcastReceiver dataReceiver;
    private ActionBar.Tab tab0, tab1, tab2, tab3, tab4, tab5, tab6, tab7,tab8;
    private ActionBar bar;
	private POI_fragment poi_fragment;

    private boolean doubleBackToExitPressedOnce = false;
    private TextView licenseplate;
    private TextView InboxText;
    private RelativeLayout messageTabLayout;
    private String action = "";
    private Locale myLocale;

    // Broadcast

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "from" extra reads as 0, which matches no case, so the broadcast is
            // ignored.
            int from = intent.getIntExtra("from", 0);
            switch (from) {
                case 4:
                    finish();
                    break;
                case 5:
                    // Rebuilds the ActionBar custom view, which also replaces the licenseplate
                    // reference with a new gray TextView.
                    setupStatusIcon();
                    break;
            }

        }
    };

    private void changeLang(String lang) {
        // An empty code leaves the current locale unchanged.
        if (lang.equalsIgnoreCase("")){
            return;
        }

        myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        // Resources loaded after this call use the new locale; views already inflated keep the
        // text they already have.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void checkBroadcast(int from) {
        EcoLog.d(TAG, "checkBroadcast");
    }

    private int getActiveTab() {
        // Returns the position in the bar, which follows the order of addTab calls, not the tab's
        // field name.
        return bar.getSelectedTab().getPosition();
    }

    private void setupStatusIcon() {

        bar.setDisplayShowCustomEnabled(true);

        android.app.ActionBar.LayoutParams layoutParams;
        layoutParams = new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.app.ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        layoutParams.leftMargin = 10;

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new view, so any text set through setLicenseplate is lost when this
        // runs again.
        View customNav = inflator.inflate(R.layout.actionbar_items, null);

        licenseplate = (TextView) customNav.findViewById(R.id.licenseplate);
        licenseplate.setTextColor(Color.GRAY);
        licenseplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the plate always goes back to the car list.
                setActiveTab(0);
            }
        });

        customNav.setLayoutParams(layoutParams);
        bar.setCustomView(customNav);

    }

    private class MyTabListener implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            MultiTool.hideKeyboard(Main.this);
            // Cases follow bar positions set by the addTab order in onCreate. The base order is
            // list 0, map 1, fuel 2, road 3, reports 4 and POI 5. Admins also get status monitor
            // at 6 and Hugo at 7.
            switch (tab.getPosition()) {
                case 0:
                    // Reuses the single carListFragment field, so setFilteredCarList must replace
                    // that field before reselecting this tab.
                    ft.replace(android.R.id.content, carListFragment, "CARLIST");

                    break;
                case 1:

                    if (carID != 0) {
                        carMapGoogle carMapFragment = new carMapGoogle();

                        carMapFragment.setCarID(carID);

                        carMapFragment.setNumber(number);

                        ft.replace(android.R.id.content, carMapFragment, "CARMAP");
                    } else {
                        // With no car chosen, the listener moves the selection back to the list
                        // and shows a prompt instead of opening the tab.
                        setActiveTab(0);
                        Toast.makeText(Main.this, R.string.carselect, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 2:
                    if (carID != 0) {
                        Fuel f = new Fuel();

                        ft.replace(android.R.id.content, f, "FUELCHART");
                    } else {
                        setActiveTab(0);
                        Toast.makeText(Main.this, R.string.carselect, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    if (carID != 0) {
                        carRoad carRoadFragment = new carRoad();

                        carRoadFragment.setCarID(carID);

                        carRoadFragment.setnumber(number);

                        ft.replace(android.R.id.content, carRoadFragment, "CARROAD");
                    } else {
                        setActiveTab(0);
                        Toast.makeText(Main.this, R.string.carselect, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 4:
                    if (carID != 0) {
                        Reports reports = new Reports();

                        ft.replace(android.R.id.content, reports, "REPORTS");
                    } else {
                        setActiveTab(0);
                        Toast.makeText(Main.this, R.string.carselect, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:

					// Kept in a field because onBackPressed asks this fragment to hide its map
					// before exiting.
					poi_fragment = new POI_fragment();

					ft.replace(android.R.id.content, poi_fragment, "POI");
	                break;
                case 6:
                    statusMonitor s = new statusMonitor();

                    ft.replace(android.R.id.content, s, "STATUSMONITOR");
                    break;
                case 7:
                    Hugo h = new Hugo();

                    ft.replace(android.R.id.content, h, "HUGOTAB");
                    break;
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

	public static void verifyLocationPermissions(Activity activity) {
		// Check if we have location permission

		int permission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION);

		// Prompts only when fine location is missing.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    public void addChatTab() {
        try {
            // Removing first keeps tab4 from being added twice; the exception from removing a tab
            // that is not in the bar is ignored.
            bar.removeTab(tab4);
        } catch (Exception ignored) {
        }
        bar.addTab(tab4);

    }

    public void getLang(int lang) {
        // Codes 1 to 4 map to en, hu, ro and de. Any other nonzero code keeps "en", and 0 leaves
        // the locale alone.
        String langLetters = "en";
        switch (lang) {
            case 1:
                langLetters = "en";
                break;
            case 2:
                langLetters = "hu";
                break;
            case 3:
                langLetters = "ro";
                break;
            case 4:
                langLetters = "de";
                break;
        }
        if (lang != 0) {
            changeLang(langLetters);
        }
    }

	public boolean hideMap_On_POI_Tab() {
		// Expects poi_fragment to be set, which happens only once the POI tab has been selected.
		return poi_fragment.hideMap();
	}

    @Override
    public void onBackPressed() {

	    // Position 5 is the POI tab. If its fragment reports that it hid its map, the press is
	    // consumed and the exit logic does not run.
	    if (getActiveTab() == 5 && hideMap_On_POI_Tab()) {
		    return ;
	    }

        if (doubleBackToExitPressedOnce) {

            // Marks the app as closed and clears its data before relaunching Login, so a later
            // onCreate sees closed and redirects too.
            myapp.clearAll();
            myapp.closed = true;

            Intent openLogin = new Intent(this, Login.class);
            openLogin.putExtra("canAutoLogin", false);
            openLogin.addCategory(Intent.CATEGORY_HOME);
            // Clearing the task starts Login as a fresh task with no activities left under it, and
            // canAutoLogin false keeps it from signing straight back in.
            openLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(openLogin);

            // Ends the whole process, so the return below never runs.
            System.exit(0);

            return;
        }

        doubleBackToExitPressedOnce = true;

        Toast.makeText(this, "Please click BACK twice to exit", Toast.LENGTH_SHORT).show();

        // Opens a 500 ms window. A second press at 300 ms exits, while one at 700 ms finds the
        // flag reset and only shows the toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 500);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		// Asks for storage, and with it location, before the separate location requests below.
		verifyStoragePermissions(this);

		actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		progressDialog = new MyDialog(this);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			// A request is made only when Android says no rationale is needed, for example on
			// first launch. When a rationale is expected, nothing is requested here.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						REQUEST_FINE_LOCATION);
			}
		}

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_COARSE_LOCATION);
			}
		}


		if (getIntent().hasExtra("DO")) {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            // The "DO" extra is read once here and checked at the end of onCreate to open the
            // message tab.
            action = (String) extras.get("DO");
        }

        EcoLog.d(TAG, "onCreate");

        sharedPreferences = getSharedPreferences("pellenex", 0);

        myapp = (MyApplication) getApplicationContext();
        currentuser = myapp.getCurrentUser();
        alarm = new Alarm(this);
        preferences = new Preferences(this);
        // Custom Action Bar

        bar = getSupportActionBar();

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setIcon(R.drawable.logo_icon_48x48);
        bar.setHomeButtonEnabled(true);
        // Created before any tab is added, because the position-0 case of MyTabListener replaces
        // the content with this fragment.
        carListFragment = carList.newInstance(carList.ONE_CAR_SELECT_MODE);
        // Resets the day offset and sets the displayed date to the live label each time the screen
        // is created.
        preferences.setDayNumber(0);
        preferences.setDisplayDate(getString(R.string.live));

        tab0 = bar.newTab();
        tab1 = bar.newTab();
        tab2 = bar.newTab();
        tab3 = bar.newTab();
        tab4 = bar.newTab();
        tab5 = bar.newTab();
        tab6 = bar.newTab();
        tab7 = bar.newTab();
		tab8 = bar.newTab();

        tab0.setTabListener(new MyTabListener());
        tab0.setIcon(R.drawable.ic_action_live);
        tab0.setTag("list");

        tab1.setTabListener(new MyTabListener());
        tab1.setIcon(R.drawable.ic_action_map);
        tab1.setTag("map");

        tab2.setTabListener(new MyTabListener());
        tab2.setIcon(R.drawable.ic_action_clock);
        tab2.setTag("road");

        tab3.setTabListener(new MyTabListener());
        tab3.setIcon(R.drawable.ic_action_info);
        tab3.setTag("status");

        tab4.setTabListener(new MyTabListener());

        // The message tab shows this custom layout instead of an icon so that setInboxNumber can
        // put an unread count on it.
        messageTabLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.messagetab, null);

        InboxText = (TextView) messageTabLayout.findViewById(R.id.inboxtext);

        tab4.setCustomView(messageTabLayout);
        tab4.setTag("status");

        tab5.setTabListener(new MyTabListener());
        tab5.setIcon(R.drawable.ic_action_report);
        tab5.setTag("report");

        tab6.setTabListener(new MyTabListener());
        tab6.setIcon(R.drawable.ic_action_chart);
        tab6.setTag("chart");

        tab7.setTabListener(new MyTabListener());
        tab7.setIcon(R.drawable.ic_action_road);
        tab7.setTag("hugo");

        tab8.setTabListener(new MyTabListener());
        tab8.setIcon(R.drawable.ic_poi);
        tab8.setTag("poi");

        // This order fixes the positions that MyTabListener and getActiveTab rely on. tab6 sits at
        // position 2 and tab2 at 3, and tab4 is left out until addChatTab adds it.
        bar.addTab(tab0);
        bar.addTab(tab1);
        bar.addTab(tab6);
        bar.addTab(tab2);
        bar.addTab(tab5);
		bar.addTab(tab8);

        // Only admins get the status monitor and Hugo tabs and the unread count.
        if (currentuser.getAdmin()) {
            bar.addTab(tab3);
            bar.addTab(tab7);

            setInboxNumber(myapp.unreadMessages);
        }

        // Must come after the tabs exist and before any setLicenseplate call, since it creates the
        // licenseplate view.
        setupStatusIcon();

        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("data")) {
                    Bundle bundle = intent.getExtras();

                    String id = bundle.getString("data");

                    number = bundle.getString("value");

                    // The id arrives as a string and is parsed here. For example, "42" gives carID
                    // 42, after which the map tab opens for that car.
                    carID = Integer.parseInt(id);

                    setActiveTab(1);

                }
            }
        };
        // Both receivers are unregistered in onDestroy; the filter names must match the actions
        // the fragments broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("datafromfragment"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(Constants.EVENT_TO_ACTIVITY));

        // setActiveTab takes a tab-field index, not a position. For admins the default 3 selects
        // tab3, the status monitor at position 6. A TAB extra of 3 instead calls setActiveTab(7),
        // which selects tab8, the POI tab.
        if (currentuser.getAdmin()) {
            if (getIntent().hasExtra("TAB")) {
                if (getIntent().getIntExtra("TAB", 0) == 3) {
                    setActiveTab(7);
                } else {
                    setActiveTab(3);
                }
            } else {
                setActiveTab(3);
            }
        } else {
            setActiveTab(0);
        }

        // If the app was closed by a double back, this instance goes straight to Login and ends
        // the process instead of showing the tabs.
        if (myapp.closed) {

            EcoLog.d(TAG, "Application closed");

            Intent openLogin = new Intent(this, Login.class);
            openLogin.putExtra("canAutoLogin", false);
            openLogin.addCategory(Intent.CATEGORY_HOME);
            openLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(openLogin);

            System.exit(0);
        } else {
            if (!currentuser.getAdmin()) {
                // For non-admin users any running alarm is stopped and the flag is cleared.
                alarm.stopAlarm();
                myapp.isalarmsetted = false;
            }
        }
        if (action.equals("message")) {
            // Selects tab4, the message tab, which is in the bar only after addChatTab has run.
            setActiveTab(4);
        }


    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        // The dialog is static and was built with this activity, so clearing it stops the static
        // field from keeping the destroyed activity.
        progressDialog = null;

        super.onDestroy();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_FINE_LOCATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

				}
				return;

			}
			case REQUEST_COARSE_LOCATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

				}
				return;
			}
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void removeChatTab() {
        bar.removeTab(tab4);
    }

    /**
     * The argument names a tab field, not a bar position. Cases 0 to 5 select tab0 to tab5, 6
     * selects tab7 and 7 selects tab8, and other values do nothing.
     */
    public final void setActiveTab(int tabNo) {
		switch (tabNo) {
			case 0:
				bar.setSelectedNavigationItem(0);
				break;
			case 1:
				try {
					// An IllegalStateException from selecting the map tab is ignored, so the
					// current tab stays selected.
					bar.selectTab(tab1);
				} catch (IllegalStateException ise) {

				}
				break;
			case 2:
				bar.selectTab(tab2);
				break;
			case 3:
				bar.selectTab(tab3);
				break;
			case 4:
				bar.selectTab(tab4);
				break;
			case 5:
				bar.selectTab(tab5);
				break;
			case 6:
				bar.selectTab(tab7);
				break;
			case 7:
				bar.selectTab(tab8);
				break;
		}
    }

    public void setFilteredCarList(int carID) {
        // Builds a filter on one car, so carID 42 becomes "id:42".
        myapp.setListfilter("id:" + carID);

        // A new list fragment and an emptied list make the list tab load again under the new
        // filter when it is selected below.
        carListFragment = carList.newInstance(carList.ONE_CAR_SELECT_MODE);

        myapp.setList(new ArrayList<>());

        setActiveTab(0);
    }

    public void setInboxNumber(int number) {

        // Positive counts are shown as digits, such as 3 as "3". Zero or negative counts hide the
        // badge but keep its space.
        if (number > 0) {
            InboxText.setText(number + "");
            InboxText.setVisibility(View.VISIBLE);
        } else {
            InboxText.setVisibility(View.INVISIBLE);
        }

        // Sets the custom view again so the tab picks up the changed badge.
        tab4.setCustomView(messageTabLayout);
    }

    public void setLicenseplate(String number) {
        licenseplate.setText(number);
        // White marks a chosen car, unlike the gray default that setupStatusIcon applies.
        licenseplate.setTextColor(Color.WHITE);
    }
}
