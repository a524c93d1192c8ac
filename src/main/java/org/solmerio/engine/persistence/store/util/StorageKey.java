package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;

/** A key of a store, comparable by its bytes. */
public class StorageKey implements Serializable, Comparable<StorageKey> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The bytes of the key. */
	private final byte[] bytes;

	/** Constructor. */
	public StorageKey(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Constructor for a key given as string (UTF-8). */
	public StorageKey(String key) {
		this(StringUtils.stringToBytes(key));
	}

	/** Returns the bytes of the key. */
	public byte[] getBytes() {
		return bytes;
	}

	/** Returns the key as string (UTF-8). */
	public String getAsString() {
		return StringUtils.bytesToString(bytes);
	}

	/** Compares the bytes of the keys in unsigned lexicographic order, as the stores sort keys. */
	@Override
	public int compareTo(StorageKey other) {
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey && Arrays.equals(bytes, ((StorageKey) other).bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getAsString();
	}
}
