package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for external analysis results.
 */
@AIndex(name = "external-analysis-results", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class ExternalAnalysisResultIndex
		extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** Index name */
	public static final String INDEX_NAME = "external-analysis-results";

	/** Separator between partition and path in element keys. */
	public static final String PARTITION_SEPARATOR = "##";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link ExternalAnalysisResults} for the particular elements. */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}

		return CollectionUtils.mapWithException(store.getWithStrings(keys), serialized -> {
			return (ExternalAnalysisResults) StorageUtils.deserialize(serialized);
		});
	}

	/** Sets the {@link ExternalAnalysisResults} for the particular elements. */
	public void setAnalysisResults(String partition,
			PairList<String, ExternalAnalysisResults> pathToResultValues) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); ++i) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/** Returns all paths for which results have been set in this index. */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		List<String> paths = new ArrayList<>();

		// With partition "p" the prefix is "p##". The scan matches "p##src/A.java" but not
		// "pq##src/A.java", so it stays within one partition.
		final String prefix = makePathKey(partition, "");
		store.scanKeys(StringUtils.stringToBytes(prefix), new IKeyValueCallback() {
			@Override
			public void callback(byte[] key, byte[] value) {
				// Removing the prefix leaves only the path, matching what setAnalysisResults was
				// given.
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});

		return paths;
	}

	/** Removes the element results for the given paths. */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}

		store.removeWithStrings(keys);
	}

	/** Returns the key used to store element results. */
	public static final String makePathKey(String partition, String path) {
		// For example, partition "p" and path "src/A.java" give "p##src/A.java".
		return partition + PARTITION_SEPARATOR + path;
	}

	/**
	 * Splits an element key into partition and path. Reverse of
	 * {@link #makePathKey(String, String)}.
	 */
	public static final Pair<String, String> splitKey(String key) {
		// "##" has no regex meaning, so split treats it literally. "p##src/A.java" yields ("p",
		// "src/A.java"). A path containing "##" fails the assertion, and so does an empty path,
		// because "p##" splits into just ["p"].
		String[] components = key.split(PARTITION_SEPARATOR);
		CCSMAssert.isTrue(components.length == 2, "unknown key format: " + key);
		return new Pair<>(components[0], components[1]);
	}
}
