/*
 * Stores Long values as 8-byte arrays in a string-keyed store by supplying the two converters that
 * ValueIndexBase's get, set, merge and scan methods call.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index mapping string keys to long values (stored as 8 bytes). */
public class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	public LongIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Long value) throws StorageException {
		return ByteArrayUtils.longToByteArray(value);
	}

	/** {@inheritDoc} */
	@Override
	protected Long byteArrayToValue(byte[] bytes) throws StorageException {
		// Bytes of any other length raise a StorageException instead of being decoded into a wrong
		// number.
		if (bytes.length != Long.BYTES) {
			throw new StorageException("Stored value is no long: " + bytes.length + " bytes");
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}
}
