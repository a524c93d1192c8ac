package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Callback for store scans that deserializes each value into a list. A failure during the scan is
 * kept and thrown by {@link #getResultOrThrowException()}.
 */
public class ResultListCallback<T> implements IKeyValueCallback {

	/** The deserialized values. */
	private final List<T> result = new ArrayList<>();

	/** The first exception that occurred (or <code>null</code>). */
	private StorageException exception;

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		if (exception != null) {
			return;
		}
		try {
			result.add((T) StorageUtils.deserialize(value));
		} catch (StorageException e) {
			exception = e;
		}
	}

	/** Returns the deserialized values or throws the exception that occurred during the scan. */
	public synchronized List<T> getResultOrThrowException() throws StorageException {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
