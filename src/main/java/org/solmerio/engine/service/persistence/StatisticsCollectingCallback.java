package org.solmerio.engine.service.persistence;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * A callback that accumulates statistics on the entries.
 */
/* package */class StatisticsCollectingCallback implements IKeyValueCallback {

	/** Total number of entries. */
	private long entryCount = 0;

	/** Total size for the keys, in bytes. */
	private long keySize = 0;

	/** Total size for the values, in bytes. */
	private long valueSize = 0;

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte[] value) {
		entryCount += 1;
		keySize += key.length;
		if (value != null) {
			valueSize += value.length;
		}

	}

	/** Returns the total number of entries. */
	public long getEntryCount() {
		return entryCount;
	}

	/** Returns the total size for the keys, in bytes. */
	public long getKeySize() {
		return keySize;
	}

	/** Returns the total size for the values, in bytes. */
	public long getValueSize() {
		return valueSize;
	}

	/** Returns a string representation of the collected statistics. */
	public String toCsvString(String separator) {
		double sn = Math.max(1, entryCount);

		return entryCount + separator + (keySize + valueSize) + separator
				+ keySize + separator + valueSize + separator + (keySize / sn)
				+ separator + (valueSize / sn);
	}

}
