package org.solmerio.lib.commons.enums;

/** Utility methods for enums. */
public class EnumUtils {

	/** Returns the constant with exactly the given name, or null if there is none. */
	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant with the given name ignoring case, or null if there is none. */
	public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumType, String name) {
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
