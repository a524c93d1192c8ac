package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Utility methods for migrations of serialized collections. ArrayList and
 * HashSet write their elements as annotation of their own class (after the
 * sizes as block data).
 */
public class SerializationMigrationUtils {

	/** Transforms a string. */
	public interface IStringTransformation {

		/** Returns the transformed string. */
		String transform(String input);
	}

	/** Returns the (non-null) elements of a serialized ArrayList of objects. */
	public static List<SerializedObject> getObjectsFromArrayList(SerializedObject arrayList,
			SerializedEntityPool pool) throws IOException {
		List<SerializedObject> result = new ArrayList<>();
		for (int handle : getElementHandles(arrayList)) {
			result.add(pool.getEntity(handle, SerializedObject.class));
		}
		return result;
	}

	/** Replaces each (non-null) string of a serialized HashSet of strings by its transformation. */
	public static void transformStringsInHashSet(SerializedObject hashSet, IStringTransformation transformation,
			SerializedEntityPool pool) throws IOException {
		for (int handle : getElementHandles(hashSet)) {
			SerializedStringObject string = pool.getEntity(handle, SerializedStringObject.class);
			string.setValue(transformation.transform(string.getValue()));
		}
	}

	/** Returns the handles of the non-null entities in the annotation of the collection's own class. */
	private static List<Integer> getElementHandles(SerializedObject collection) {
		List<SerializedClassValues> fieldSets = collection.getFieldSets();
		List<Integer> handles = new ArrayList<>();
		for (Object item : fieldSets.get(fieldSets.size() - 1).getAnnotation()) {
			if (item instanceof Integer && (Integer) item != 0) {
				handles.add((Integer) item);
			}
		}
		return handles;
	}
}
