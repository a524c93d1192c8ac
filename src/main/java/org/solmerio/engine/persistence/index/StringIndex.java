/*
 * Maps string keys to string values by converting between text and bytes with StringUtils, so
 * every ValueIndexBase operation works on plain strings.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Index mapping string keys to string values (stored as UTF-8). */
public class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	public StringIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(String value) throws StorageException {
		return StringUtils.stringToBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String byteArrayToValue(byte[] bytes) throws StorageException {
		// Any stored bytes are accepted here; unlike LongIndex, there is no length check before
		// decoding.
		return StringUtils.bytesToString(bytes);
	}
}
