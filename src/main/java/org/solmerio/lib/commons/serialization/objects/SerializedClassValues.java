package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The field values an object has for one class of its hierarchy, by position
 * of the field in the class description (boxed primitives, or Integer handles
 * for objects), and the annotation written by the class's writeObject method
 * or as externalizable data (block data as byte[], entities as Integer
 * handles).
 */
public class SerializedClassValues {

	/** The values; null stands for the default value of the field. */
	private final List<Object> values = new ArrayList<>();

	/** The annotation. */
	private final List<Object> annotation = new ArrayList<>();

	/** Constructor for the given number of values, all default. */
	public SerializedClassValues(int size) {
		for (int i = 0; i < size; i++) {
			values.add(null);
		}
	}

	/** Returns the value at the position (null for the default value). */
	public Object getValue(int index) {
		if (index >= values.size()) {
			return null;
		}
		return values.get(index);
	}

	/** Sets the value at the position (growing the values as needed). */
	public void setValue(int index, Object value) {
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	/** Returns the annotation (block data as byte[], entities as Integer handles). */
	public List<Object> getAnnotation() {
		return annotation;
	}
}
