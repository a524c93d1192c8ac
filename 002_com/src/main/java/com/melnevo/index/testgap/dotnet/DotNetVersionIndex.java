package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The {@link DotNetVersionIndex} maps a program version to the epoch timestamp of
 * processing.
 *
 * This means that when we associate a set of uploaded coverage with a program
 * version, we first check if the program version exists and if it does, we keep
 * the existing timestamp instead of the new one.
 *
 */
public class DotNetVersionIndex extends LongIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "dot-net-program-versions";

	/** {@inheritDoc} */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Attempts to set the timestamp for the given program version. If the
	 * program version has already been associated with a timestamp, this method
	 * adjusts the new timestamp to be the same as the old one.
	 *
	 * @return the effective timestamp. Note: the effective timestamp might not
	 * be the actual 'new' timestamp from 'newTimestamp', ie. if there was
	 * an old value, this method will return that old timestamp.
	 */
	public long setTimestampForVersionUnlessItExists(String version, long newTimestamp, ILogger logger)
			throws StorageException {
		Long oldTimestamp = getValue(version);
		// A null value means the version is unseen. A stored value equal to newTimestamp falls
		// through and is written again unchanged. Only a differing value is kept and reported.
		if (oldTimestamp != null && !oldTimestamp.equals(newTimestamp)) {
			logger.warn(
					"You uploaded new symbol files for an already existing version, but the timestamps for both uploads are different (was "
							+ oldTimestamp + ", is now " + newTimestamp
							+ "). Using the timestamp from the first upload and merging the mappings from both uploads.");
			return oldTimestamp;
		}

		// Reached for a new version, or when the stored value already equals newTimestamp.
		setValue(version, newTimestamp);
		return newTimestamp;
	}

}
