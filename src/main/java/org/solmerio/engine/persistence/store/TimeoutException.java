package org.solmerio.engine.persistence.store;

/**
 * Exception signalling that a storage operation timed out or the storage was
 * temporarily unavailable, so the operation may be retried.
 */
public class TimeoutException extends StorageException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
