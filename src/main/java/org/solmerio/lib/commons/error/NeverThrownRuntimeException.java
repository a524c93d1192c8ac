package org.solmerio.lib.commons.error;

/**
 * Used as exception type parameter where no checked exception is thrown; it
 * is never instantiated.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor (not to be called). */
	private NeverThrownRuntimeException() {
		// never instantiated
	}
}
