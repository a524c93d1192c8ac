package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility methods for dates and durations. */
public class DateUtils {

	/** Format of dates shown in the UI. */
	private static final String UI_DATE_FORMAT = "MMM d yyyy HH:mm";

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns today at midnight (local time). */
	public static Date getNowWithoutTime() {
		return truncateToBeginOfDay(getNow());
	}

	/** Returns the day of the date at midnight (local time). */
	public static Date truncateToBeginOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** Returns the date the given number of calendar days later. */
	public static Date addDaysToDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/** Returns the date the given number of calendar days earlier. */
	public static Date subtractDaysFromDate(Date date, int days) {
		return addDaysToDate(date, -days);
	}

	/** Returns the time from the first to the second date in the unit (truncated). */
	public static long diff(Date first, Date second, TimeUnit unit) {
		return unit.convert(second.getTime() - first.getTime(), TimeUnit.MILLISECONDS);
	}

	/** Returns the minutes in milliseconds. */
	public static long minutesToMilliseconds(int minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Returns the days in milliseconds. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Formats the timestamp (milliseconds) as shown in the UI, e.g. "Mar 5 2024 14:03". */
	public static String getUiFormattedDateString(long timestamp) {
		return new SimpleDateFormat(UI_DATE_FORMAT).format(new Date(timestamp));
	}
}
