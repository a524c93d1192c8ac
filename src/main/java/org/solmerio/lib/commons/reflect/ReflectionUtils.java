package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Utility methods for reflection. */
public class ReflectionUtils {

	/** Returns all fields declared by the class and its superclasses. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			fields.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return fields;
	}

	/** Returns the field of the name declared by the class or a superclass, or null. */
	public static Field getField(Class<?> type, String name) {
		for (Field field : getAllFields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
