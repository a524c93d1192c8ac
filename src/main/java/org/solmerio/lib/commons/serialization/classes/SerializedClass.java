package org.solmerio.lib.commons.serialization.classes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/**
 * A class description of a serialization stream. The values of instances are
 * stored by position, so changing the fields of a class changes only the
 * description: a field added at the end takes the values instances have (or
 * get) at that position.
 */
public class SerializedClass extends SerializedEntityBase {

	/** Flag: the class has a writeObject method (its instances have annotations). */
	public static final byte SC_WRITE_METHOD = 0x01;

	/** Flag: the class is serializable. */
	public static final byte SC_SERIALIZABLE = 0x02;

	/** Flag: the class is externalizable. */
	public static final byte SC_EXTERNALIZABLE = 0x04;

	/** Flag: externalizable data is written in block data mode. */
	public static final byte SC_BLOCK_DATA = 0x08;

	/** Flag: the class is an enum. */
	public static final byte SC_ENUM = 0x10;

	/** The fully qualified name. */
	private String name;

	/** The serial version UID. */
	private long serialVersionUid;

	/** The flags. */
	private final byte flags;

	/** The fields, in stream order. */
	private final List<SerializedFieldBase> fields = new ArrayList<>();

	/** The class annotation (block data as byte[], entities as Integer handles). */
	private final List<Object> annotation = new ArrayList<>();

	/** The handle of the description of the superclass, or 0. */
	private int superClassHandle = 0;

	/** Constructor: adds the class to the pool. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/**
	 * Adds the description of an enum (without fields, whose superclass is
	 * java.lang.Enum) to the pool and returns it.
	 */
	public static SerializedClass createSimpleEnum(SerializedEntityPool pool, String name) {
		byte enumFlags = SC_SERIALIZABLE | SC_ENUM;
		SerializedClass enumBase = pool.findClass(Enum.class.getName());
		if (enumBase == null) {
			enumBase = new SerializedClass(Enum.class.getName(), 0, enumFlags, pool);
		}
		SerializedClass result = new SerializedClass(name, 0, enumFlags, pool);
		result.setSuperClassHandle(enumBase.getHandle());
		return result;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serial version UID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Sets the serial version UID. */
	public void setSerialVersionUid(long serialVersionUid) {
		this.serialVersionUid = serialVersionUid;
	}

	/** Returns the flags. */
	public byte getFlags() {
		return flags;
	}

	/** Returns whether the flag is set. */
	public boolean hasFlag(byte flag) {
		return (flags & flag) != 0;
	}

	/** Returns the fields, in stream order. */
	public List<SerializedFieldBase> getFields() {
		return fields;
	}

	/** Adds the field at the end. */
	public void addField(SerializedFieldBase field) {
		fields.add(field);
	}

	/** Returns the field of the name, or null. */
	public SerializedFieldBase getField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index < 0) {
			return null;
		}
		return fields.get(index);
	}

	/** Returns the position of the field of the name, or -1. */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the class has a field of the name. */
	public boolean containsField(String fieldName) {
		return getFieldIndex(fieldName) >= 0;
	}

	/** Removes the field of the name from the description (instance values keep their positions). */
	public void removeField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index >= 0) {
			fields.remove(index);
		}
	}

	/** Returns the class annotation (block data as byte[], entities as Integer handles). */
	public List<Object> getAnnotation() {
		return annotation;
	}

	/** Returns the handle of the superclass description, or 0. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass description (0 for none). */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}

	/**
	 * Returns the classes of the hierarchy that have instance data, from the
	 * topmost superclass down to this class (the order of the stream).
	 */
	public List<SerializedClass> getHierarchy() throws IOException {
		List<SerializedClass> result = new ArrayList<>();
		for (SerializedClass current = this; current != null;) {
			result.add(0, current);
			if (current.superClassHandle == 0) {
				current = null;
			} else {
				current = getPool().getEntity(current.superClassHandle, SerializedClass.class);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void serialize(SerializedEntitySerializer serializer) throws IOException {
		serializer.writeClass(this);
	}
}
