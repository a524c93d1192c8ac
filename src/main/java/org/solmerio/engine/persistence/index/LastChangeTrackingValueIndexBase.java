package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A specialized {@link ChangeTrackingValueIndexBase} that staves of an
 * underlying meta index for tracking changes. Meaning that a timestamp
 * indicating the last change that occurred on data represented by an instance
 * of this class is persisted.
 */
public abstract class LastChangeTrackingValueIndexBase<T extends Serializable>
		extends ChangeTrackingValueIndexBase<T> {

	/** Constructor. */
	public LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** Sets the last change timestamp to reflect the current system time. */
	private void updateLastChangedTimestamp() throws StorageException {
		// Wall-clock milliseconds taken after the write has finished, not when it started.
		setLastChangeTimestamp(System.currentTimeMillis());
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Updates last changed timestamp.
	 */
	@Override
	public void setValue(String key, T value) throws StorageException {
		super.setValue(key, value);
		// Runs only after the write succeeded; if super.setValue throws, the timestamp stays
		// unchanged. Value and timestamp are two separate writes.
		updateLastChangedTimestamp();
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Updates last changed timestamp.
	 */
	@Override
	public void setValues(PairList<String, T> values) throws StorageException {
		super.setValues(values);
		// Updated once per batch, not once per entry.
		updateLastChangedTimestamp();
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Updates last changed timestamp.
	 */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		updateLastChangedTimestamp();
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Updates last changed timestamp.
	 */
	@Override
	public void removeValues(List<String> keys) throws StorageException {
		super.removeValues(keys);
		// Also updated when none of the keys existed, since nothing checks whether anything was
		// removed.
		updateLastChangedTimestamp();
	}
}
