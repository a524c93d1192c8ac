package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores analysis results for elements uploaded as part of a commit to the
 * external upload mechanism.
 */
@AIndex(name = ExternalAnalysisResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class ExternalAnalysisResultIndex extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** Index name */
	public static final String INDEX_NAME = "external-analysis-results";

	/** Separates partition ID from path key */
	public static final String PARTITION_SEPARATOR = "##";

	/**
	 * Create and open index.
	 */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/** Returns results for the given paths. */
	public List<ExternalAnalysisResult> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}

		return CollectionUtils.mapWithException(store.getWithStrings(keys),
				value -> StorageUtils.deserialize(value));
	}

	/** Sets analysis results for the given elements. */
	public void setAnalysisResults(String partition,
			PairList<String, ExternalAnalysisResult> pathToResultValues) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); i++) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}

		// All entries are written with a single store call.
		store.putWithStrings(keysValues);
	}

	/**
	 * Get all paths of result elements that are stored in the respective index
	 * with the same partition name
	 */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		List<String> paths = new ArrayList<>();
		// The prefix "partition##" limits the scan to keys built by makePathKey for this
		// partition.
		String prefix = makePathKey(partition, "");
		store.scanKeys(StringUtils.stringToBytes(prefix), new IKeyValueCallback() {
			@Override
			public void callback(byte[] key, byte[] value) {
				// Returns the bare path, without the partition prefix.
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});

		return paths;
	}

	/** Removes stored items for the given paths from the respective partition */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}

		store.removeWithStrings(keys);
	}

	/**
	 * Combines partition and path values for uniquely identifying entries in
	 * {@link IStore} datastructure
	 */
	public static final String makePathKey(String partition, String path) {
		// For partition "main" and path "src/A.java" the key is "main##src/A.java".
		return partition + PARTITION_SEPARATOR + path;
	}

	/** Reverses the {@link #makePathKey(String, String)} method. */
	public static final Pair<String, String> splitKey(String key) {
		// Only keys whose partition and path both lack "##" give two parts. An empty path also
		// fails, because split drops the trailing empty string and leaves one part.
		String[] components = key.split(PARTITION_SEPARATOR);
		CCSMAssert.isTrue(components.length == 2, "unknown key format: " + key);
		return new Pair<>(components[0], components[1]);
	}
}
