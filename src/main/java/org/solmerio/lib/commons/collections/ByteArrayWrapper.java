package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/** Wraps a byte array so that it can be used as key in maps and sets (compared by content). */
public class ByteArrayWrapper implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The bytes. */
	private final byte[] bytes;

	/** Constructor. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes. */
	public byte[] getBytes() {
		return bytes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) obj).bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
