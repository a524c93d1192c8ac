package org.solmerio.lib.commons.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/** Tests the parsing, changing and writing of serialized values that storage migrations rest on. */
public class SerializedEntityParserTest {

	/** A stored value. */
	public static class Value implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** A primitive field. */
		private long timestamp = 42;

		/** A string field. */
		private String name = "Old";

		/** A field holding null. */
		private String comment = null;

		/** A set of strings (written by HashSet.writeObject). */
		private HashSet<String> users = new HashSet<>(Arrays.asList("Ann", "BOB"));

		/** A list (written by ArrayList.writeObject) that refers to the name string again. */
		private ArrayList<String> names = new ArrayList<>();
	}

	/** Changed fields and set elements survive writing and are read back by ObjectInputStream. */
	@Test
	public void testChangeAndWrite() throws Exception {
		Value value = new Value();
		value.names.add(value.name);
		SerializedEntityPool pool = SerializedEntityParser.parse(SerializationUtils.serializeToByteArray(value));

		SerializedClass valueClass = pool.findClass(Value.class.getName());
		List<SerializedObject> instances = SerializedEntityUtils.findInstancesOf(valueClass, pool);
		assertEquals(1, instances.size());
		SerializedObject object = instances.get(0);
		assertEquals(42L, object.getFieldValue("timestamp"));
		assertEquals("Old", SerializedEntityUtils.getStringFieldValue(pool, object, "name"));
		assertNull(SerializedEntityUtils.getStringFieldValue(pool, object, "comment"));

		object.setFieldValue("timestamp", 7L);
		SerializedEntityUtils.setStringFieldValue(pool, object, "comment", "New");
		int usersHandle = ((Number) object.getFieldValue("users")).intValue();
		SerializationMigrationUtils.transformStringsInHashSet(pool.getEntity(usersHandle, SerializedObject.class),
				String::toLowerCase, pool);

		byte[] written = SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(written))) {
			Value read = (Value) in.readObject();
			assertEquals(7L, read.timestamp);
			assertEquals("New", read.comment);
			assertEquals(new HashSet<>(Arrays.asList("ann", "bob")), read.users);
			assertEquals(Arrays.asList("Old"), read.names);
		}
	}
}
