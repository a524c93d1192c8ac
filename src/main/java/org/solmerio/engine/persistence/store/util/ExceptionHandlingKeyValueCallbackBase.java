package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Callback whose handling may throw. The first exception is kept (as
 * {@link StorageException}), later entries are skipped, and the scanning code
 * rethrows it with {@link #throwCaughtException()} after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception caught, or <code>null</code>. */
	private StorageException caughtException;

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			caughtException = e;
		} catch (Exception e) {
			caughtException = new StorageException(e);
		}
	}

	/** Handles an entry; may throw. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws Exception;

	/** Throws the first exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
