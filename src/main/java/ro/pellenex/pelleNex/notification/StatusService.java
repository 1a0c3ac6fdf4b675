package ro.pellenex.pelleNex.notification;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.NotificationHistoryDAO;
import ro.pellenex.pelleNex.Database.DAO.VehicleStatusDAO;
import ro.pellenex.pelleNex.Database.Types.NotificationHistory;
import ro.pellenex.pelleNex.Database.Types.VehicleStatus;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.Hugo;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Convert;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Alert;
import ro.pellenex.pelleNex.types.HugoCar;
import ro.pellenex.pelleNex.types.Status;
import ro.pellenex.pelleNex.types.Worker;

/**
 * IntentService that polls the server on its worker thread, collects Alert entries in events,
 * shows them as one notification and then broadcasts "service" so screens can refresh.
 */
public class StatusService extends IntentService {

	final public static int NOTIFICATION_STATUS = 1;
	final public static int NOTIFICATION_WORKER = 2;
    final public static int NOTIFICATION_HUGO = 3;
    private String workers;
	final public static String NOTIFICATION = "notification";
	private Convert convert;
	/**
	 * Every notification uses this one ID, so a new one replaces the previous one instead of
	 * stacking.
	 */
	private int notificationID =100;
    private HttpClient httpclient;
    private Preferences preferences;
    private List<NameValuePair> nameValuePairs;
    private ArrayList<Status> list, statuslist;
	private ArrayList<VehicleStatus> vehicleStatuses;
	private ArrayList<Alert> events;
    private LocalBroadcastManager lbm;
    private String TAG="StatusService";
    private MyApplication myapp;
    private HttpReq httpreq;
    private String username,password;
	private Intent intent;
    private Boolean logged=false,notify=false;
    private int carsum=0;
    private ArrayList<String> notifications;
	private SharedPreferences sharedPreferences;
	private VehicleStatusDAO vehicleStatusDAO;


    public StatusService() {//constructor
		super("StatusService");
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
	@Override public void onCreate() {//initialize variables and DAO instances
		super.onCreate();
        myapp = (MyApplication)getApplicationContext();
		list = new ArrayList<Status>();
        statuslist = new ArrayList<Status>();
		lbm = LocalBroadcastManager.getInstance(this);
		httpreq = new HttpReq(this);
		httpclient = myapp.getHttpclient();
		preferences = new Preferences(this);
		nameValuePairs = new ArrayList<NameValuePair>(1);
		convert = new Convert();
		events = new ArrayList<Alert>();
		vehicleStatusDAO = VehicleStatusDAO.initializeInstance(this);
		vehicleStatuses = new ArrayList<VehicleStatus>();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		intent = new Intent(this, MainActivity.class);
	}


	@Override protected void onHandleIntent(Intent intent) {//Get request data and deliver notifications
        // Flag shared through the application. A run that finds it set does nothing at all, not
        // even the refresh broadcast.
        if(!myapp.gettingdata) {
            myapp.gettingdata=true;
			// Thresholds must be loaded into list before jsonParser runs, because jsonParser calls
			// CheckNotification, which compares against them.
			getNotifications();
            if(ConnectionDetector.isConnectingToInternet(this)) {//if connection is active
                // The client is kept in the application object, so later runs reuse the logged-in
                // session instead of logging in again.
                if(httpclient==null){//if there is no httpclient initialize one
                    login();
                }
                myapp.closed=false;
                nameValuePairs = new ArrayList<NameValuePair>(1);//request the worker statuses
                nameValuePairs.add(new BasicNameValuePair("workerNames","TrackRegeneratorWorker,ReverseGeocoderWorker,EventGeneratorWorker"));
                workers = httpreq.getData(httpclient,myapp.link+"/ControlPanel/GetWorkerStatusList?",nameValuePairs);//request url
                try{
                    workerjsonParser(workers);
                }catch(JSONException e){e.printStackTrace();}
                nameValuePairs = new ArrayList<NameValuePair>(1);//request the vehicle status totals
                nameValuePairs.add(new BasicNameValuePair("filter", ""));
                String one =  httpreq.getData(httpclient,myapp.link+"/Live/GetVehicleStatusTotals?",nameValuePairs);//request url
                try{
                    jsonParser(one,true);
                }catch(JSONException e){e.printStackTrace();}
                if (sharedPreferences.getBoolean("statusnotification", false)){//vehicle status changes
                    vehicleStatuses.clear();
                    vehicleStatuses.addAll(vehicleStatusDAO.getAllVehicleStatus());//add all the vehicles and its statuses to a list of VehicleStatus
                    // Ids are joined with a trailing comma, e.g. vehicles 12 and 15 give "12,15,".
                    // No stored vehicles gives an empty string.
                    String ids="";
                    for (VehicleStatus vehicleStatus : vehicleStatuses) {//for every vehicle get id and add it to a string
                        ids+=vehicleStatus.getVehicleId()+",";
                    }
                    nameValuePairs = new ArrayList<NameValuePair>(1);//request for the status of every vehicle in the previously created list by the given ids
                    nameValuePairs.add(new BasicNameValuePair("vehicleIdList", ids));
                    String vehicleStatusJson = httpreq.getData(httpclient,myapp.link+"/live/GetVehicleStatusList?",nameValuePairs);//request url
                    try{
                        vehicleStatusJsonParser(vehicleStatusJson);
                    }catch(JSONException e){e.printStackTrace();}
                }
                nameValuePairs = new ArrayList<NameValuePair>(1);//request for hugo status list
                nameValuePairs.add(new BasicNameValuePair("filter", ""));

                if(preferences.getHugoAlert()){//Hugo alert
                    String three = httpreq.getData(httpclient,myapp.link+"/Vehicle/GetCurrentHugoStatusList?",nameValuePairs);
                    try{
                        // True only when at least one Hugo alert was added to events.
                        if (hugoJsonParser(three,false)){
                            notify = true;
                        }
                    }catch(JSONException e){e.printStackTrace();}
                }
                if (preferences.getSystemStatusAlert()||preferences.getAdapterStatusAlert()){
                    String request = httpreq.getData(httpclient,myapp.link+"/ControlPanel/RequestPellenexSystemStatus",null);
                    try {
                        JSONObject json = new JSONObject(request);
                        int systemStatusCode = json.getInt("systemStatusCode"),
                            adapterStatusCode = json.getInt("adapterStatusCode");
                        String systemStatusName = json.getString("systemStatusName"),
                               adapterStatusName = json.getString("adapterStatusName");

                        if (preferences.getSystemStatusAlert()){
                            // Only code 0 counts as healthy here. Any other system code raises a
                            // type 3 alert.
                            if(systemStatusCode!=0){//not ok then alert
                                events.add(new Alert(3,"System status: "+systemStatusName));
                                notify=true;
                            }
                        }
                        if (preferences.getAdapterStatusAlert()){
                            // Adapter codes 2, 4 and 5 count as healthy. Every other code raises a
                            // type 3 alert.
                            if (adapterStatusCode!=2&&adapterStatusCode!=5&&adapterStatusCode!=4){//not ok then alert
                                events.add(new Alert(3,"Adapter status: "+adapterStatusName));
                                notify=true;
                            }
                        }
                        // Stored whether or not an alert was raised.
                        myapp.setHugoServicestatuses(systemStatusCode,systemStatusName,adapterStatusCode,adapterStatusName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
			else {//if there is no internet connection
                EcoLog.e(TAG, "can't log in");//can't log in
            }
            // myapp.notified remembers that a problem was shown, so that a later quiet run can
            // report recovery once.
            if (notify) {//need to notify and tries to
				showNotification();
				myapp.notified=true;
			}
			else if (myapp.notified) {//need to notify that everything is ok again and tries to 
				if (!ConnectionDetector.isConnectingToInternet(this)) {//if there is not internet connection
					// notified stays true, so this message repeats on every run until the
					// connection returns.
					events.add(new Alert(4, "No Internet Connection!"));
					showNotification();
                    myapp.notified=true;
                }
				else {//if there is internet connection
					// If the last alerts included a vehicle connect or disconnect change, both
					// flags reset silently and no "Solved!" message is shown.
					if (!myapp.statusChange){//if there was no status change
						myapp.notified=myapp.statusChange=false;
						events.add(new Alert(1, "Solved!"));
						showNotification();
					}
					else
						myapp.notified=myapp.statusChange=false;
				}
			}
            // Cleared before the broadcast so a refresh triggered by it can start a new run.
            myapp.gettingdata=false;
			//send "service" broadcast 
            Intent refreshIntent = new Intent();
			refreshIntent.setAction("service");
			refreshIntent.putExtra("refresh",true);
			lbm.sendBroadcast(refreshIntent);
		}
	}

	void showNotification(){//create a notification with alert types
		// Reset here, and events is drained below, so the next run starts clean.
		notify = false;
        // The same Intent object is reused for every notification, so extras put on earlier calls
        // stay on it unless overwritten.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pIntent ;
		// The highest alert type decides the sound and the tab: 1 solved, 2 status change, 3 Hugo
		// or system, 4 threshold or no internet, 5 late worker. For example, types {2, 4} give 4.
		int notificationType = 0;
		// Alternating wait and vibrate durations in milliseconds, starting with a 1500 ms wait.
		long[] pattern = {1500, 500, 100, 500, 1500, 500, 500, 500};
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationHistoryDAO notificationHistoryDAO = NotificationHistoryDAO.initializeInstance(this);

		for (int i = 0; i < events.size(); i++) {
			Alert alert = events.get(i);
			// Every event is written to history, with a timestamp in seconds, before the list is
			// drained below.
			notificationHistoryDAO.addNotificationHistory(new NotificationHistory(alert.getType(), alert.getText(), System.currentTimeMillis() / 1000L));

			if (alert.getType()>notificationType)
				notificationType = alert.getType();
		}

		//set notification sound based on the type of the highest priority
        switch (notificationType){
			case 1://OK message
				try{
					notificationSound= Uri.parse(preferences.getSolvedSound());
				} catch (Exception e) {e.printStackTrace();}
				break;
            case 2://status change message
                try{
					notificationSound= Uri.parse(preferences.getStatusChangeSound());
                } catch (Exception e) {e.printStackTrace();}
                break;
            case 3://hugo alarm
                try{
					notificationSound= Uri.parse(preferences.getHugoAlertSound());
					intent.putExtra(NOTIFICATION, NOTIFICATION_HUGO);
					myapp.setActivetab(3);
                } catch (Exception e) {e.printStackTrace();}
                break;
            case 4://status threshold and no internet notification
				try{
					notificationSound= Uri.parse(preferences.getAlertSound());
					intent.putExtra(NOTIFICATION, NOTIFICATION_STATUS);
					myapp.setActivetab(1);
				} catch (Exception e) {e.printStackTrace();}
				break;

			case 5://late worker notification
				try{
					notificationSound= Uri.parse(preferences.getAlertSound());
					intent.putExtra(NOTIFICATION, NOTIFICATION_WORKER);
					myapp.setActivetab(2);
				} catch (Exception e) {e.printStackTrace();}
				break;
        }

		intent.putExtra("TAB",notificationType);

        // FLAG_IMMUTABLE only exists from API 23. With request code 0 and FLAG_UPDATE_CURRENT, an
        // existing PendingIntent gets this intent's new extras.
        if(Build.VERSION.SDK_INT >= 23)
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_eco_notification)//define small icon
				.setContentTitle("Pellenex alarm")//content title
				.setContentText(events.get(0).getText())
				.setContentIntent(pIntent)//create a pending intent that will be executed when the user clicks
                .setPriority(NotificationCompat.PRIORITY_HIGH)
				.addAction(R.drawable.ic_interface,
						"Show Statuses", pIntent);

		if (preferences.getSound())//if notification sound is enabled set notification sound to the previous defined
			builder.setSound(notificationSound);

		if (preferences.getVibration())//if vibration is enabled
			builder.setVibrate(pattern);//add the defined vibration pattern

		builder.setAutoCancel(true);//when tap the notification, it will be removed from the status bar
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle("Event tracker details:");

		if (events.size() == 0){//if there are no more problems you can see the message below
			inboxStyle.setBigContentTitle("Solved!");
		} else {//add alerts events to the notification list
			while (events.size() > 0) {//while there are some events in list
				EcoLog.d(TAG, events.get(0).getText());
				inboxStyle.addLine(events.get(0).getText());//add events to list of details
				events.remove(0);
			}
		}
		builder.setStyle(inboxStyle);
		builder.setColor(ContextCompat.getColor(this, R.color.pellenex_color));
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification shows only on a channel that exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION, "Pellenex alarm", NotificationManager.IMPORTANCE_HIGH));
		builder.setChannelId(NOTIFICATION);
		nm.notify(notificationID, builder.build());//notify with the completed builder

	}

	private void getNotifications() {
		ArrayList<Status> statusList = preferences.getStatuses();
		copyList(statusList);
	}


	/**
	 * Clears first and keeps the same list object, so thresholds never accumulate across runs.
	 */
	private void copyList(ArrayList<Status> statusList) {//copy final alarm list to local list
        list.clear();
		for (int i=0;i<statusList.size();i++){
			list.add(statusList.get(i));
		}
	}

	/**
	 * Any type other than 1 to 4 is named "BatteryOff".
	 */
	private String getName(int type) {//return status name
        switch (type) {
            case 4:
                return "Stopped";
            case 2:
                return "Moving";
            case 3:
                return "NotConnected";
            case 1:
                return "Stationary";
            default:
                return "BatteryOff";
        }
	}

	//check if any of the thresholds are exceeded, recenttime&vehicles as well
	private void CheckNotification() {
		for(int i=0;i<list.size();i++){
			Status temp = list.get(i);
			for(int j=0;j<statuslist.size();j++){
				if(statuslist.get(j).getType()==temp.getType()){
					Status temp2 = statuslist.get(j);
					if((temp.getVehicle()!=0) && (temp.getVehicle()<temp2.getVehicle())) {
						events.add(new Alert(4, getName(temp2.getType())+" Count="+temp2.getVehicle()));
						notify = true;
					}
					else if (temp.getRecenttimeDouble()!=0&&temp.getRecenttimeDouble()<temp2.getRecenttimeDouble()) {
						events.add(new Alert(4,getName(temp2.getType())+" Recentime="+temp2.getRecenttime()));
						notify = true;
					}
				}
			}
		}
	}

	//parse just the necessary data from json and add it to hugocarlist if hugo alert is enabled
	private boolean hugoJsonParser(String json,Boolean check) throws JSONException {
        boolean hugoNotification=false;
		String plate="";
        ArrayList<HugoCar> hugocarlist = new ArrayList<>();
		JSONArray jsonArray = new JSONArray(json);
		int jsonLength = jsonArray.length();//get number of objects
        int hugoNum = 0;
		for(int i=0;i<jsonLength;i++){//for every vehicle
			HugoCar hugoCar = new HugoCar();
			JSONObject c = jsonArray.getJSONObject(i);
			plate = c.getString("p");

			hugoCar.vehicleId = c.getInt("v");//get vehicle id
			hugoCar.plate = plate;//get vehicle plate
			hugoCar.MA_Status = c.getInt("m");//get vehicle moving status
			hugoCar.GPRS = c.getInt("r");//get vehicle gprs signal
			int GPS = c.getInt("g");//get vehicle gps signal
            // For example, g=30 gives GPS 70.
            GPS = 100-GPS;//show gps signal in percents
            hugoCar.GPS = GPS;
            hugoCar.jump = c.getInt("n");//get camera jump
            hugoCar.inHU = c.getInt("h")==1;//get vehicle technical control (hu) validity status
            hugoCar.ecomotivestatus = c.getInt("e");//get pellenex current status from db
            int eventGeneratorStatus = c.getInt("q");//get eventgenerator worker status

            // A null or non-positive z means the status was not checked manually.
            if (!c.isNull("z")&&c.getInt("z")>0) {//if the status has been checked manually
                hugoCar.setCheckedUntilHEX(c.getInt("z"));
            }
            if(!c.isNull("y")){
                hugoCar.checkedByUsername = c.getString("y");
            }
            hugocarlist.add(hugoCar);

			// Only moving cars with HU validity are evaluated. errorStatus is set even when no
			// alert is raised.
			if ((hugoCar.MA_Status == 1)&&hugoCar.inHU) {//The car needs to move and have hu validity
				if (hugoCar.jump>preferences.getJumpTreshold()||hugoCar.GPRS==0||hugoCar.GPS<=preferences.getGPSTreshold()) {//if any of the sensor threshold limits were exceeded
                    hugoCar.errorStatus = 1;//sets an error status
                    // Alerts are raised only when the event generator status is 3.
                    if (eventGeneratorStatus==3){
                        if (events.size()<5)
                            events.add(new Alert(3,plate+" "+(hugoCar.jump>preferences.getJumpTreshold()?"Jump="+hugoCar.jump:(hugoCar.GPRS==0?"NO GPRS":(hugoCar.GPS<=preferences.getGPSTreshold()?"NO GPS":"UNKNOWN")))));//add alert
                        else
                            hugoNum++; //count the alerts beyond the first five
						hugoNotification = true;
                    }
				}

			}
			// Keeps hugocarlist ordered by Hugo.CustomComparator before it is published.
			Collections.sort(hugocarlist, new Hugo.CustomComparator());
		}
		if (hugoNum>0)
			events.add(new Alert(3,"and "+hugoNum+" more warning"+(hugoNum>1?"s":"")));
		myapp.setHugoCarList(hugocarlist);
        return hugoNotification;
	}

	/**
	 * Times are scaled by 1000, e.g. 2.5 becomes 2500. carsum restarts at 0 on every call.
	 */
	private void jsonParser(String json,Boolean check) throws JSONException {//Parse vehicle status json
        JSONArray jsonArray = new JSONArray(json);
        int jsonLength = jsonArray.length();//number of status entries
        statuslist = new ArrayList<Status>();
        carsum = 0;
        for (int i = 0; i < jsonLength; i++) {
            JSONObject c = jsonArray.getJSONObject(i);
            Status status = new Status();
            status.setType(c.getInt("s"));//get status type
            status.setVehicle(c.getInt("c"));//get number of vehicles in each status
            status.setRecenttime(c.getDouble("m") * 1000);//get recent status time
            status.setOldtime(c.getDouble("M") * 1000);//get old status time
            if (status.getType()!=6){//status type 6 is not counted
                carsum+=status.getVehicle();
            }
            statuslist.add(status);
        }
        myapp.carsum=carsum;
        myapp.setSlist(statuslist);
        EcoLog.d(TAG, "onHandleIntent");
        CheckNotification();//check notification every time it runs.
		Calendar c = Calendar.getInstance();
		myapp.lastStatusUpdate = c.getTimeInMillis();
        myapp.setActivetab(3);
	}
    private void login() {//get user name and password and makes a request
        try {
            httpclient = new DefaultHttpClient();
            String[] userpass = preferences.getPrivateUserInfo();
            // logged is true only when Login returns 0. The client is stored in the application
            // even when login fails.
            logged = httpreq.Login(httpclient, userpass[0], userpass[1], this) == 0;
            myapp.setHttpclient(httpclient);
        } catch (IOException e) {
            EcoLog.e(TAG, "can't log in");
        }
    }
	//parse vehicle status changes
	private void vehicleStatusJsonParser(String json) throws JSONException {
		ArrayList<VehicleStatus> vehicleStatuses = new ArrayList<VehicleStatus>();
		JSONArray jsonArray = new JSONArray(json);
		int jsonLength = jsonArray.length();
		carsum = 0;
		for (int i = 0; i < jsonLength; i++) {
			JSONObject c = jsonArray.getJSONObject(i);
			VehicleStatus vehicleStatus = new VehicleStatus();
			vehicleStatus.setVehicleId(c.getInt("i"));
			vehicleStatus.setStatus(c.getInt("s"));
			vehicleStatus.setLastMeasurement(c.getInt("a"));
			vehicleStatuses.add(vehicleStatus);
			VehicleStatus old = vehicleStatusDAO.getVehicleStatusByVehicleId(vehicleStatus.getVehicleId());
			if (old.getStatus() == 3||old.getStatus() == 5) {//if the old status had been disconnected
				if ((vehicleStatus.getStatus() != 3) &&(vehicleStatus.getStatus() != 5)){//if the new status is not disconnected then alert that the car is connected
					events.add(new Alert(2,old.getLicensePlate()+" CONNECTED"));
					notify = true;
					myapp.statusChange = true;
				}
			} else {//if the old status wasn't disconnected
				if (vehicleStatus.getStatus() == 3||vehicleStatus.getStatus() == 5) {//if the new status is disconnected then alert that the car is disconnected
					events.add(new Alert(2,old.getLicensePlate()+" DISCONNECTED"));
					notify = true;
					myapp.statusChange = true;
				}
			}
			// Stored right away, so the next run compares against this status.
			vehicleStatusDAO.updateVehicleStatus(vehicleStatus);
		}
	}
	//parse worker json
	private void workerjsonParser(String json) throws JSONException {
		HashMap<String, Worker> workerHashMap = new HashMap<String, Worker>();
		JSONArray jsonArray = new JSONArray(json);
		int jsonLength = jsonArray.length();
		for(int i=0;i<jsonLength;i++){
			JSONObject c = jsonArray.getJSONObject(i);
			String name = c.getString("Name");//get given name
			int sid = c.getInt("StatusId");//get status id
			String status = c.getString("Status");//get status type
			
			String date = c.getString("LastUpdate");//get last updated date
			// Everything after the first dot is dropped before the GMT conversion.
			String[] dateArr = date.split("\\.");//strip the fractional seconds
			long updated = DateTool.getGMTTime(dateArr[0]);//get last updated date in milliseconds
            long worstlate =  Calendar.getInstance().getTimeInMillis()-updated;//time elapsed since the last update
			long interval = c.getLong("Interval");//get interval
			Worker worker = new Worker(name, sid, updated,status, interval);
			workerHashMap.put(name, worker);
			Worker oldworker = preferences.getWorker(name);
			// Only workers marked checked in preferences alert, and only when the elapsed time
			// exceeds their stored late limit.
			if(oldworker.checked){
				if (oldworker.late < worstlate) {
					events.add(new Alert(5,name+" late="+DateTool.parsetime(worstlate)));
					notify = true;
				}
			}

		}
		myapp.setWorkerHashMap(workerHashMap);//make workers hashmap global
		// Sent after the worker map is published, so receivers read the new map.
		Intent intent = new Intent();
		intent.setAction("worker");
		lbm.sendBroadcast(intent);
	}


}
