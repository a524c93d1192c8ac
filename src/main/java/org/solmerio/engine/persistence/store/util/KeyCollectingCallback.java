package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** Callback that adds the keys of a scan to a list. */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The list the keys are added to. */
	private final List<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(List<byte[]> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		keys.add(key);
	}
}
