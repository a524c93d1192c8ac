package org.solmerio.engine.persistence.store;

/** Exception thrown if a storage system holds no index schema. */
public class SchemaNotFoundException extends StorageException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchemaNotFoundException(String message) {
		super(message);
	}

	/** Constructor. */
	public SchemaNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
