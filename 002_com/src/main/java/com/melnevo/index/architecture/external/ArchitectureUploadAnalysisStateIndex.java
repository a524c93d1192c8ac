package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An index to store whether an architecture has been added or deleted with the
 * last analyis so we know with when a reanalysis is necessary for the correct
 * results.
 * 
 * <ul>
 * <li>Key: Path of the upload architecture and the timestamp of the upload,
 * joined by {@link #KEY_DELIMITER}.</li>
 * <li>Value: Whether the upload was ADD or DELETE.</li>
 * </ul>
 * 
 */
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> {

	/** Delimiter used in the key */
	private static final String KEY_DELIMITER = "#-#";

	/** Index name */
	public static final String INDEX_NAME = "architecture-upload-state";

	/** Constructor */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/**
	 * An enum listing the different upload types that can be performed for an
	 * architecture path.
	 */
	public enum EArchitectureUploadType {

		/** A new architecture with this path was added. */
		ADD,

		/**
		 * An architecture with this path was deleted, i.e. a new empty
		 * architecture was added.
		 */
		DELETE

	};

	/** Removes the value stored for the architecture path and timestamp */
	public void removeValue(String uniformPath, long timestamp) throws StorageException {
		super.removeValue(createKey(uniformPath, timestamp));
	}

	/** Sets the value for the architecture path and timestamp */
	public void setValue(String uniformPath, long timestamp, EArchitectureUploadType value)
			throws StorageException {
		super.setValue(createKey(uniformPath, timestamp), value);
	}

	/** Returns the value stored for the architecture path and timestamp */
	public EArchitectureUploadType getValue(String uniformPath, long timestamp) throws StorageException {
		return getValue(createKey(uniformPath, timestamp));
	}

	/**
	 * Split the raw key into the architecture path and timestamp.
	 */
	public static Pair<String, Long> splitKey(String key) {
		// String.split reads the delimiter as a regular expression; "#-#" has no special
		// characters, so it matches literally. parts[1] must parse as a long.
		String[] parts = key.split(KEY_DELIMITER);
		return new Pair<>(parts[0], Long.valueOf(parts[1]));
	}

	/** Creates the raw key from the architecture path and timestamp */
	public static String createKey(String uniformPath, long timestamp) {
		// For example, path "arch/a.architecture" with timestamp 1200 gives
		// "arch/a.architecture#-#1200", which splitKey turns back into the same pair.
		return uniformPath + KEY_DELIMITER + timestamp;
	}

	/**
	 * Removes the values for the given paths up to and including the given
	 * timestamp
	 */
	public void removeValuesAndPredecessors(Collection<String> uniformPaths, long timestamp)
			throws StorageException {
		ArrayList<String> toRemove = new ArrayList<>();
		// Each path is used as a key prefix, so the scan visits that path's entries at every
		// timestamp.
		for (Pair<String, EArchitectureUploadType> entry : getEntriesStartingWith(
				new ArrayList<>(uniformPaths))) {
			Pair<String, Long> keyComponents = splitKey(entry.getFirst());
			// The bound is inclusive: entries at exactly this timestamp are removed too, and later
			// ones are kept.
			if (keyComponents.getSecond() <= timestamp) {
				toRemove.add(entry.getFirst());
			}
		}

		// Keys are gathered first and removed in one call after the scan has finished.
		removeValues(toRemove);
	}

}
