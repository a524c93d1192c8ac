package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Repository connection implementation for the file system.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Author for change sets in this connector. */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/** Revision message for change sets in this connector. */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** The timestamp of this import. */
	protected final long timestamp;

	/** The absolute path of the connection's input directory. */
	protected final File baseDirectory;

	/** The raw store of the cache index. */
	private final IStore rawCacheIndex;

	/**
	 * The change set between the current version of the file system and the
	 * cache.
	 */
	private RepositoryChangeSet changeSet;

	/** Whether this connection belongs to a hidden element connector. */
	private final boolean hiddenElementConnector;

	/** Constructor. */
	public FileSystemRepositoryConnection(String connectionIdentifier,
			String defaultBranchName, File baseDirectory,
			IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, long timestamp,
			IStore fileSystemCacheIndex, boolean hiddenElementConnector) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.rawCacheIndex = fileSystemCacheIndex;
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree, ILogger logger)
			throws RepositoryException {
		String latestRevision = commitTree.getLatestContainedRevisionByBranch()
				.get(defaultBranchName);

		long usedTimestamp = timestamp;
		// on the first import of a hidden element connector, a fixed
		// timestamp of 2 is used
		if (latestRevision == null && hiddenElementConnector) {
			// Applies only when the default branch has no revision yet. Later imports use the real
			// timestamp.
			usedTimestamp = 2;
		}

		// The cache is written under the used timestamp, so that value also names the new
		// revision.
		updateCache(String.valueOf(usedTimestamp));
		// A null change set means no file was added, edited or deleted, so no commit node is
		// created.
		if (changeSet != null) {
			CommitTreeRevision revision = new CommitTreeRevision(
					Long.toString(usedTimestamp), defaultBranchName);
			List<CommitTreeRevision> parentRevisions = createParentRevisionsList(latestRevision);
			// If the new revision equals the latest one, adding it would make a node its own
			// parent.
			if (parentRevisions.contains(revision)) {
				// this state was already imported
				return;
			}

			// The node is named by the used timestamp but dated with the actual import timestamp.
			commitTree.addNode(revision, timestamp, parentRevisions);
		}
	}

	/**
	 * Creates the list of parent revisions for the given source revision
	 * (allows null)
	 */
	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		// Without a previous revision, the new node becomes a root with no parents.
		if (revision == null) {
			return Collections.emptyList();
		}

		return Arrays.asList(new CommitTreeRevision(revision, defaultBranchName));
	}

	/** Updates the cache and changeSet. */
	private void updateCache(String revision) throws RepositoryException {
		try {
			// The head of the default branch is read, and writes go under the given revision.
			FileSystemCacheIndex cacheIndex = openCacheIndex(revision, true);

			// Recreated on every call, so changes from an earlier run are never carried over.
			changeSet = createEmptyChangeSet();

			// entries from cache for this connector
			List<FileSystemCacheEntry> cacheEntries = cacheIndex
					.getEntriesForBasepath(connectionIdentifier,
							baseDirectory.getAbsolutePath());

			// set of file paths of cache entries
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			// This list was read before new files are cached, so the later modified/deleted pass
			// checks only previously cached files.
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			// add new items to cache
			cacheNewFiles(relativeFilePathsFromCache, cacheIndex);

			// update cache and create change set
			cacheModifiedOrDeletedFiles(cacheEntries, cacheIndex);

		} catch (StorageException e) {
			// Cleared so that getChangeSet never returns a partly filled set after a storage
			// failure.
			changeSet = null;
			throw new RepositoryException(e);
		}

		// An empty set is stored as null. Callers treat null as "nothing changed".
		if (changeSet.isEmpty()) {
			changeSet = null;
		}
	}

	/** Creates an empty change set. */
	private RepositoryChangeSet createEmptyChangeSet()
			throws RepositoryException {
		// Revision id, date and commit time all come from the import timestamp, not from the used
		// timestamp.
		return new RepositoryChangeSet(String.valueOf(timestamp),
				defaultBranchName, timestamp, getAuthor(),
				getCommitMessage(), codePatternSupport, timestamp);
	}

	/** Returns the default author for this connector. */
	protected String getAuthor() throws RepositoryException {
		return CHANGE_SET_AUTHOR;
	}

	/** Returns the commit message. */
	private String getCommitMessage() {
		// The date is formatted with Date.toString in the default time zone.
		return CHANGE_SET_MESSAGE + "<" + new Date(timestamp).toString() + ">.";
	}

	/** Get added files from file system and add them to cache. */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache,
			FileSystemCacheIndex cacheIndex) throws StorageException {

		// all files from local file system
		List<File> filesFromFileSystem = getIncludedFiles();

		for (File file : filesFromFileSystem) {
			// Must match the path stored in the cache entries, so both sides use getRelativePath.
			String filename = getRelativePath(file, baseDirectory);
			// check, whether this file exists already in cache
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}
			try {
				// The whole file is read into memory. A read failure aborts the whole update as a
				// StorageException.
				byte[] content = FileSystemUtils.readFileBinary(file);
				addChangeToCache(filename, ERepositoryChangeType.ADD, content,
						file.lastModified(), cacheIndex);

			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	}

	/** Update cache and create change set for all modified or deleted files. */
	private void cacheModifiedOrDeletedFiles(
			List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex cacheIndex) throws StorageException {

		for (FileSystemCacheEntry entry : cachedEntries) {
			try {
				// check, if the file still exists
				File fileFromFS = new File(baseDirectory, entry.getPath());
				// A vanished file has its cache entry removed and is recorded as DELETE, with no
				// content or timestamp.
				if (!fileFromFS.exists()) {
					addChangeToCache(entry.getPath(),
							ERepositoryChangeType.DELETE, null, null,
							cacheIndex);
				} else {
					// check, whether the modified timestamp is different
					cacheModifiedFile(entry, fileFromFS, cacheIndex);
				}
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	}

	/** Compares the cached and the file system entries. */
	private void cacheModifiedFile(FileSystemCacheEntry entry,
			File fileFromFS, FileSystemCacheIndex cacheIndex)
			throws IOException, StorageException {
		// check, whether the modified timestamp is different
		if (fileFromFS.lastModified() != entry.getLastModified()) {
			// Contents are compared only when the modification time differs. If the bytes are
			// equal, no EDIT is recorded and the cached time stays unchanged.
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);
			// the timestamp changed, but maybe the file contents yet
			// did not
			if (!Arrays.equals(content, entry.getContents())) {

				// OK, everything is different
				addChangeToCache(entry.getPath(),
						ERepositoryChangeType.EDIT, content,
						fileFromFS.lastModified(), cacheIndex);
			}
		}
	}

	/** Adds a file change to cache. */
	private void addChangeToCache(String relativeFilePath,
			ERepositoryChangeType changeType, byte[] content, Long lastModified,
			FileSystemCacheIndex cacheIndex) throws StorageException {

		// delete cache entry
		if (changeType == ERepositoryChangeType.DELETE) {
			// Every cache write also records a change, so changeSet must be created before this is
			// called.
			cacheIndex.removeValue(connectionIdentifier,
					baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			// add/edit entry in cache
			cacheIndex.setValue(connectionIdentifier,
					baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content,
							lastModified));
		}
		// add change to changeSet
		changeSet.addChange(relativeFilePath, changeType);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns a list of included files. */
	private List<File> getIncludedFiles() {
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				new FileFilter() {

					@Override
					public boolean accept(File file) {
						// Only regular files are listed, and the include/exclude patterns are
						// matched against the relative path.
						return file.isFile()
								&& isIncluded(getRelativePath(file,
										baseDirectory));
					}
				});
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		// The revision is not used; the current file system state is always listed.
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

	/** Get file path relative to base directory. */
	public static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();

		try {
			// resolve symbolic links before relativizing
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();

		} catch (IOException ignored) {
			// fall back to the unresolved paths
		}
		// Example: base /in and file /in/a/B.java give "a/B.java". Separators are normalized to
		// "/".
		Path relativePath = basePath.relativize(absolutePath);

		return FileSystemUtils
				.normalizeSeparators(relativePath.toString());
	}

	/** Open cache index at given revision. */
	private FileSystemCacheIndex openCacheIndex(String revision,
			boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		if (readWrite) {
			// The revision must be a decimal number, or Long.valueOf throws NumberFormatException.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
					defaultBranchName, Long.valueOf(revision));
		} else {
			// In read-only mode the cache is read as it was at the revision's timestamp.
			historyAccess = HistoryAccessOption.readTimestamp(defaultBranchName, Long.valueOf(revision));
		}

		return new FileSystemCacheIndex(historyAccess.createStore(
				rawCacheIndex, new SchemaEntry(FileSystemCacheIndex.class)));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision)
			throws RepositoryException {
		try {
			FileSystemCacheIndex cacheIndex = openCacheIndex(
					revision.getRevision(), false);
			FileSystemCacheEntry entry = cacheIndex.getValue(
					connectionIdentifier, baseDirectory.getAbsolutePath(), path);

			// A path missing from the cache fails the assertion instead of returning null.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision "
					+ revision + ".");

			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Returns the set built by the last expandCommitTree call, whatever the arguments. It is
		// null if nothing changed.
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(
			CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		return new Pair<>(getAuthor(), getCommitMessage());
	}
}
