package eu.galriro.check.framework.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance of a check, created from its {@link CheckInfo}; options are set on it before it is
 * initialized and run.
 */
public class CheckInstance {

	/** The information on the check. */
	private final CheckInfo checkInfo;

	/** The check object. */
	private final CheckImplementationBase check;

	/** Constructor. */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		try {
			this.check = checkInfo.getCheckClass().getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new CheckException("Can't create check " + checkInfo.getCheckClassName(), e);
		}
	}

	/** Returns the information on the check. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/**
	 * Sets the option of the given name (see {@link eu.galriro.check.framework.core.option.ACheckOption})
	 * from its text: booleans, numbers, enum constants and strings are parsed, collections take a
	 * comma-separated list.
	 */
	public void setOption(String optionName, String value) throws CheckException {
		Field field = checkInfo.getOptionFields().get(optionName);
		if (field == null) {
			throw new CheckException("Check " + checkInfo.getName() + " has no option " + optionName);
		}
		field.setAccessible(true);
		try {
			field.set(check, convert(field.getType(), value));
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new CheckException("Can't set option " + optionName + " of check " + checkInfo.getName(), e);
		}
	}

	/** Converts the text of an option value to the given field type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) {
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value.trim());
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(value.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(value.trim());
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, value.trim());
		}
		if (Collection.class.isAssignableFrom(type)) {
			List<String> values = new ArrayList<>();
			for (String part : Arrays.asList(value.split(","))) {
				if (!part.trim().isEmpty()) {
					values.add(part.trim());
				}
			}
			if (Set.class.isAssignableFrom(type)) {
				return new HashSet<>(values);
			}
			return values;
		}
		return value;
	}

	/** Initializes the check. */
	public void initialize() throws CheckException {
		check.initialize();
	}

	/** Sets the context the check runs on. */
	public void setContext(ICheckContext context) {
		check.setContext(context);
	}

	/** Runs the check on the element of its context. */
	public void execute() throws CheckException {
		check.execute();
	}
}
