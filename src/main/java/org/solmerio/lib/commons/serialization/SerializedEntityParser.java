package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.classes.SerializedPrimitiveField;
import org.solmerio.lib.commons.serialization.objects.SerializedArray;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses a Java serialization stream (as written by ObjectOutputStream) into
 * a {@link SerializedEntityPool}, without loading any of the classes.
 * Supported are objects (also with writeObject annotations and
 * externalizable data in block data mode), strings, enums and arrays; class
 * objects, proxies, resets and exceptions in the stream are not.
 */
public class SerializedEntityParser {

	/** Stream magic number. */
	/* package */ static final short STREAM_MAGIC = (short) 0xACED;

	/** Stream version. */
	/* package */ static final short STREAM_VERSION = 5;

	/** The first handle of a stream. */
	/* package */ static final int BASE_WIRE_HANDLE = 0x7E0000;

	/** Type code: null. */
	/* package */ static final byte TC_NULL = 0x70;

	/** Type code: reference to an earlier entity. */
	/* package */ static final byte TC_REFERENCE = 0x71;

	/** Type code: class description. */
	/* package */ static final byte TC_CLASSDESC = 0x72;

	/** Type code: object. */
	/* package */ static final byte TC_OBJECT = 0x73;

	/** Type code: string. */
	/* package */ static final byte TC_STRING = 0x74;

	/** Type code: array. */
	/* package */ static final byte TC_ARRAY = 0x75;

	/** Type code: block data (short). */
	/* package */ static final byte TC_BLOCKDATA = 0x77;

	/** Type code: end of block data (annotations). */
	/* package */ static final byte TC_ENDBLOCKDATA = 0x78;

	/** Type code: block data (long). */
	/* package */ static final byte TC_BLOCKDATALONG = 0x7A;

	/** Type code: long string. */
	/* package */ static final byte TC_LONGSTRING = 0x7C;

	/** Type code: enum literal. */
	/* package */ static final byte TC_ENUM = 0x7E;

	/** The stream. */
	private final DataInputStream in;

	/** The pool filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/** The pool handles by stream handle (minus the base wire handle). */
	private final List<Integer> poolHandles = new ArrayList<>();

	/** Constructor. */
	private SerializedEntityParser(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Parses the serialized data. */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		SerializedEntityParser parser = new SerializedEntityParser(data);
		if (parser.in.readShort() != STREAM_MAGIC || parser.in.readShort() != STREAM_VERSION) {
			throw new IOException("Not a Java serialization stream (version 5)");
		}
		while (parser.in.available() > 0) {
			int handle = parser.readContent(parser.in.readByte());
			if (handle != 0) {
				parser.pool.addRoot(handle);
			}
		}
		return parser.pool;
	}

	/** Records the stream handle of the entity just created. */
	private void assignHandle(SerializedEntityBase entity) {
		poolHandles.add(entity.getHandle());
	}

	/** Reads the content starting with the type code and returns the pool handle (0 for null). */
	private int readContent(byte typeCode) throws IOException {
		switch (typeCode) {
		case TC_NULL:
			return 0;
		case TC_REFERENCE:
			int index = in.readInt() - BASE_WIRE_HANDLE;
			if (index < 0 || index >= poolHandles.size()) {
				throw new IOException("Invalid reference to handle " + (index + BASE_WIRE_HANDLE));
			}
			return poolHandles.get(index);
		case TC_CLASSDESC:
			return readClass();
		case TC_OBJECT:
			return readObject();
		case TC_STRING:
			return readString(in.readUnsignedShort());
		case TC_LONGSTRING:
			return readString(in.readLong());
		case TC_ENUM:
			return readEnum();
		case TC_ARRAY:
			return readArray();
		default:
			throw new IOException("Unsupported type code in serialization stream: " + typeCode);
		}
	}

	/** Reads a class description (after its type code). */
	private int readClass() throws IOException {
		String name = in.readUTF();
		long serialVersionUid = in.readLong();
		byte flags = in.readByte();
		SerializedClass serializedClass = new SerializedClass(name, serialVersionUid, flags, pool);
		assignHandle(serializedClass);
		int fieldCount = in.readShort();
		for (int i = 0; i < fieldCount; i++) {
			char typeCode = (char) in.readByte();
			String fieldName = in.readUTF();
			if (typeCode == 'L' || typeCode == '[') {
				int typeHandle = readContent(in.readByte());
				String typeName = pool.getEntity(typeHandle, SerializedStringObject.class).getValue();
				serializedClass.addField(new SerializedObjectField(fieldName, typeName));
			} else {
				serializedClass.addField(new SerializedPrimitiveField(fieldName, typeCode));
			}
		}
		readAnnotation(serializedClass.getAnnotation());
		serializedClass.setSuperClassHandle(readContent(in.readByte()));
		return serializedClass.getHandle();
	}

	/** Reads an object (after its type code). */
	private int readObject() throws IOException {
		int classHandle = readContent(in.readByte());
		List<SerializedClassValues> fieldSets = new ArrayList<>();
		SerializedObject object = new SerializedObject(classHandle, fieldSets, pool);
		assignHandle(object);
		for (SerializedClass serializedClass : pool.getEntity(classHandle, SerializedClass.class).getHierarchy()) {
			SerializedClassValues values = new SerializedClassValues(0);
			fieldSets.add(values);
			if (serializedClass.hasFlag(SerializedClass.SC_EXTERNALIZABLE)) {
				if (!serializedClass.hasFlag(SerializedClass.SC_BLOCK_DATA)) {
					throw new IOException("Externalizable data of protocol version 1 is not supported");
				}
				readAnnotation(values.getAnnotation());
				continue;
			}
			List<SerializedFieldBase> fields = serializedClass.getFields();
			for (int i = 0; i < fields.size(); i++) {
				values.setValue(i, readValue(fields.get(i).getTypeCode()));
			}
			if (serializedClass.hasFlag(SerializedClass.SC_WRITE_METHOD)) {
				readAnnotation(values.getAnnotation());
			}
		}
		return object.getHandle();
	}

	/** Reads a value of the type code (a boxed primitive or the handle of an object). */
	private Object readValue(char typeCode) throws IOException {
		switch (typeCode) {
		case 'B':
			return in.readByte();
		case 'C':
			return in.readChar();
		case 'D':
			return in.readDouble();
		case 'F':
			return in.readFloat();
		case 'I':
			return in.readInt();
		case 'J':
			return in.readLong();
		case 'S':
			return in.readShort();
		case 'Z':
			return in.readBoolean();
		case 'L':
		case '[':
			return readContent(in.readByte());
		default:
			throw new IOException("Invalid field type code: " + typeCode);
		}
	}

	/**
	 * Reads block data and entities up to the end of block data into the list
	 * (block data as byte[], entities as Integer handles).
	 */
	private void readAnnotation(List<Object> annotation) throws IOException {
		while (true) {
			byte typeCode = in.readByte();
			if (typeCode == TC_ENDBLOCKDATA) {
				return;
			}
			if (typeCode == TC_BLOCKDATA) {
				annotation.add(readBytes(in.readUnsignedByte()));
			} else if (typeCode == TC_BLOCKDATALONG) {
				annotation.add(readBytes(in.readInt()));
			} else {
				annotation.add(readContent(typeCode));
			}
		}
	}

	/** Reads the given number of bytes. */
	private byte[] readBytes(long length) throws IOException {
		if (length < 0 || length > in.available()) {
			throw new IOException("Invalid length in serialization stream: " + length);
		}
		byte[] bytes = new byte[(int) length];
		in.readFully(bytes);
		return bytes;
	}

	/** Reads a string of the given modified UTF-8 length (after type code and length). */
	private int readString(long length) throws IOException {
		SerializedStringObject string = new SerializedStringObject(null, pool);
		assignHandle(string);
		string.setValue(ModifiedUtf8.decode(readBytes(length)));
		return string.getHandle();
	}

	/** Reads an enum literal (after its type code). */
	private int readEnum() throws IOException {
		int classHandle = readContent(in.readByte());
		SerializedEnumLiteral literal = new SerializedEnumLiteral(pool, classHandle);
		assignHandle(literal);
		literal.setNameHandle(readContent(in.readByte()));
		return literal.getHandle();
	}

	/** Reads an array (after its type code). */
	private int readArray() throws IOException {
		int classHandle = readContent(in.readByte());
		SerializedArray array = new SerializedArray(classHandle, pool);
		assignHandle(array);
		char componentType = pool.getEntity(classHandle, SerializedClass.class).getName().charAt(1);
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			array.getElements().add(readValue(componentType));
		}
		return array.getHandle();
	}
}
