package org.solmerio.engine.index.option;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.IOption;

/**
 * Masks the passwords (string fields annotated with {@link APasswordOption}) of
 * options before they are sent to clients, and restores them when a client
 * sends the mask back unchanged.
 */
public class PasswordOptionUtils {

	/** The text replacing a set password. */
	public static final String PASSWORD_MASK = "********";

	/** Replaces every non-empty password of the option by the mask. */
	public static void maskPasswords(IOption option) {
		if (option == null) {
			return;
		}
		for (Field field : option.getClass().getFields()) {
			if (isPasswordField(field)) {
				String value = (String) getValue(field, option);
				if (value != null && !value.isEmpty()) {
					setValue(field, option, PASSWORD_MASK);
				}
			}
		}
	}

	/**
	 * Replaces every password of the new option that equals the mask by the
	 * password of the existing option (none if there is no existing option).
	 */
	public static void unmaskPasswords(IOption newOption, IOption existingOption) {
		for (Field field : newOption.getClass().getFields()) {
			if (isPasswordField(field) && PASSWORD_MASK.equals(getValue(field, newOption))) {
				Object existingValue = "";
				if (existingOption != null && existingOption.getClass() == newOption.getClass()) {
					existingValue = getValue(field, existingOption);
				}
				setValue(field, newOption, existingValue);
			}
		}
	}

	/** Returns whether the field holds a password. */
	private static boolean isPasswordField(Field field) {
		return field.getType() == String.class && field.getAnnotation(APasswordOption.class) != null;
	}

	/** Returns the value of a public field. */
	private static Object getValue(Field field, IOption option) {
		try {
			return field.get(option);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Public field " + field + " is not accessible", e);
		}
	}

	/** Sets the value of a public field. */
	private static void setValue(Field field, IOption option, Object value) {
		try {
			field.set(option, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Public field " + field + " is not accessible", e);
		}
	}
}
