/*
 * Keeps one process-wide set of session values: the base link, one HttpClient, the logged-in user,
 * the selected car, cached car, status and worker lists, HuGo data, and flags and counters read
 * and written by other code. onCreate derives link once from the stored preferences, and setServer
 * can be called again after the setting changes. clearAll resets only the per-user part, so link,
 * the client, the static clients list, the flags, the counters and the HuGo statuses survive it.
 * Collections handed to setSlist, setWorkerHashMap and setHugoCarList are kept as the same
 * objects, while setList stores a copy.
 */
package ro.pellenex.pelleNex;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import ro.pellenex.pelleNex.Database.Types.Client;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.HugoCar;
import ro.pellenex.pelleNex.types.Status;
import ro.pellenex.pelleNex.types.User;
import ro.pellenex.pelleNex.types.Worker;

/**
 * Application object: the server address and the state the screens and services share while the
 * process lives.
 */
public class MyApplication extends Application {

    // server base URL, set from the server setting by setServer()
    public String link = "";
    public int selectedservernumb = -1;
    /**
     * Created once with the Application, so every caller that reads this field shares one client
     * until setHttpclient replaces it.
     */
    public HttpClient httpclient = new DefaultHttpClient();

    // admin clients, filled by the notification screens
    public static ArrayList<Client> clients = new ArrayList<>();

    // flags
    public boolean gettingdata = false;
    public boolean isalarmsetted = false;
    public boolean hasDieselmeter = false;
    public boolean isMachinery = false;
    public boolean notified = false;
    public boolean statusChange = false;
    public boolean closed = false;
    public long lastStatusUpdate = 0;
    public int carsum = 0;
    public int unreadMessages = 0;

    // HuGo rows and the service statuses {system code, system name, adapter code, adapter name}
    public ArrayList<HugoCar> hugoCars = new ArrayList<>();
    /**
     * Holds four nulls until setHugoServicestatuses fills it.
     */
    public String[] hugoservoceStatuses = new String[4];

    /**
     * Starts as an empty User rather than null, and clearAll swaps in a fresh empty one.
     */
    private User currentUser = new User();
    private Car selectedCar;
    /**
     * The selected car object, its id and its number are set separately, and clearAll resets all
     * three together.
     */
    private int selectedCarId = -1;
    private String selectedCarNumber = "";
    private ArrayList<Car> list = new ArrayList<>();
    private String listfilter = "";
    private int selecteditem = -1;
    private ArrayList<Status> slist = new ArrayList<>();
    private HashMap<String, Worker> workerHashMap = new HashMap<>();
    private int activetab = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so link is set
        // before their first request URL is built.
        setServer();
    }

    /**
     * Sets link from the server setting: serversource, or the custom server when it is "3".
     */
    public void setServer() {
        Preferences preferences = new Preferences(this);
        String source = preferences.getServerSource();
        // A source of "3" switches to the custom server address, and any other value is used as
        // the base URL as it is.
        link = source.equals("3") ? preferences.getCustomServer() : source;
    }

    /**
     * Forgets the user, the selected car and the cached lists, as after a log out.
     */
    public void clearAll() {
        currentUser = new User();
        selectedCar = null;
        selectedCarId = -1;
        selectedCarNumber = "";
        // New collections are assigned instead of calling clear(), so code still holding the old
        // list keeps its contents.
        list = new ArrayList<>();
        listfilter = "";
        selecteditem = -1;
        slist = new ArrayList<>();
        workerHashMap = new HashMap<>();
        hugoCars = new ArrayList<>();
        activetab = -1;
    }

    public HttpClient getHttpclient() {
        return httpclient;
    }

    public void setHttpclient(HttpClient httpclient) {
        this.httpclient = httpclient;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Car getSelectedCar() {
        return selectedCar;
    }

    public void setSelectedCar(Car selectedCar) {
        this.selectedCar = selectedCar;
    }

    public int getSelectedCarId() {
        return selectedCarId;
    }

    public void setSelectedCarId(int selectedCarId) {
        this.selectedCarId = selectedCarId;
    }

    public String getSelectedCarNumber() {
        return selectedCarNumber;
    }

    public void setSelectedCardNumber(String selectedCarNumber) {
        this.selectedCarNumber = selectedCarNumber;
    }

    public ArrayList<Car> getList() {
        return list;
    }

    /**
     * Keeps a copy, so a screen refilling its own list does not change the cached one.
     */
    public void setList(ArrayList<Car> list) {
        this.list = new ArrayList<>(list);
    }

    /**
     * Counts the cached copy, not the list last passed to setList.
     */
    public int getListSize() {
        return list.size();
    }

    public String getListfilter() {
        return listfilter;
    }

    public void setListfilter(String listfilter) {
        this.listfilter = listfilter;
    }

    public int getSelecteditem() {
        return selecteditem;
    }

    public void setSelecteditem(int selecteditem) {
        this.selecteditem = selecteditem;
    }

    public ArrayList<Status> getSlist() {
        return slist;
    }

    public void setSlist(ArrayList<Status> slist) {
        // Unlike setList, this keeps the caller's own list, so the caller's later changes show up
        // here.
        this.slist = slist;
    }

    public HashMap<String, Worker> getWorkerHashMap() {
        return workerHashMap;
    }

    public void setWorkerHashMap(HashMap<String, Worker> workerHashMap) {
        this.workerHashMap = workerHashMap;
    }

    public int getActivetab() {
        return activetab;
    }

    public void setActivetab(int activetab) {
        this.activetab = activetab;
    }

    public void setHugoCarList(ArrayList<HugoCar> hugoCars) {
        this.hugoCars = hugoCars;
    }

    public void setHugoServicestatuses(int systemStatusCode, String systemStatusName,
                                       int adapterStatusCode, String adapterStatusName) {
        // A new array is built on each call. The codes become strings, so a system code of 5 is
        // stored as "5" at index 0.
        hugoservoceStatuses = new String[]{systemStatusCode + "", systemStatusName,
                adapterStatusCode + "", adapterStatusName};
    }
}
