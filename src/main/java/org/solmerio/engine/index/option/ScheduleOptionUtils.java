package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.BitSet;

import org.solmerio.engine.index.shared.IOption;

/**
 * Utilities for schedules given as cron expressions with five fields: minute
 * (0-59), hour (0-23), day of month (1-31), month (1-12) and day of week (0-7,
 * 0 and 7 are Sunday). A field is "*" or a comma separated list of values,
 * ranges "a-b", and steps "* /n" or "a-b/n" (without the blank).
 */
public class ScheduleOptionUtils {

	/** The lowest value of each field. */
	private static final int[] MIN_VALUES = { 0, 0, 1, 1, 0 };

	/** The highest value of each field. */
	private static final int[] MAX_VALUES = { 59, 23, 31, 12, 7 };

	/**
	 * Checks the schedules (fields annotated with {@link AScheduleOption}) of the
	 * option; returns an error message or null if all are valid or empty.
	 */
	public static String validateScheduleOptions(IOption option) {
		if (option == null) {
			return null;
		}
		for (Field field : option.getClass().getFields()) {
			if (field.getAnnotation(AScheduleOption.class) == null) {
				continue;
			}
			try {
				Object value = field.get(option);
				if (value instanceof String && !((String) value).trim().isEmpty()) {
					parseCronExpression((String) value);
				}
			} catch (IllegalArgumentException e) {
				return "Invalid schedule for " + field.getName() + ": " + e.getMessage();
			} catch (IllegalAccessException e) {
				return "Schedule " + field.getName() + " is not readable.";
			}
		}
		return null;
	}

	/** Returns whether the cron expression matches the given time (its minute). */
	public static boolean matchesCronExpression(String expression, LocalDateTime time) {
		BitSet[] fields = parseCronExpression(expression);
		int dayOfWeek = time.getDayOfWeek().getValue() % 7;
		boolean dayOfMonthRestricted = fields[2].cardinality() < MAX_VALUES[2] - MIN_VALUES[2] + 1;
		boolean dayOfWeekRestricted = !(fields[4].get(0) && fields[4].get(1) && fields[4].get(2)
				&& fields[4].get(3) && fields[4].get(4) && fields[4].get(5) && fields[4].get(6));
		boolean dayOfMonthMatches = fields[2].get(time.getDayOfMonth());
		boolean dayOfWeekMatches = fields[4].get(dayOfWeek);
		boolean dayMatches;
		if (dayOfMonthRestricted && dayOfWeekRestricted) {
			dayMatches = dayOfMonthMatches || dayOfWeekMatches;
		} else {
			dayMatches = dayOfMonthMatches && dayOfWeekMatches;
		}
		return fields[0].get(time.getMinute()) && fields[1].get(time.getHour())
				&& fields[3].get(time.getMonthValue()) && dayMatches;
	}

	/**
	 * Parses a cron expression into the allowed values of its five fields.
	 * 
	 * @throws IllegalArgumentException
	 *             if the expression is invalid.
	 */
	private static BitSet[] parseCronExpression(String expression) {
		String[] parts = expression.trim().split("\\s+");
		if (parts.length != 5) {
			throw new IllegalArgumentException("Expected 5 fields but found " + parts.length + " in '"
					+ expression + "'");
		}
		BitSet[] fields = new BitSet[5];
		for (int i = 0; i < 5; i++) {
			fields[i] = parseField(parts[i], MIN_VALUES[i], MAX_VALUES[i]);
		}
		if (fields[4].get(7)) {
			fields[4].set(0);
		}
		return fields;
	}

	/** Parses one field of a cron expression. */
	private static BitSet parseField(String field, int min, int max) {
		BitSet values = new BitSet();
		for (String item : field.split(",")) {
			int step = 1;
			String range = item;
			int slash = item.indexOf('/');
			if (slash >= 0) {
				step = parseNumber(item.substring(slash + 1), 1, max);
				range = item.substring(0, slash);
			}
			int from;
			int to;
			if ("*".equals(range)) {
				from = min;
				to = max;
			} else if (range.contains("-")) {
				from = parseNumber(range.substring(0, range.indexOf('-')), min, max);
				to = parseNumber(range.substring(range.indexOf('-') + 1), min, max);
			} else {
				from = parseNumber(range, min, max);
				to = slash >= 0 ? max : from;
			}
			if (from > to) {
				throw new IllegalArgumentException("Invalid range " + range);
			}
			for (int value = from; value <= to; value += step) {
				values.set(value);
			}
		}
		return values;
	}

	/** Parses a number of a cron field in the given bounds. */
	private static int parseNumber(String text, int min, int max) {
		int value;
		try {
			value = Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number: " + text);
		}
		if (value < min || value > max) {
			throw new IllegalArgumentException(value + " is not in " + min + "-" + max);
		}
		return value;
	}
}
