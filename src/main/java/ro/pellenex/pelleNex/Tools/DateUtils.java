/*
 * Packs UTC date fields into a compact bit-field integer and unpacks it again, and converts
 * between epoch millis, Unix seconds, and local offsets. Unlike DateTool, dateToLong here parses
 * in GMT and returns seconds, not millis.
 */
package ro.pellenex.pelleNex.Tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final String TAG = "DateUtils";

    public static final String FORMAT_DATE = "dd.MM.yyyy EEE";
    public static final String FORMAT_TIME = "HH:mm";

    static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

    /**
     * Formats the instant in UTC with unpadded fields, splits on "-", and packs the numbers into
     * one value.
     */
    public static long TransformDateToHex(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d-H-m-s");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        EcoLog.e(TAG, "Current DateTime in UTC : " + sdf.format(new Date(date)));
        String[] s = sdf.format(new Date(date)).split("-");
        long y = Long.parseLong(s[0]) - 2012;
        long mo = Long.parseLong(s[1]);
        long d = Long.parseLong(s[2]);
        long h = Long.parseLong(s[3]);
        long mi = Long.parseLong(s[4]);
        long se = Long.parseLong(s[5]);
        // The layout is year−2012 from bit 26, month in 4 bits from bit 22, day in 5 bits from 17,
        // hour in 5 from 12, minute in 6 from 6, and second in the low 6 bits. For example,
        // 2012-01-01 00:00:00 gives (1<<22)+(1<<17) = 4325376.
        long ret = (y << 26) + (mo << 22) + (d << 17) + (h << 12) + (mi << 6) + se;
        EcoLog.e(TAG, "" + ret);
        return ret;
    }

    /**
     * Unpacks the same bit fields and rebuilds "yyyy-M-d-H-m-s". It returns Unix seconds from this
     * class's dateToLong, cast to int. For example, 4325376 gives the seconds for 2012-1-1-0-0-0
     * GMT.
     */
    public static int TransformHexToDate(int ret) {
        int[] s = new int[6];
        s[0] = (ret >> 26) + 2012;
        String date = "" + s[0];
        s[1] = (ret >> 22) & 0xf;
        date = date + "-" + s[1];
        s[2] = (ret >> 17) & 0x1f;
        date = date + "-" + s[2];
        s[3] = (ret >> 12) & 0x1f;
        date = date + "-" + s[3];
        s[4] = (ret >> 6) & 0x3f;
        date = date + "-" + s[4];
        s[5] = ret & 0x3f;
        date = date + "-" + s[5];
        // The fields were UTC when packed, and this dateToLong parses in GMT, so no zone shift is
        // added.
        long r = dateToLong(date, "yyyy-M-d-H-m-s");
        EcoLog.e(TAG, dateToString(r, "yyyy-M-d-H-m-s"));
        return (int) r;
    }


    public static String dateToString(long date, String format) {
        java.util.Date d;
        d = new java.util.Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Parses in GMT and returns Unix seconds, or 0 if parsing fails.
     */
    public static long dateToLong(String date, String format) {
        long startDate = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = sdf.parse(date);
            // Dividing by 1000 is what makes this return seconds, unlike DateTool.dateToLong.
            startDate = d.getTime() / 1000;
            System.out.println("Today is " + startDate);
        } catch (ParseException ex) {
            System.out.println("Exception :" + ex);
        }
        return startDate;
    }

    public static int getCurrentUnixTime()
    {
        long epoch = System.currentTimeMillis()/1000;
        return ((int)epoch);
    }

    public static int getUnixTime(long epoch)
    {
        return ((int)(epoch/1000));
    }

    public static boolean isSameDay(long d1, long d2)
    {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(d2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Adds the default zone's offset in effect now, not at utcTime. For example, a zone at UTC+2
     * adds 7200 seconds.
     */
    public static int toLocalTime(int utcTime)
    {
        return utcTime + TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
    }

    public static int toUTCTime(int localTime)
    {
        return localTime - TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
    }

    /**
     * The long factor keeps the product from overflowing int. For example, 3,000,000 seconds is
     * 3,000,000,000 ms, which is above the int maximum.
     */
    public static long getMillis(int unixTime)
    {
        return unixTime*((long)1000);
    }
}
