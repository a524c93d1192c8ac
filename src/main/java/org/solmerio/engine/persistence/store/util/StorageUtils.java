package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for stores: serialization of values, copying, export and import. */
public class StorageUtils {

	/** Marks the end of an exported store. */
	private static final int END_OF_STORE = -1;

	/** Number of entries written to a store at once when copying or importing. */
	private static final int BATCH_SIZE = 1000;

	/** Serializes the value with Java serialization. */
	public static byte[] serialize(Serializable value) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + value.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes a value serialized with {@link #serialize(Serializable)}; <code>null</code> for <code>null</code>. */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass description)
					throws IOException, ClassNotFoundException {
				try {
					return Class.forName(description.getName(), false,
							Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException e) {
					return super.resolveClass(description);
				}
			}
		}) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize value", e);
		}
	}

	/** Deserializes each value; <code>null</code> values stay <code>null</code>. */
	public static <T> List<T> deserializeValues(List<byte[]> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a serialized list of strings; an empty list for <code>null</code>. */
	public static ArrayList<String> deserializeStringList(byte[] bytes) throws StorageException {
		List<String> list = deserialize(bytes);
		if (list == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(list);
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(new byte[0], new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns the keys starting with the prefix. */
	public static List<byte[]> listKeysStartingWith(String prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(StringUtils.stringToBytes(prefix), new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns all entries of the store with string keys. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(StringUtils.bytesToString(key), value);
			}
		});
		return entries;
	}

	/** Returns the number of keys in the store. */
	public static int keyCount(IStore store) throws StorageException {
		return listKeys(store).size();
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.remove(listKeys(store));
	}

	/** Removes the keys from beginKey (inclusive) to endKey (exclusive). */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey) throws StorageException {
		deleteRange(store, beginKey, endKey, key -> true);
	}

	/** Removes the keys from beginKey (inclusive) to endKey (exclusive) that pass the filter. */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey, Predicate<byte[]> keyFilter)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(beginKey, endKey, (key, value) -> {
			if (keyFilter.test(key)) {
				synchronized (keys) {
					keys.add(key);
				}
			}
		});
		store.remove(keys);
	}

	/** Copies all entries of the source store into the target store. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		PairList<byte[], byte[]> batch = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				batch.add(key, value);
				if (batch.size() >= BATCH_SIZE) {
					target.put(batch);
					batch.clear();
				}
			}
		};
		source.scan(new byte[0], callback);
		callback.throwCaughtException();
		target.put(batch);
	}

	/**
	 * Writes all entries of the store to the stream: for each entry the length
	 * and bytes of key and value, then {@link #END_OF_STORE}.
	 * 
	 * @return the number of entries written.
	 */
	public static int exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		for (int i = 0; i < entries.size(); i++) {
			writeBytes(out, entries.getFirst(i));
			writeBytes(out, entries.getSecond(i));
		}
		out.writeInt(END_OF_STORE);
		out.flush();
		return entries.size();
	}

	/** Writes the length and the bytes. */
	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** Reads the entries written by {@link #exportStore(IStore, DataOutputStream)} into the store. */
	public static void importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		PairList<byte[], byte[]> batch = new PairList<>();
		while (true) {
			int keyLength;
			try {
				keyLength = in.readInt();
			} catch (EOFException e) {
				break;
			}
			if (keyLength == END_OF_STORE) {
				break;
			}
			byte[] key = new byte[keyLength];
			in.readFully(key);
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			batch.add(key, value);
			if (batch.size() >= BATCH_SIZE) {
				store.put(batch);
				batch.clear();
			}
		}
		store.put(batch);
	}
}
