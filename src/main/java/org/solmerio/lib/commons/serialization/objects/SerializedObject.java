package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;

/**
 * A serialized object: its class and one set of values per class of its
 * hierarchy, from the topmost superclass down to its own class.
 */
public class SerializedObject extends SerializedEntityBase {

	/** The handle of the class description. */
	private final int classHandle;

	/** The values per class of the hierarchy. */
	private final List<SerializedClassValues> fieldSets;

	/** Constructor: adds the object to the pool. */
	public SerializedObject(int classHandle, List<SerializedClassValues> fieldSets, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.fieldSets = fieldSets;
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the class description. */
	public SerializedClass getSerializedClass() throws IOException {
		return getPool().getEntity(classHandle, SerializedClass.class);
	}

	/** Returns the values for the class at the position of the hierarchy (0 is the topmost class). */
	public SerializedClassValues getFieldSet(int index) {
		return fieldSets.get(index);
	}

	/** Returns the values per class of the hierarchy. */
	public List<SerializedClassValues> getFieldSets() {
		return fieldSets;
	}

	/**
	 * Returns the value of the field (looked up from the own class upwards): a
	 * boxed primitive, or the Integer handle of an object (0 for null).
	 * 
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public Object getFieldValue(String fieldName) throws IOException {
		FieldPosition position = findField(fieldName);
		Object value = position.values.getValue(position.index);
		if (value == null) {
			return position.field.getDefaultValue();
		}
		return value;
	}

	/**
	 * Sets the value of the field (looked up from the own class upwards).
	 * 
	 * @throws IOException
	 *             if no class of the hierarchy has the field.
	 */
	public void setFieldValue(String fieldName, Object value) throws IOException {
		FieldPosition position = findField(fieldName);
		position.values.setValue(position.index, value);
	}

	/** Finds the class values and position of the field. */
	private FieldPosition findField(String fieldName) throws IOException {
		List<SerializedClass> hierarchy = getSerializedClass().getHierarchy();
		for (int i = hierarchy.size() - 1; i >= 0; i--) {
			int index = hierarchy.get(i).getFieldIndex(fieldName);
			if (index >= 0 && i < fieldSets.size()) {
				return new FieldPosition(fieldSets.get(i), index, hierarchy.get(i).getFields().get(index));
			}
		}
		throw new IOException("No field " + fieldName + " in " + getSerializedClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void serialize(SerializedEntitySerializer serializer) throws IOException {
		serializer.writeObject(this);
	}

	/** The position of a field. */
	private static class FieldPosition {

		/** The values of the class declaring the field. */
		private final SerializedClassValues values;

		/** The position of the field in its class. */
		private final int index;

		/** The field. */
		private final SerializedFieldBase field;

		/** Constructor. */
		private FieldPosition(SerializedClassValues values, int index, SerializedFieldBase field) {
			this.values = values;
			this.index = index;
			this.field = field;
		}
	}
}
