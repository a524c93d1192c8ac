package org.solmerio.lib.commons.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;

/**
 * The entities of a Java serialization stream, addressed by handle (1, 2,
 * ... in the order they were created; 0 stands for null), and the root
 * entities (the top-level objects of the stream).
 */
public class SerializedEntityPool {

	/** The entities; the entity of handle h is at index h - 1. */
	private final List<SerializedEntityBase> entities = new ArrayList<>();

	/** The handles of the root entities. */
	private final List<Integer> rootHandles = new ArrayList<>();

	/** Adds the entity and returns its handle (called by the entity's constructor). */
	/* package */ int addEntity(SerializedEntityBase entity) {
		entities.add(entity);
		return entities.size();
	}

	/** Adds a root entity. */
	/* package */ void addRoot(int handle) {
		rootHandles.add(handle);
	}

	/**
	 * Returns the entity of the handle.
	 * 
	 * @throws IOException
	 *             if there is no such entity or it is not of the type.
	 */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) throws IOException {
		if (handle < 1 || handle > entities.size()) {
			throw new IOException("No entity with handle " + handle);
		}
		SerializedEntityBase entity = entities.get(handle - 1);
		if (!type.isInstance(entity)) {
			throw new IOException("Entity " + handle + " is a " + entity.getClass().getSimpleName() + ", not a "
					+ type.getSimpleName());
		}
		return type.cast(entity);
	}

	/** Returns all entities of the type, in handle order. */
	public <T extends SerializedEntityBase> List<T> getEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : entities) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the root entities, in stream order. */
	public List<SerializedEntityBase> getRootEntities() {
		List<SerializedEntityBase> result = new ArrayList<>();
		for (int handle : rootHandles) {
			result.add(entities.get(handle - 1));
		}
		return result;
	}

	/** Returns the class description of the (fully qualified) name, or null. */
	public SerializedClass findClass(String name) {
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			if (serializedClass.getName().equals(name)) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Renames a class: its description, the descriptions of arrays of it
	 * (named "[Lname;") and the declared types of fields of that type (given
	 * as "Lname/with/slashes;").
	 */
	public void renameClass(String oldName, String newName) {
		String oldJvmName = SerializedObjectField.createJvmNotationFromPlainClassName(oldName);
		String newJvmName = SerializedObjectField.createJvmNotationFromPlainClassName(newName);
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			String name = serializedClass.getName();
			if (name.equals(oldName)) {
				serializedClass.setName(newName);
			} else if (name.startsWith("[") && name.endsWith("L" + oldName + ";")) {
				serializedClass.setName(name.substring(0, name.length() - oldName.length() - 2) + "L" + newName + ";");
			}
			for (SerializedFieldBase field : serializedClass.getFields()) {
				if (field instanceof SerializedObjectField) {
					SerializedObjectField objectField = (SerializedObjectField) field;
					if (objectField.getTypeName().endsWith(oldJvmName)) {
						String typeName = objectField.getTypeName();
						objectField.setTypeName(typeName.substring(0, typeName.length() - oldJvmName.length())
								+ newJvmName);
					}
				}
			}
		}
	}
}
