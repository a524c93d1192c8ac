package org.solmerio.engine.persistence.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for large values that are written to and read from streams. A value
 * is stored in chunks: the key holds the number of chunks, the keys
 * <code>key#chunk#i</code> hold the chunks.
 */
public abstract class ChunkValueIndexBase<T> extends IndexBase {

	/** Maximal size of a chunk in bytes. */
	private static final int CHUNK_SIZE = 1024 * 1024;

	/** Infix of the chunk keys. */
	private static final String CHUNK_INFIX = "#chunk#";

	/** Constructor. */
	protected ChunkValueIndexBase(IStore store) {
		super(store);
	}

	/** Reads a value from the stream. */
	protected abstract T readValueFromStream(InputStream in) throws StorageException;

	/** Writes the value to the stream. */
	protected abstract void writeValueToStream(OutputStream out, T value) throws StorageException;

	/** Returns the value of the key or <code>null</code>. */
	public T getValue(String key) throws StorageException {
		byte[] count = store.getWithString(key);
		if (count == null) {
			return null;
		}
		List<String> chunkKeys = new ArrayList<>();
		for (int i = 0; i < ByteArrayUtils.byteArrayToInt(count); i++) {
			chunkKeys.add(chunkKey(key, i));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] chunk : store.getWithStrings(chunkKeys)) {
			if (chunk == null) {
				throw new StorageException("Missing chunk of value " + key);
			}
			bytes.write(chunk, 0, chunk.length);
		}
		return readValueFromStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** Stores the value for the key, replacing the chunks of the former value. */
	public void setValue(String key, T value) throws StorageException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeValueToStream(out, value);
		byte[] bytes = out.toByteArray();

		removeValue(key);
		PairList<String, byte[]> chunks = new PairList<>();
		int count = 0;
		for (int start = 0; start < bytes.length; start += CHUNK_SIZE) {
			chunks.add(chunkKey(key, count++), Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_SIZE)));
		}
		chunks.add(key, ByteArrayUtils.intToByteArray(count));
		store.putWithStrings(chunks);
	}

	/** Removes the value of the key with its chunks. */
	public void removeValue(String key) throws StorageException {
		store.removeByPrefix(StringUtils.stringToBytes(key + CHUNK_INFIX));
		store.removeWithString(key);
	}

	/** Returns the key of a chunk. */
	private static String chunkKey(String key, int index) {
		return key + CHUNK_INFIX + index;
	}
}
