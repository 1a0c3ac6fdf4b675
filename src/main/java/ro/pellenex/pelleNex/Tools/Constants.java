/*
 * Holds the app's shared integer, string and long codes, plus two lookups. getEventTypeName turns
 * an event type number into a localized string, and measurementTypes maps each measurement flag to
 * its MeasurementType description. Each group of constants carries one kind of code, such as
 * message sources, time ranges, message statuses or window identifiers. Several groups reuse the
 * same numbers, so a value only has meaning together with the field or extra it travels in. The
 * map is filled once, when the class is first loaded.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;

import java.util.HashMap;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.MeasurementType;

public class Constants {
    public final static int DEVELOPMENT = 1;
    public final static String ROMGAZ_SERVER_SOURCE ="https://server.example";

    /**
     * Intent action strings; ConnectionChangeReceiver sends its network status with
     * EVENT_TO_ACTIVITY.
     */
    public final static String EVENT_TO_SERVICE = "to_service";
    public final static String EVENT_TO_ACTIVITY = "to_activity";
    public final static String EVENT_TO_MAIN = "to_main";
    public final static String EVENT_TO_CARLIST = "to_carList";
    public static final int EXIT = 4;
    public static final int ALL_VEHICLE=-1000;
    /**
     * SHARED_* values are string keys, not the stored data. For example, SHARED_NUM_RETRIES is the
     * key "num_retries" while NUM_RETRIES is the number 4, so the two must not be swapped.
     */
    public static final String SHARED_LASTMESSAGECHECK = "lastmsg";
    public static final String SHARED_DEVICE_NAME = "device_name";
    public static final String SHARED_COMMUNICATION = "communication";
    public static final String SHARED_USER_NAME = "user_name";
    public static final String SHARED_PIN = "pin";
    public static final String SHARED_NUM_RETRIES = "num_retries";
    public static final String SHARED_DELAY_RETRIES = "delay_retries";
    /**
     * Codes here are not unique across groups: DEVICE and ROUTES_REPORT are both 1, CUSTOM and
     * android are both 0, and COMMUNICATION shares 33 with NORMAL_VIEW.
     */
    public final static int DEVICE = 1;
    public final static int COMMUNICATION = 33;
    public final static int DELIVERY = 3;
    public final static int CUSTOM = 0;
    public final static int android = 0;
    public static final int ROUTES_REPORT = 1;
    public static final int FUEL_REPORT = 5;
    public static final int DELAY_RETRIES = 1;
    public static final int NUM_RETRIES = 4;
    /**
     * 60000L is 60 seconds times 1000 milliseconds.
     */
    public static final long ONE_MIN = 60000L;
    public static final String DEVICE_NAME = "EcoBlue";
    public static final String CAR_SEARCH_RETURN_CAR_EXTRA = "return_car";
    public static final String CAR_SEARCH_RETURN_MULTIPLE_CAR_EXTRA = "return_multiple_car";
    public static final int CAR_DAO = 206;
    /**
     * These are small JSON objects that differ only in the number under "c": ping is 0 and pong is
     * 1, and NO_SERVER and AT_TIMEOUT below continue with 2 and 3. Text compared with them must
     * match exactly, spacing included.
     */
    public static final String AT_PING = "{\"c\":0}";
    public static final String AT_PONG = "{\"c\":1}";
    /**
     * Login outcome codes 125 to 127 sit next to HANDLER_LOGIN at 124, and the database actions
     * run 222 to 224.
     */
    public static final int LOGIN_INVALID_CREDENTIALS = 125;
    public static final int LOGIN_FAILED = 126;
    public static final int LOGIN_SUCCESSFUL = 127;
public static final int HANDLER_LOGIN=124;
    public static final int DATABASE_ADD = 222;
    public static final int DATABASE_UPDATE = 223;
    public static final int DATABASE_DELETE = 224;
    public static final String NO_SERVER = "{\"c\":2}" ;
    public static final String AT_TIMEOUT = "{\"c\":3}";
    /**
     * NULL is a double sentinel, not Java null. It is passed to several MeasurementType entries
     * below, and a check for it compares against this exact value.
     */
    public static final double NULL = -9999.9 ;
    /**
     * Device and server events use negative numbers (-1 to -6, -8, -9, and HUGO_MESSAGE -13),
     * which keeps them apart from the positive codes in this class.
     */
    public static final int CONNECTED_TO_DEVICE = -1 ;
    /**
     * Time range codes 1 to 8 are each used once: TODAY 1, YESTERDAY 2, LAST_TWO_DAYS 3, THIS_WEEK
     * 4, LAST_7_DAYS 5, LAST_WEEK 6, THIS_MOTH 7 and LAST_MONTH 8. The PAST_* codes further down
     * are a separate scale that starts at 0.
     */
    public static final int YESTERDAY = 2;
    public static final int TODAY = 1;
    public static final int THIS_WEEK = 4;
    public static final int THIS_MOTH = 7;
    public static final int LAST_WEEK = 6;
    public static final int LAST_TWO_DAYS = 3;
    public static final int LAST_7_DAYS = 5 ;
    public static final int LAST_MONTH = 8;
    public static final int DISCONNECTED_FROM_DEVICE = -2 ;
    public static final int RESULT_NO_BT = -3 ;
    public static final int RESULT_FOUND = -4 ;
    public static final int RESULT_NOT_FOUND = -5 ;
    public static final int RECEIVED_NO_SERVER = -6 ;
    public static final int CONNECTED_TO_SERVER = -8 ;
    public static final int CONNECTING_TO_DEVICE = -9 ;
    /**
     * Both notification flags are compile-time true, so any branch that tests them is always
     * taken.
     */
    public static final boolean NOTIF_SOUND = true ;
    public static final boolean NOTIF_VIBRATION = true ;
    public static final int NORMAL_VIEW = 33;
    public static final int FOOTER_VIEW = 22;
    /**
     * Message status codes are multiples of 10 that rise from CREATED (10) through SENT_TO_DEVICE,
     * DELIVERED and READ to FAILED (60), with UNKNOWN at 0.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_CREATED = 10;
    public static final int STATUS_SENT_TO_DEVICE = 30;
    public static final int STATUS_DELIVERED = 40;
    public static final int STATUS_READ = 50;
    public static final int STATUS_FAILED = 60;
    /**
     * Source codes overlap. FROM_REQUEST, FROM_WEBSERVICE and FROM_DEVICE_SERVICE are all 2, and
     * FROM_SERVER and FROM_MESSAGE_ACTIVITY are both 1. A switch therefore cannot give them
     * separate case labels, and a receiver cannot tell them apart by number alone.
     */
    public static final int FROM_PHONE = 0;
    public static final int FROM_SERVER = 1;
    public static final int FROM_REQUEST = 2;
    public static final int FROM_WEBSERVICE = 2;
    public static final int FROM_DEVICE_HUGO= 7;
    public static final int FROM_CHAT_SERVICE = 3;
    public static final int FROM_DEVICE_SERVICE = 2;
    public static final int FROM_MESSAGE_ACTIVITY = 1 ;
    public static final int FROM_HTTPREQUEST = 6;
    public static final int FROM_CONNECTIONDETECTOR = 5;
    public static final int FROM_SETTINGS_ACTIVITY = 4 ;
    public static final String SHARED_IMEI = "imei" ;
    public static final String SHARED_SERVER = "server" ;
    public static final String SHARED_SOUND = "sound" ;
    public static final String SHARED_VIBRATE = "vibrate" ;
    public static final String SHARED_FOREGROUND = "foreground" ;
    public static final String SHARED_SERVICE_RUNNING = "running" ;
    public static final String SHARED_PAST = "past" ;
    /**
     * PAST_* values cover 0 to 6 with each number used once, but they are declared out of numeric
     * order, with MAX_POI mixed in among them.
     */
    public static final int PAST_YESTERDAY = 0 ;
    public static final int MAX_POI = 500 ;
    public static final int PAST_WEEK = 1 ;
    public static final int PAST_YAER = 4 ;
    public static final int PAST_ALL = 5 ;
    public static final int PAST_MINUTE = 6 ;
    public static final int PAST_MONTH = 2;
    public static final int PAST_MONTHS = 3;
    public static final Double POI_MAX_PERCENT = 0.01;
    /**
     * Measurement flags: None is 0 and every other value is a distinct power of two, so a set of
     * measurements fits in one long as a bit mask, e.g. Speed | Ignition = 3. Odometer is 2^33,
     * above the int range, so these must stay long; narrowing to int would lose it.
     */
    public static final long None = 0L;
    public static final long Speed = 1L;
    public static final long Ignition = 2L;
    public static final long TankLevel3 = 4L;
    public static final long Temperature = 8L;
    public static final long BestSNR = 16L;
    public static final long BatteryVoltage = 32L;
    public static final long SignalStrength = 64L;
    public static final long TankLevel1 = 128L;
    public static final long TankLevel2 = 256L;
    public static final long HDOP = 512L;
    public static final long Location = 1024L;
    public static final long LatitudeLongitude = 2048L;
    public static final long FilterReason = 4096L;
    public static final long TankLevelTotal = 8192L;
    public static final long Analog3 = 16384L;
    public static final long Analog4 = 32768L;
    public static final long Analog5 = 65536L;
    public static final long Analog6 = 131072L;
    public static final long Digital1 = 262144L;
    public static final long Digital2 = 524288L;
    public static final long Digital3 = 1048576L;
    public static final long Digital4 = 2097152L;
    public static final long Digital5 = 4194304L;
    public static final long Digital6 = 8388608L;
    public static final long Extended1 = 16777216L;
    public static final long Extended2 = 33554432L;
    public static final long Extended3 = 67108864L;
    public static final long Extended4 = 134217728L;
    public static final long Extended5 = 268435456L;
    public static final long Extended6 = 536870912L;
    public static final long Odometer = 8589934592L;
    public static final int MIN_DISTANCE_FOR_CONSUMPTION_CALCULATION = 5 ;
    public static final int MAX_RESPONSE_TIME = 800 ;
    public static final int RADIUS = 1000;
    public static final int PING_DELAY = 4800 ;
    /**
     * Regex that matches only a comma sitting between a closing and an opening brace. The
     * lookarounds are zero-width, so splitting {"a":1},{"b":2} on it yields {"a":1} and {"b":2}
     * with their braces kept.
     */
    public static final String PATTERN = "(?<=\\}),(?=\\{)";
    public static final int HUGO_MESSAGE = -13 ;
    public static final String DELTATIME = "deltatime";
    /**
     * Ids 1 to 8 map to the event_type_1 to event_type_8 strings of the context's locale; any
     * other id gives an empty string rather than null.
     */
    public static String getEventTypeName(Context context,int id){
        String eventTypeName ="";
        switch (id){
            case 1:
                eventTypeName = context.getString(R.string.event_type_1);
                break;
            case 2:
                eventTypeName = context.getString(R.string.event_type_2);
                break;
            case 3:
                eventTypeName = context.getString(R.string.event_type_3);
                break;
            case 4:
                eventTypeName = context.getString(R.string.event_type_4);
                break;
            case 5:
                eventTypeName = context.getString(R.string.event_type_5);
                break;
            case 6:
                eventTypeName = context.getString(R.string.event_type_6);
                break;
            case 7:
                eventTypeName = context.getString(R.string.event_type_7);
                break;
            case 8:
                eventTypeName = context.getString(R.string.event_type_8);
                break;

        }
        return eventTypeName;
    }
    /**
     * Built with double-brace initialisation: an anonymous HashMap subclass is filled in its
     * instance initialiser when Constants loads. Each key equals the first constructor argument of
     * its entry. Keys are Long, so get(Speed) finds an entry but get(1) boxes to Integer and
     * returns null. TankLevel3 and FilterReason have no entry, so looking them up also returns
     * null.
     */
    public static HashMap<Long, MeasurementType> measurementTypes=new HashMap<Long, MeasurementType>(){{
        put(None, new MeasurementType(None,"None","","","#008000",false,""));
        // Entries call several MeasurementType constructors: some take an extra int, and some take
        // two trailing doubles. NULL appears only as the last of those doubles.
        put(Speed, new MeasurementType(Speed, "Speed", "s","","#008000",true,"km/h",0.0d,NULL));
        put(Ignition, new MeasurementType(Ignition, "Ignition", "i","", "#000080", true, 10, "",0d,1d));
        put(BestSNR, new MeasurementType(BestSNR, "BestSNR", "b","","#5d2d55",false,"dB"));
        put(BatteryVoltage, new MeasurementType(BatteryVoltage, "BatteryVoltage", "bV","","#008080",false,"V",0d,NULL));
        put(SignalStrength, new MeasurementType(SignalStrength, "SignalStrength", "sS","","#808000",false,"%",0d,NULL));
        put(Constants.TankLevel1, new MeasurementType(TankLevel1, "TankLevel1", "tl1","","#FFA500",false,"L",0d,NULL));
        put(Constants.TankLevel2, new MeasurementType(TankLevel2, "TankLevel2", "tl2","","#800000",false,"L",0d,NULL));
        put(TankLevelTotal, new MeasurementType(TankLevelTotal, "TankLevelTotal", "tl","","#ff6633",true,"L",0d,NULL));
        put(HDOP, new MeasurementType(HDOP, "HDOP", "h","", "#C0C0C0",false,"" ,0d,NULL));
        put(Analog3, new MeasurementType(Analog3, "Analog3", "a3","", "#ff9200",false, 10,""));
        put(Analog4, new MeasurementType(Analog4, "Analog4", "a4","", "#ffc373",false, 10,""));
        put(Analog5, new MeasurementType(Analog5, "Analog5", "a5","", "#ffbd00",false, 10,"",-0.1d, 1.3d));
        put(Analog6, new MeasurementType(Analog6, "Analog6", "a6","", "#ff5200",false, 10,"",-0.1d, 1.3d));
        put(Digital1, new MeasurementType(Digital1, "Digital1", "d1","", "#5dcfc3",false, 10,""));
        put(Digital2, new MeasurementType(Digital2, "Digital2", "d2","", "#009e8e",false, 10,""));
        put(Digital3, new MeasurementType(Digital3, "Digital3", "d3","", "#1e776d",false, 10,""));
        put(Digital4, new MeasurementType(Digital4, "Digital4", "d4","", "#5da2cf",false, 10,""));
        put(Digital5, new MeasurementType(Digital5, "Digital5", "d5","", "#cf5d68",false, 10,"",0d,1.5d));
        put(Digital6, new MeasurementType(Digital6, "Digital6", "d6","", "#5dcf8a",false, 10,""));
        put(Extended1, new MeasurementType(Extended1, "Extended1", "e1","", "#cf8a5d",false,""));
        put(Extended2, new MeasurementType(Extended2, "Extended2", "e2","", "#e78891",false,""));
        put(Extended3, new MeasurementType(Extended3, "Extended3", "e3","", "#871e28",false,"",0d,NULL));
        put(Extended4, new MeasurementType(Extended4, "Extended4", "e4","", "#9b5b61",false,""));
        put(Extended5, new MeasurementType(Extended5, "Extended5", "e5","", "#cf5d68",false,""));
        put(Extended6, new MeasurementType(Extended6, "Extended6", "e6","", "#ebb28a",false,""));
        put(Location, new MeasurementType(Location, "Location", "","", "#ebb28a",false,""));
        put(LatitudeLongitude, new MeasurementType(LatitudeLongitude, "LatitudeLongitude ", "","", "#ebb28a",false,""));
        put(Temperature, new MeasurementType(Temperature, "Temperature ", "t","", "#ebb28a",false,"°C"));
        put(Odometer, new MeasurementType(Odometer, "Vehicle_OdoMeter", "o","","#FFA500",false,"km",0d,NULL));

    }};
    /**
     * Window identifiers are two-digit strings grouped by their leading digit; for example, LIVE
     * 10, ALL_CAR 11, SELECTED_CARS 12 and LIVE_MAP 13 share the 1x range. Being strings, they are
     * compared with equals, not ==.
     */
    public static class Window{
        public static final String ANALYSIS = "20" ;
        public static final String LIVE = "10" ;
        public static final String ALL_CAR = "11" ;
        public static final String SELECTED_CARS = "12" ;
        public static final String LIVE_MAP = "13" ;
        public static final String MAP = "21" ;
        public static final String CHART = "22" ;
        public static final String TRACKS = "23" ;
        public static final String REPORTS = "24" ;
        public static final String POI = "30" ;
        public static final String NOTIFICATION = "40" ;
        public static final String EVENTS = "41" ;
        public static final String CALENDAR = "42" ;
        public static final String ADMIN = "50" ;
        public static final String STATUS = "51" ;
        public static final String HUGO = "52";
        public static final String NOTIFICATION_HISTORY = "53";
        public static final String STATUS_CHANGE = "54";
        public static final String SETTINGS = "60" ;
        public static final String CHAT = "70" ;

    }
}
