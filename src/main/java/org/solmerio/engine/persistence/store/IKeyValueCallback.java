package org.solmerio.engine.persistence.store;

/** Callback receiving the key/value pairs of a scan. */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each key/value pair found. For scans of keys only, the value
	 * is <code>null</code> or empty.
	 */
	void callback(byte[] key, byte[] value);
}
