package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Value index that also stores the time of the last change of its data, under
 * an internal key that is left out of the listings.
 */
public abstract class ChangeTrackingValueIndexBase<T extends Serializable> extends SerializationBasedValueIndexBase<T> {

	/** Key of the last change timestamp. */
	private static final String LAST_CHANGE_KEY = "#-#last-change#-#";

	/** Constructor. */
	protected ChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isInternalKey(String key) {
		return LAST_CHANGE_KEY.equals(key);
	}

	/** Returns the time of the last change, if one was recorded. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Records the time of the last change. */
	protected void setLastChangeTimestamp(long timestamp) throws StorageException {
		store.putWithString(LAST_CHANGE_KEY, ByteArrayUtils.longToByteArray(timestamp));
	}
}
