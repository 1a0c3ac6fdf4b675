/*
 * Converts between epoch milliseconds, date strings, and elapsed-time strings. Local-time methods
 * use the device's default time zone; GMT methods pin their formatters to GMT. Several methods
 * share static SimpleDateFormat instances and reset the zone on each call, because another method
 * may have changed it. Parse failures return 0 or null rather than throwing.
 */
package ro.pellenex.pelleNex.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTool {

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as local time and returns epoch millis, or 0 if parsing fails.
     */
    public static long getLocalTime(String time) {
        SimpleDateFormat spacedTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long ret = 0;
        try {
            spacedTimeFormatter.setTimeZone(TimeZone.getDefault());
            ret = spacedTimeFormatter.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Shared by both getLocalTimeString overloads, each of which sets the default zone before use.
     */
    private static SimpleDateFormat spacedTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getLocalTimeString(long timestamp) {
        spacedTimeFormatter.setTimeZone(TimeZone.getDefault());
        return spacedTimeFormatter.format(timestamp);
    }

    /**
     * Parses a string with a numeric zone offset and reformats it as local "yyyy-MM-dd HH:mm:ss";
     * returns null on failure.
     */
    public static String getLocalTimeString(String timestamp) {
        String ret = null;
        try {
            GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = GMTTimeFormatter.parse(timestamp);
            spacedTimeFormatter.setTimeZone(TimeZone.getDefault());
            ret = spacedTimeFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Three GMT patterns: with zone offset, with milliseconds and offset, and with no offset,
     * which is then read as GMT.
     */
    private static SimpleDateFormat GMTTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static SimpleDateFormat GMTTimeFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static SimpleDateFormat GMTTimeFormatter3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Prints the UTC digits of timestamp with a +0000 offset: at UTC+2, 12:00 local comes out as
     * 10:00+0000.
     */
    public static String getGMTTimeString(long timestamp) {
        GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return GMTTimeFormatter.format(timestamp);
    }

    /**
     * Tries the patterns in order: offset, then milliseconds plus offset, then bare. Returns epoch
     * millis from the first that matches, or 0 if none do. An empty string logs only the message,
     * not a stack trace.
     */
    public static long getGMTTime(String timestamp) {
        long ret = 0;
        GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMTTimeFormatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMTTimeFormatter3.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = GMTTimeFormatter.parse(timestamp);
            ret = date.getTime();
        } catch (ParseException ex) {
            try {
                Date date = GMTTimeFormatter2.parse(timestamp);
                ret = date.getTime();
            } catch (ParseException ex2) {
                try {
                    Date date = GMTTimeFormatter3.parse(timestamp);
                    ret = date.getTime();
                } catch (ParseException ex3) {
                    if (timestamp.length() > 0)
                        ex3.printStackTrace();
                    else
                        System.err.println(ex3.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * True only when the zoned pattern parses and the string is exactly 20 characters, one more
     * than the 19-character date-time part.
     */
    public static boolean isGMTTimeFormat(String timestamp) {
        boolean r = true;
        try {
            Date date = GMTTimeFormatter.parse(timestamp);
        } catch (ParseException ex) {
            r = false;
        }
        return (timestamp.length() == 20) ? r : false;
    }

    /**
     * Formats a duration in millis as zero-padded "HH:mm:ss" without wrapping hours at 24. For
     * example, 3725000 gives "01:02:05". Negative parts are not padded.
     */
    public static String parsetime(long time) {
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        int hours = (int) ((time / (1000 * 60 * 60)));
        String s = "";
        if (hours <= 9 && hours > -1)
            s += "0" + hours;
        else
            s += hours;
        s += ":";
        if (minutes <= 9 && minutes > -1)
            s += "0" + minutes;
        else
            s += minutes;
        s += ":";
        if (seconds <= 9 && seconds > -1)
            s += "0" + seconds;
        else
            s += seconds;
        return s;
    }

    /**
     * The inverse of parsetime: fields are read right to left as seconds, minutes, and hours. For
     * example, "01:02:05" gives 5·1000 + 2·60000 + 1·3600000 = 3725000.
     */
    public static long timeToLong(String time) {
        String[] s = time.split(":");
        long ret = 0;
        int mult = 1;
        for (int i = s.length - 1; i >= 0; i--) {
            ret += Integer.parseInt(s[i]) * (1000 * mult);
            mult *= 60;
        }
        return ret;
    }

    /**
     * Like parsetime but without padding, and hours are omitted when zero. For example, 3725000
     * gives "1:2:5" and 125000 gives "2:5".
     */
    public static String getTimeString(long time) {
        int seconds = (int) time / 1000;
        int hours = seconds / 3600;
        int minutes;
        minutes = seconds % 3600;
        seconds = minutes % 60;
        minutes /= 60;
        if (hours == 0)
            return minutes + ":" + seconds;
        else
            return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * True when d lies before the current instant.
     */
    public static Boolean valabil(Date d) {
        Calendar cal = Calendar.getInstance();
        Date dat = new Date();
        dat.setTime(cal.getTimeInMillis());
        if (d.getTime() < dateToLong(dat))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Compares whole days, counted by integer division of epoch millis by 86400000, so days follow
     * UTC boundaries. Returns 1 if today is within [start, end], 2 if start is after today, and 0
     * if end is already past.
     */
    public static int valid(long start, long end) {
        long l = 1000 * 60 * 60 * 24;
        Calendar cal = Calendar.getInstance();
        Date dat = new Date();
        dat.setTime(cal.getTimeInMillis());

        long startdate = start;
        startdate /= l;

        long enddate = end;
        enddate /= l;

        // Truncating to day numbers makes a range that ends later today still count as valid.
        long today = dateToLong(dat) / l;

        // The second branch can only match when start is after today, because start equal to today
        // is caught by the first branch.
        if (enddate >= today && startdate <= today)
            return 1;
        else if (enddate >= today && startdate >= today)
            return 2;
        else
            return 0;
    }

    public static String dateToString(long date, String format) {
        java.util.Date d;
        d = new java.util.Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    public static String dateToString(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static long dateToLong(Date date) {
        long ret = date.getTime();
        return ret;
    }

    /**
     * Returns epoch millis in the default zone, or 0 if parsing fails.
     */
    public static long dateToLong(String date, String format) {
        long startDate = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            Date d = sdf.parse(date);
            startDate = d.getTime();
            System.out.println("Today is " + startDate);
        } catch (ParseException ex) {
            System.out.println("Exception :" + ex);
        }
        return startDate;
    }

    public static Date longToDate(long date) {
        return new Date(date);
    }

}
