/*
 * Runs the app's main screen: a navigation drawer of checkable menu rows whose click handlers swap
 * one of six pre-built fragments into the R.id.fragment container. Each switch goes through
 * changeFragment, which closes the drawer, stores the chosen window name in the first slot of the
 * saved app state and replaces the fragment at once, so reloadLastState can reopen that window on
 * the next launch. onCreate asks for storage and location permissions, builds the fragments and
 * restores the last window. onResume reads the current user to show the admin and chat rows and to
 * jump to a requested admin tab. Logging out and a double back press both clear application data,
 * restart at the login screen and end the process.
 */
package ro.pellenex.pelleNex.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ro.pellenex.pelleNex.Fragments.AdminFragment;
import ro.pellenex.pelleNex.Fragments.AgricultureFragment;
import ro.pellenex.pelleNex.Fragments.ChatFragment;
import ro.pellenex.pelleNex.Fragments.LiveFragment;
import ro.pellenex.pelleNex.Fragments.NotificationFragment;
import ro.pellenex.pelleNex.Fragments.VehicleFragment;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Settings.UserSettings;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.CheckableLinearLayout;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.CustomActivity;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.User;

public class MainActivity extends CustomActivity {

    /**
     * Requested as one batch when write storage access is missing; it also holds both location
     * permissions, so that single request covers all four.
     */
    private static String[] PERMISSIONS_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
    private static String[] PERMISSION_LOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Distinct request codes for the storage batch and the two single location requests made in
     * onCreate.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_FINE_LOCATION = 2;
    private static final int REQUEST_COARSE_LOCATION = 3;
    private static final String TAG = "MainActivity";
    /**
     * Key of the fragment now shown, one of the *_FRAGMENT values; onBackPressed reads it to
     * decide whether the agriculture fragment gets the back press first.
     */
    private int currentView;
    /**
     * Fragment last placed in the container; changeFragment sets it together with currentView,
     * which is what makes the AgricultureFragment cast in onBackPressed hold.
     */
    private Fragment newFragment = null;
    /**
     * Each fragment is created once in onCreate and the same instance is placed again on every
     * switch, so its fields persist while the activity lives.
     */
    private LiveFragment liveFragment;
    private VehicleFragment vehicleFragment;
    private AgricultureFragment agricultureFragment;
    private NotificationFragment notificationFragment;
    private AdminFragment adminFragment;
    private ChatFragment chatFragment;
    private Handler fragmentHandler;
    private Preferences preferences;

    /**
     * Internal switch keys for changeFragment; the values only need to be distinct.
     * SETTINGS_FRAGMENT has no fragment of its own, since settingsClick starts a separate
     * activity.
     */
    private static final int LIVE_FRAGMENT = 9;
    private static final int VEHICLES_FRAGMENT = 10;
    private static final int AGRICULTURE_FRAGMENT = 11;
    private static final int NOTIFICATION_FRAGMENT = 12;
    private static final int ADMIN_FRAGMENT = 13;
    private static final int SETTINGS_FRAGMENT = 14;
    private static final int CHAT_FRAGMENT = 15;


    private MyApplication myApp;
    private DrawerLayout drawer;
    private User currentuser;
    /**
     * True during the 500 ms after a first back press; a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Maps a fragment key to its fragment and window name, saves the window, then swaps the
     * container content. For example, CHAT_FRAGMENT (15) picks chatFragment and stores
     * Constants.Window.CHAT in slot 0.
     */
    private void changeFragment(int currentView_){
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }
        // Only slot 0 is changed; the rest of the stored array is written back as it was read.
        String[] appState = preferences.getAppState();
        switch(currentView_){
            case LIVE_FRAGMENT:
                newFragment = liveFragment;
                appState[0] = Constants.Window.LIVE;
                break;
            case VEHICLES_FRAGMENT:
                newFragment = vehicleFragment;
                appState[0] = Constants.Window.ANALYSIS;
                break;
            case AGRICULTURE_FRAGMENT:
                newFragment = agricultureFragment;
                appState[0] = Constants.Window.POI;
                break;
            case NOTIFICATION_FRAGMENT:
                newFragment = notificationFragment;
                appState[0] = Constants.Window.NOTIFICATION;
                break;
            case ADMIN_FRAGMENT:
                newFragment = adminFragment;
                appState[0] = Constants.Window.ADMIN;
                break;
            // Leaves newFragment and the stored window as they were, so the transaction below
            // places the current fragment again.
            case SETTINGS_FRAGMENT:
                break;
            case CHAT_FRAGMENT:
                newFragment = chatFragment;
                appState[0] = Constants.Window.CHAT;
                break;
            // Any other key falls back to the vehicles screen under the analysis window name.
            default:
                newFragment = vehicleFragment;
                appState[0] = Constants.Window.ANALYSIS;
                break;
        }
        preferences.setAppState(appState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment,newFragment);
        // commitNow performs the replacement before returning, and the state-loss variant lets it
        // go ahead even after the activity's state was saved, as can happen when onResume reaches
        // here through adminClick.
        transaction.commitNowAllowingStateLoss();
        // Set only after the transaction, matching the newFragment chosen above.
        this.currentView = currentView_;
    }
    /**
     * Opens the admin screen on the tab chosen by the intent's integer "notification" extra: 3
     * selects tab 2, while 1, 2, the -1 default or any other value select tab 1. Without the extra
     * nothing changes. The tab is set before the switch.
     */
    private void checkNotification(Intent intent_){
        if(intent_.hasExtra("notification")){
            int value = intent_.getIntExtra("notification",-1);
            switch(value){
                case 1:
                    adminFragment.setActiveTab(1);
                    changeFragment(ADMIN_FRAGMENT);
                    break;
                case 2:
                    adminFragment.setActiveTab(1);
                    changeFragment(ADMIN_FRAGMENT);
                    break;
                case 3:
                    adminFragment.setActiveTab(2);
                    changeFragment(ADMIN_FRAGMENT);
                    break;
                default:
                    adminFragment.setActiveTab(1);
                    changeFragment(ADMIN_FRAGMENT);
                    break;
            }
        }
    }
    /**
     * Maps the stored window name back to its fragment key and checks the matching drawer row; an
     * empty state array or an unknown name opens the live screen. Because changeFragment stores
     * the window again, the saved state is rewritten, for example to LIVE after an unknown name.
     */
    private void reloadLastState(){
        String[] appState = preferences.getAppState();
        if(appState.length>0){
            switch(appState[0]){

                case Constants.Window.LIVE:
                    changeFragment(LIVE_FRAGMENT);
                    CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_live);
                    linearLayout.setChecked(true);
                    break;
                case Constants.Window.ANALYSIS:
                    changeFragment(VEHICLES_FRAGMENT);
                    CheckableLinearLayout linearLayout1 = (CheckableLinearLayout) findViewById(R.id.menu_vehicles);
                    linearLayout1.setChecked(true);
                    break;
                case Constants.Window.POI:
                    changeFragment(AGRICULTURE_FRAGMENT);
                    CheckableLinearLayout linearLayout2 = (CheckableLinearLayout) findViewById(R.id.menu_agriculture);
                    linearLayout2.setChecked(true);
                    break;
                case Constants.Window.NOTIFICATION:
                    changeFragment(NOTIFICATION_FRAGMENT);
                    CheckableLinearLayout linearLayout3 = (CheckableLinearLayout) findViewById(R.id.menu_notification);
                    linearLayout3.setChecked(true);
                    break;
                case Constants.Window.ADMIN:
                    changeFragment(ADMIN_FRAGMENT);
                    CheckableLinearLayout linearLayout4 = (CheckableLinearLayout) findViewById(R.id.menu_admin);
                    linearLayout4.setChecked(true);
                    break;
                case Constants.Window.CHAT:
                    changeFragment(CHAT_FRAGMENT);
                    CheckableLinearLayout linearLayout5 = (CheckableLinearLayout) findViewById(R.id.menu_chat);
                    linearLayout5.setChecked(true);
                    break;
                default:
                    changeFragment(LIVE_FRAGMENT);
                    CheckableLinearLayout linearLayout0 = (CheckableLinearLayout) findViewById(R.id.menu_live);
                    linearLayout0.setChecked(true);
                    break;
            }
        }else {
            changeFragment(LIVE_FRAGMENT);
            CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_live);
            linearLayout.setChecked(true);
        }
    }
    /**
     * Clears the mark on all seven drawer rows, settings included, so each click handler can then
     * check only its own row.
     */
    private void unCheckLayouts(){
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_live);
        linearLayout.setChecked(false);
        CheckableLinearLayout linearLayout1 = (CheckableLinearLayout) findViewById(R.id.menu_vehicles);
        linearLayout1.setChecked(false);
        CheckableLinearLayout linearLayout2 = (CheckableLinearLayout) findViewById(R.id.menu_agriculture);
        linearLayout2.setChecked(false);
        CheckableLinearLayout linearLayout3 = (CheckableLinearLayout) findViewById(R.id.menu_notification);
        linearLayout3.setChecked(false);
        CheckableLinearLayout linearLayout4 = (CheckableLinearLayout) findViewById(R.id.menu_admin);
        linearLayout4.setChecked(false);
        CheckableLinearLayout linearLayout5 = (CheckableLinearLayout) findViewById(R.id.menu_settings);
        linearLayout5.setChecked(false);
        CheckableLinearLayout linearLayout6 = (CheckableLinearLayout) findViewById(R.id.menu_chat);
        linearLayout6.setChecked(false);
    }

    /**
     * Tests only write access; when it is missing, the whole four-permission array is requested
     * under REQUEST_EXTERNAL_STORAGE. Being static, it works on whichever Activity is passed in.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );

        }
    }

    /**
     * Each drawer row handler here follows the same order: uncheck every row, check its own, log a
     * menu selection event with the row's label, then switch fragments. The View argument is not
     * read, which is why onResume can pass a new empty View.
     */
    public void adminClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_admin);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Admin");
        changeFragment(ADMIN_FRAGMENT);
    }

    public void agricultureClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_agriculture);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"POI");
        changeFragment(AGRICULTURE_FRAGMENT);
    }

    public void chatClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_chat);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Chat");
        changeFragment(CHAT_FRAGMENT);
    }

    /**
     * Closes the drawer only when it is open on the start edge; the View argument is not read.
     */
    public void drawerClose(View view) {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }
    }

    public void liveClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_live);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Live");
        changeFragment(LIVE_FRAGMENT);
    }

    /**
     * Clears application-wide data and marks it closed, then launches Login in a new task; the
     * clear flags drop the existing activity stack, and System.exit(0) ends the whole process
     * right after the launch request.
     */
    public void logOut(View view) {
        myApp.clearAll();
        myApp.closed=true;
        Intent intent = new Intent(MainActivity.this, Login.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"LogOut");
        startActivity(intent);
        System.exit(0);
    }

    public void menuClick(View view) {
        showLeftMenu();
    }

    public void notificationsClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_notification);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Notification");
        changeFragment(NOTIFICATION_FRAGMENT);
    }

    /**
     * Back press is handled in order: close an open drawer; otherwise on the agriculture screen
     * offer the press to that fragment, which consumes it when backPressed() returns true;
     * otherwise use the double-press exit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }else if(!(this.currentView==AGRICULTURE_FRAGMENT && ((AgricultureFragment)newFragment).backPressed())){
            if(!doubleBackToExitPressedOnce){
                doubleBackToExitPressedOnce=true;
                Toast.makeText(this, R.string.click_back, Toast.LENGTH_SHORT).show();
                // The Handler is made on the main thread, so the reset runs there 500 ms later and
                // closes the exit window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                },500);
            }else{
                // Second press within the window takes the same exit path as logOut, but logs no
                // analytics event.
                myApp.clearAll();
                myApp.closed=true;
                Intent intent = new Intent(MainActivity.this, Login.class);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                System.exit(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyStoragePermissions(this);
        preferences = new Preferences(this);
        // Each location permission is requested on its own only when it is not granted and the
        // system says no rationale should be shown; in every other case no request is made here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request a permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request a permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
            }
        }
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        liveFragment = new LiveFragment();
        vehicleFragment = new VehicleFragment();
        agricultureFragment = new AgricultureFragment();
        notificationFragment =  new NotificationFragment();
        adminFragment = new AdminFragment();
        chatFragment = new ChatFragment();
        reloadLastState();
        // myApp is first read in onResume and the click handlers, which run after onCreate, so
        // assigning it last still has it ready.
        myApp = (MyApplication) getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.currentuser = myApp.getCurrentUser();
        if(this.currentuser.getAdmin()){
            // -1 means no pending tab. Otherwise the same mapping as checkNotification applies (3
            // to tab 2, anything else to tab 1), the admin screen opens, and the request is reset
            // to -1 so it acts only once.
            if(myApp.getActivetab()!=-1){
                switch(myApp.getActivetab()){
                    case 1:
                        adminFragment.setActiveTab(1);
                        break;
                    case 2:
                        adminFragment.setActiveTab(1);
                        break;
                    case 3:
                        adminFragment.setActiveTab(2);
                        break;
                    default:
                        adminFragment.setActiveTab(1);
                        break;
                }
                adminClick(new View(this));
                myApp.setActivetab(-1);
            }
        }
        // Admins get the admin row shown; only non-admins have the launching intent's notification
        // extra checked.
        if(this.currentuser.getAdmin()){
            findViewById(R.id.menu_admin).setVisibility(CheckableLinearLayout.VISIBLE);
        }else {
            checkNotification(this.getIntent());
        }
        if(this.currentuser.getChat()){
            findViewById(R.id.menu_chat).setVisibility(CheckableLinearLayout.VISIBLE);
        }else{
            findViewById(R.id.menu_chat).setVisibility(CheckableLinearLayout.GONE);
        }
    }

    /**
     * Settings open a separate activity chosen by the current user's admin flag, so the drawer
     * marks and the stored window stay as they were.
     */
    public void settingsClick(View view) {
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Settings");
        if(myApp.getCurrentUser().getAdmin()){
            Intent intent = new Intent(MainActivity.this,Settings.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(MainActivity.this,UserSettings.class);
            startActivity(intent);
        }
    }
    /**
     * Opens the drawer from the start edge using the layout found in onCreate; menuClick routes
     * here.
     */
    @SuppressLint("WrongConstant")
    public void showLeftMenu(){
        drawer.openDrawer(Gravity.START);
    }

    public void vehiclesClick(View view) {
        unCheckLayouts();
        CheckableLinearLayout linearLayout = (CheckableLinearLayout) findViewById(R.id.menu_vehicles);
        linearLayout.setChecked(true);
        AnalyticsHelper.LogEvent(MainActivity.this,getClass(),AnalyticsHelper.Event.SELECT, AnalyticsHelper.Type.MENU,"Analysis");
        changeFragment(VEHICLES_FRAGMENT);

    }
}
