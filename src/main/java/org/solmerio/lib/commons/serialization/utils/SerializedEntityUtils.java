package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/** Utility methods for serialized entities. */
public class SerializedEntityUtils {

	/** Returns the objects of the pool whose class is the given one or a subclass of it. */
	public static List<SerializedObject> findInstancesOf(SerializedClass serializedClass, SerializedEntityPool pool)
			throws IOException {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedObject object : pool.getEntities(SerializedObject.class)) {
			if (object.getSerializedClass().getHierarchy().contains(serializedClass)) {
				result.add(object);
			}
		}
		return result;
	}

	/** Returns the value of the string field of the object (null if it holds null). */
	public static String getStringFieldValue(SerializedEntityPool pool, SerializedObject object, String fieldName)
			throws IOException {
		int handle = ((Number) object.getFieldValue(fieldName)).intValue();
		if (handle == 0) {
			return null;
		}
		return pool.getEntity(handle, SerializedStringObject.class).getValue();
	}

	/** Sets the string field of the object to a new string of the value (or to null). */
	public static void setStringFieldValue(SerializedEntityPool pool, SerializedObject object, String fieldName,
			String value) throws IOException {
		int handle = 0;
		if (value != null) {
			handle = new SerializedStringObject(value, pool).getHandle();
		}
		object.setFieldValue(fieldName, handle);
	}

	/** Adds a field of type String to the class. */
	public static void addStringField(SerializedClass serializedClass, String fieldName) {
		serializedClass.addField(new SerializedObjectField(fieldName,
				SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
	}

	/** Renames a (string) field of the class. */
	public static void renameStringField(SerializedClass serializedClass, String oldName, String newName) {
		serializedClass.getField(oldName).setName(newName);
	}
}
