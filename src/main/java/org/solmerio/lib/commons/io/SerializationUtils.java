package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/** Utility methods for Java serialization. */
public class SerializationUtils {

	/** Returns the serialized form of the object. */
	public static byte[] serializeToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns a deep copy of the object made by serializing and deserializing
	 * it; classes are resolved with the class loader.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T cloneBySerialization(T object, ClassLoader classLoader) {
		try (ObjectInputStream in = new ClassLoaderObjectInputStream(
				new ByteArrayInputStream(serializeToByteArray(object)), classLoader)) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not clone " + object.getClass().getName() + ": " + e.getMessage(),
					e);
		}
	}

	/** Object stream that resolves classes with a given class loader. */
	private static class ClassLoaderObjectInputStream extends ObjectInputStream {

		/** The class loader. */
		private final ClassLoader classLoader;

		/** Constructor. */
		private ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
			super(in);
			this.classLoader = classLoader;
		}

		/** {@inheritDoc} */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(description.getName(), false, classLoader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(description);
			}
		}
	}
}
