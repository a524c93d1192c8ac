package org.solmerio.engine.index.repository.filesystem;

import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index for storing local file contents.
 */
@AIndex(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class FileSystemCacheIndex extends
		SerializationBasedValueProjectIndexWithDynamicNameBase<FileSystemCacheEntry> {

	/** The name of this index. */
	public static final String INDEX_NAME = "fs-cache";

	/** Key delimiter. */
	private static final String KEY_DELIMITER = "#-#";

	/** Constructs the index. Pass it to the super constructor. */
	public FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/** Stores the entry for the given file. */
	public void setValue(String connectionIdentifier, String basePath,
			String relativePathToFile, FileSystemCacheEntry value)
			throws StorageException {
		// Entries are kept separate per connection and per base directory, so the same relative
		// path can appear in each.
		setValue(createKey(connectionIdentifier, basePath, relativePathToFile),
				value);
	}

	/** Returns the entry for the given file. */
	public FileSystemCacheEntry getValue(String connectionIdentifier,
			String basePath, String relativePathToFile) throws StorageException {
		return getValue(createKey(connectionIdentifier, basePath,
				relativePathToFile));
	}

	/**
	 * Returns a list of entries of the index which begin with the specified key
	 * (String).
	 * 
	 * @param connectionIdentifier
	 *            The identifier of the connection.
	 * @param basePath
	 *            The absolute path of the connection's input directory.
	 */
	public List<FileSystemCacheEntry> getEntriesForBasepath(
			String connectionIdentifier, String basePath)
			throws StorageException {
		// An empty relative path gives the prefix "c1#-#/in#-#". The trailing delimiter keeps
		// "/in" from also matching entries under "/input". Keys are dropped and only the entries
		// are returned.
		return getEntriesStartingWith(createKey(connectionIdentifier, basePath, ""))
				.extractSecondList();
	}

	/** Removes the entry for the given file. */
	public void removeValue(String connectionIdentifier, String basePath,
			String relativePathToFile) throws StorageException {
		removeValue(createKey(connectionIdentifier, basePath,
				relativePathToFile));
	}

	/**
	 * Creates a unique key.
	 * 
	 * @param connectionIdentifier
	 *            The identifier of the connection.
	 * @param basePath
	 *            The absolute path of the connection's input directory.
	 * @param relativePathToFile
	 *            The relative path to the file.
	 */
	private static String createKey(String connectionIdentifier,
			String basePath, String relativePathToFile) {
		// Builds "connection#-#basePath#-#relativePath", e.g. ("c1", "/in", "a/B.java") gives
		// "c1#-#/in#-#a/B.java". The field order lets prefix queries select one connection and
		// base path.
		return connectionIdentifier + KEY_DELIMITER + basePath
				+ KEY_DELIMITER + relativePathToFile;
	}

}
