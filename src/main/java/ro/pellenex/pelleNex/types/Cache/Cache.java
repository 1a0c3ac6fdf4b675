/*
 * Keeps a process-wide, in-memory list of CacheItem entries so that map, chart, stop point and
 * track data fetched for a car and a window can be found again. Each entry covers one car and one
 * calendar-day window. The add methods all follow one path. They compute the window strings with
 * getDates, reuse the matching entry through findItem or build a new one, set a single field, and
 * store it with updateCacheItem, so repeated adds for the same key fill the same entry. A days
 * value of 0 means the live window, which findItem and updateCacheItem match on the end string
 * alone. checkInterval is the read side.
 */
package ro.pellenex.pelleNex.types.Cache;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;

import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.types.ChartData;
import ro.pellenex.pelleNex.types.Road;
import ro.pellenex.pelleNex.types.Route;
import ro.pellenex.pelleNex.types.StopPoint;

public class Cache {
    public static Context context;
    public static MyApplication myApplication;
    static public HttpClient httpclient;
    static public HttpReq httpreq;


    /**
     * Null until the first add call; every lookup is a linear scan over it.
     */
    static private ArrayList<CacheItem> cacheItems;

    /**
     * Matches car id and both UTC strings exactly, even for days 0, and isLive plays no part;
     * returns null when nothing matches or nothing was ever added.
     */
    public static CacheItem checkInterval(int days, int carId, boolean isLive) {
        String[] dates = getDates(days);

        if (cacheItems != null) {
            for (CacheItem cacheItem : cacheItems) {
                if (cacheItem.carID != carId)
                    continue;
                if (cacheItem.date1UTC.equals(dates[0]) && cacheItem.date2UTC.equals(dates[1])) {
                    return cacheItem;
                }
            }
        }
        return null;
    }

    public static void addMap(int days, Road map, int carId) {

        if (cacheItems == null)
            cacheItems = new ArrayList<CacheItem>();

        String[] dates = getDates(days);
        // Returns the stored entry itself, so setting the field below already changes the cached
        // object, and updateCacheItem then writes it back into the same slot.
        CacheItem cacheInterval = findItem(days, carId, dates);
        //create the cacheitem
        if (cacheInterval == null)
            cacheInterval = new CacheItem(dates[0], dates[1], dates[2], dates[3], false, carId);
        cacheInterval.map = map;
        Cache.updateCacheItem(days, carId, cacheInterval);
    }

    public static void addChart(int days, ArrayList<ChartData> chart, int carId) {

        if (cacheItems == null)
            cacheItems = new ArrayList<CacheItem>();

        String[] dates = getDates(days);
        CacheItem cacheInterval = findItem(days, carId, dates);
        //create the cacheitem
        if (cacheInterval == null)
            cacheInterval = new CacheItem(dates[0], dates[1], dates[2], dates[3], false, carId);
        cacheInterval.chart = chart;
        Cache.updateCacheItem(days, carId, cacheInterval);
    }

    public static void addStopPoints(int days, int carId,
                                     HashMap<String, StopPoint> stopPoints) {
        if (cacheItems == null)
            cacheItems = new ArrayList<CacheItem>();

        String[] dates = getDates(days);
        CacheItem cacheInterval = findItem(days, carId, dates);
        //create the cacheitem
        if (cacheInterval == null)
            cacheInterval = new CacheItem(dates[0], dates[1], dates[2], dates[3], false, carId);

        cacheInterval.stopPoints = stopPoints;
        Cache.updateCacheItem(days, carId, cacheInterval);

    }

    /**
     * Replaces the entry with the same car and window (for live, the same end) in place, or else
     * appends it, so a key appears at most once. It does nothing while the list is null, which is why every caller
     * creates the list first.
     */
    private static void updateCacheItem(int days, int carId, CacheItem cacheInterval) {
        String[] dates = getDates(days);
        if (cacheItems != null) {
            for (int i = 0; i < cacheItems.size(); i++) {
                CacheItem cacheItem = cacheItems.get(i);
                if (cacheItem.carID != carId)
                    continue;
                // For days 0 the start is now minus twenty minutes and shifts on every call, so
                // only the end string can identify the live entry.
                if ((days == 0 || cacheItem.date1UTC.equals(dates[0])) && cacheItem.date2UTC.equals(dates[1])) {
                    cacheItems.set(i, cacheInterval);
                    return;
                }
            }
            cacheItems.add(cacheInterval);
        }

    }

    /**
     * Callers must create cacheItems first, since a null list would throw here.
     */
    private static CacheItem findItem(int days, int carId, String[] dates) {
        for (CacheItem cacheItem : cacheItems) {
            if (cacheItem.carID == carId && (days == 0 || cacheItem.date1UTC.equals(dates[0]))
                    && cacheItem.date2UTC.equals(dates[1]))
                return cacheItem;
        }
        return null;
    }

    public static void addTrack(int days, ArrayList<Route> routes, int carId, ArrayList<Refuel> refuels) {
        if (cacheItems == null)
            cacheItems = new ArrayList<CacheItem>();
        String[] dates = getDates(days);
        CacheItem cacheInterval = findItem(days, carId, dates);
        //create the cacheitem
        if (cacheInterval == null)
            cacheInterval = new CacheItem(dates[0], dates[1], dates[2], dates[3], false, carId);
        // tracks and refuels are replaced together, so an earlier value of either is dropped.
        cacheInterval.tracks = routes;
        cacheInterval.refuels = refuels;
        Cache.updateCacheItem(days, carId, cacheInterval);
    }

    /**
     * Builds one calendar-day window: days 1 is today, 2 is yesterday, and so on, and days 0 is
     * the live window. Returns start and end in UTC as MM/dd/yyyy HH:mm:ss, then the same two
     * instants in device time as yyyy-M-d-H-m-s.
     */
    private static String[] getDates(int days) {
        days = days - 1;
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar oCalendar1 = Calendar.getInstance();
        // If days is -1 then is a live
        if (days == -1) {
            oCalendar1.setTimeInMillis(oCalendar1.getTimeInMillis()-(20*60*1000));
        } else {
            oCalendar1.set(Calendar.HOUR_OF_DAY, 0);
            oCalendar1.set(Calendar.MINUTE, 0);
            oCalendar1.set(Calendar.SECOND, 0);
            oCalendar1.set(Calendar.MILLISECOND, 0);
            // Example: days 3 becomes 2, so the start is local midnight two days ago.
            oCalendar1.add(Calendar.DAY_OF_MONTH, 0 - days);
        }
        Calendar oCalendar2 = Calendar.getInstance();
        oCalendar2.set(Calendar.HOUR_OF_DAY, 0);
        // Minute -1 on hour 0 rolls, under the calendar's default lenient handling, to 23:59 of
        // the previous day once add forces the fields to be resolved.
        oCalendar2.set(Calendar.MINUTE, -1);
        oCalendar2.set(Calendar.SECOND, 0);
        oCalendar2.set(Calendar.MILLISECOND, 0);
        // Adds 2 minus the original days: days 3 gives -1, so the end is 23:59 two days ago, the
        // same day as the start; days 0 gives 23:59 tomorrow.
        oCalendar2.add(Calendar.DAY_OF_MONTH, 1 - days);

        String previousDaydate = df.format(oCalendar1.getTime());
        String nextDaydate = df.format(oCalendar2.getTime());
        DateFormat df2 = new SimpleDateFormat("yyyy-M-d-H-m-s");
        // These use the device time zone, not UTC, and become CacheItem's startdate and enddate.
        String todesc = df2.format(oCalendar1.getTime());
        String fromdesc = df2.format(oCalendar2.getTime());
        return new String[]{previousDaydate, nextDaydate, todesc, fromdesc};
    }
}
