package org.solmerio.lib.commons.serialization;

import static org.solmerio.lib.commons.serialization.SerializedEntityParser.BASE_WIRE_HANDLE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArray;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes entities of a {@link SerializedEntityPool} as a Java serialization
 * stream that ObjectInputStream reads. Each entity is written in full where
 * it first occurs and referred to by handle afterwards. Primitive fields are
 * written before object fields (as the format requires), whatever their
 * order in the class description.
 */
public class SerializedEntitySerializer {

	/** The stream. */
	private final DataOutputStream out;

	/** The pool of the entities written. */
	private final SerializedEntityPool pool;

	/** The stream handles of the entities written so far, by pool handle. */
	private final Map<Integer, Integer> streamHandles = new HashMap<>();

	/** The next stream handle. */
	private int nextStreamHandle = BASE_WIRE_HANDLE;

	/** Constructor. */
	private SerializedEntitySerializer(DataOutputStream out, SerializedEntityPool pool) {
		this.out = out;
		this.pool = pool;
	}

	/** Returns the serialization stream of the root entities (all of one pool). */
	public static byte[] serializeToBytes(List<SerializedEntityBase> rootEntities) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeShort(SerializedEntityParser.STREAM_MAGIC);
			out.writeShort(SerializedEntityParser.STREAM_VERSION);
			if (!rootEntities.isEmpty()) {
				SerializedEntitySerializer serializer = new SerializedEntitySerializer(out,
						rootEntities.get(0).getPool());
				for (SerializedEntityBase root : rootEntities) {
					serializer.writeContent(root.getHandle());
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Writes the entity of the pool handle (0 for null): in full, or as reference if written before. */
	private void writeContent(int poolHandle) throws IOException {
		if (poolHandle == 0) {
			out.writeByte(SerializedEntityParser.TC_NULL);
			return;
		}
		Integer streamHandle = streamHandles.get(poolHandle);
		if (streamHandle != null) {
			out.writeByte(SerializedEntityParser.TC_REFERENCE);
			out.writeInt(streamHandle);
			return;
		}
		pool.getEntity(poolHandle, SerializedEntityBase.class).serialize(this);
	}

	/** Gives the entity the next stream handle. */
	private void assignHandle(SerializedEntityBase entity) {
		streamHandles.put(entity.getHandle(), nextStreamHandle++);
	}

	/** Writes a class description. */
	public void writeClass(SerializedClass serializedClass) throws IOException {
		out.writeByte(SerializedEntityParser.TC_CLASSDESC);
		out.writeUTF(serializedClass.getName());
		out.writeLong(serializedClass.getSerialVersionUid());
		assignHandle(serializedClass);
		out.writeByte(serializedClass.getFlags());
		List<SerializedFieldBase> fields = serializedClass.getFields();
		out.writeShort(fields.size());
		for (int index : getStreamOrder(fields)) {
			SerializedFieldBase field = fields.get(index);
			out.writeByte(field.getTypeCode());
			out.writeUTF(field.getName());
			if (!field.isPrimitive()) {
				// type strings are written anew (a fresh string takes a handle)
				out.writeByte(SerializedEntityParser.TC_STRING);
				nextStreamHandle++;
				out.writeUTF(((SerializedObjectField) field).getTypeName());
			}
		}
		writeAnnotation(serializedClass.getAnnotation());
		writeContent(serializedClass.getSuperClassHandle());
	}

	/** Returns the positions of the fields in stream order: primitive fields first. */
	private static List<Integer> getStreamOrder(List<SerializedFieldBase> fields) {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).isPrimitive()) {
				order.add(i);
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			if (!fields.get(i).isPrimitive()) {
				order.add(i);
			}
		}
		return order;
	}

	/** Writes an object. */
	public void writeObject(SerializedObject object) throws IOException {
		out.writeByte(SerializedEntityParser.TC_OBJECT);
		writeContent(object.getClassHandle());
		assignHandle(object);
		List<SerializedClass> hierarchy = object.getSerializedClass().getHierarchy();
		for (int i = 0; i < hierarchy.size(); i++) {
			SerializedClass serializedClass = hierarchy.get(i);
			SerializedClassValues values = new SerializedClassValues(0);
			if (i < object.getFieldSets().size()) {
				values = object.getFieldSet(i);
			}
			if (!serializedClass.hasFlag(SerializedClass.SC_EXTERNALIZABLE)) {
				List<SerializedFieldBase> fields = serializedClass.getFields();
				for (int index : getStreamOrder(fields)) {
					Object value = values.getValue(index);
					if (value == null) {
						value = fields.get(index).getDefaultValue();
					}
					writeValue(fields.get(index).getTypeCode(), value);
				}
			}
			if (serializedClass.hasFlag(SerializedClass.SC_WRITE_METHOD)
					|| serializedClass.hasFlag(SerializedClass.SC_EXTERNALIZABLE)) {
				writeAnnotation(values.getAnnotation());
			}
		}
	}

	/** Writes a value of the type code (a boxed primitive or an object handle). */
	private void writeValue(char typeCode, Object value) throws IOException {
		switch (typeCode) {
		case 'B':
			out.writeByte(((Number) value).byteValue());
			break;
		case 'C':
			out.writeChar((Character) value);
			break;
		case 'D':
			out.writeDouble(((Number) value).doubleValue());
			break;
		case 'F':
			out.writeFloat(((Number) value).floatValue());
			break;
		case 'I':
			out.writeInt(((Number) value).intValue());
			break;
		case 'J':
			out.writeLong(((Number) value).longValue());
			break;
		case 'S':
			out.writeShort(((Number) value).shortValue());
			break;
		case 'Z':
			out.writeBoolean((Boolean) value);
			break;
		default:
			writeContent(((Number) value).intValue());
		}
	}

	/** Writes an annotation (block data and entities) and its end mark. */
	private void writeAnnotation(List<Object> annotation) throws IOException {
		for (Object item : annotation) {
			if (item instanceof byte[]) {
				byte[] data = (byte[]) item;
				if (data.length <= 0xFF) {
					out.writeByte(SerializedEntityParser.TC_BLOCKDATA);
					out.writeByte(data.length);
				} else {
					out.writeByte(SerializedEntityParser.TC_BLOCKDATALONG);
					out.writeInt(data.length);
				}
				out.write(data);
			} else {
				writeContent((Integer) item);
			}
		}
		out.writeByte(SerializedEntityParser.TC_ENDBLOCKDATA);
	}

	/** Writes a string. */
	public void writeString(SerializedStringObject string) throws IOException {
		byte[] data = ModifiedUtf8.encode(string.getValue());
		if (data.length <= 0xFFFF) {
			out.writeByte(SerializedEntityParser.TC_STRING);
			assignHandle(string);
			out.writeShort(data.length);
		} else {
			out.writeByte(SerializedEntityParser.TC_LONGSTRING);
			assignHandle(string);
			out.writeLong(data.length);
		}
		out.write(data);
	}

	/** Writes an enum literal. */
	public void writeEnumLiteral(SerializedEnumLiteral literal) throws IOException {
		out.writeByte(SerializedEntityParser.TC_ENUM);
		writeContent(literal.getClassHandle());
		assignHandle(literal);
		writeContent(literal.getNameHandle());
	}

	/** Writes an array. */
	public void writeArray(SerializedArray array) throws IOException {
		out.writeByte(SerializedEntityParser.TC_ARRAY);
		writeContent(array.getClassHandle());
		assignHandle(array);
		char componentType = pool.getEntity(array.getClassHandle(), SerializedClass.class).getName().charAt(1);
		out.writeInt(array.getElements().size());
		for (Object element : array.getElements()) {
			writeValue(componentType, element);
		}
	}
}
