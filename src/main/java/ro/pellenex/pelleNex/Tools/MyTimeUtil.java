/*
 * Time helpers that work in minutes since the epoch and convert to and from milliseconds;
 * formatDate turns such a minute value into text, adding the year only when it differs from the
 * current one.
 */
package ro.pellenex.pelleNex.Tools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyTimeUtil {

	public static final String DUEDATE_FORMAT = "MMMdd";
	public static final String DUEDATE_TIME_FORMAT = "HH:mm";
	public static final String FULL_DATE_FORMAT = DUEDATE_FORMAT + " " + DUEDATE_TIME_FORMAT;

	public static long getCurrentDate_Minutes() {
		return toMinutes((System.currentTimeMillis()));
	}

	public static long toMilliseconds(long minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	public static long toMinutes(long milliseconds) {
		return TimeUnit.MILLISECONDS.toMinutes(milliseconds);
	}

	/**
	 * value is in minutes; formatting uses the default locale and time zone.
	 */
	public static String formatDate(long value, String format) {

		String inputformat = "";

		// Dates in other years get "yyyy " prepended, so FULL_DATE_FORMAT shows the year first
		// only for those dates.
		if (!isCurrentYear(value)) {
			inputformat = "yyyy ";
		}
		inputformat += format;

		SimpleDateFormat sdf = new SimpleDateFormat(inputformat);

		String date_formatted = sdf.format(new Date(toMilliseconds(value)));

		return date_formatted;

	}

	/**
	 * Compares calendar years in the default time zone for the given minute value and for now.
	 */
	private static boolean isCurrentYear(long value) {

		Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeInMillis(toMilliseconds(value));

		Calendar current = Calendar.getInstance();

		return targetCalendar.get(Calendar.YEAR) == current.get(Calendar.YEAR);

	}

}
