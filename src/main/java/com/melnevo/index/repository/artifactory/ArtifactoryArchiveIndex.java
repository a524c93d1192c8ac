package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of the archives of an Artifactory repository: the archives of each revision, which archives were extracted,
 * the content (and its hash) of the extracted files per revision, and the interpreted timestamp of each revision.
 */
@AIndex(name = "artifactory-archive-content", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryArchiveIndex extends IndexBase implements IProjectIndex {

	/** Prefix of the keys of the archive lists, followed by the revision key. */
	private static final String ARCHIVES_PREFIX = "archives#";

	/** Prefix of the keys of the processed archives, followed by the archive path. */
	private static final String PROCESSED_PREFIX = "processed#";

	/** Prefix of the keys of the file contents, followed by the revision key and the path. */
	private static final String CONTENT_PREFIX = "content#";

	/** Prefix of the keys of the content hashes, followed by the revision key and the path. */
	private static final String HASH_PREFIX = "hash#";

	/** Prefix of the keys of the timestamps, followed by the revision. */
	private static final String TIMESTAMP_PREFIX = "timestamp#";

	/** Separates the revision key from the path. */
	private static final String SEPARATOR = "#";

	/** Constructor. */
	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the revision: branch and revision. */
	private static String getRevisionKey(CommitTreeRevision revision) {
		return revision.getBranchName() + SEPARATOR + revision.getRevision() + SEPARATOR;
	}

	/** Stores the archives of the revision and returns whether they differ from the stored ones. */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Set<String> archivePaths)
			throws StorageException {
		ArrayList<String> archives = new ArrayList<>(new TreeSet<>(archivePaths));
		String key = ARCHIVES_PREFIX + getRevisionKey(revision);
		byte[] stored = store.getWithString(key);
		if (stored != null && archives.equals(StorageUtils.deserialize(stored))) {
			return false;
		}
		store.putWithString(key, StorageUtils.serialize(archives));
		return true;
	}

	/** Returns the archives of the revision. */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		byte[] stored = store.getWithString(ARCHIVES_PREFIX + getRevisionKey(revision));
		if (stored == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(stored);
	}

	/** Returns whether the archive was extracted. */
	public boolean isArchiveProcessed(String archive) throws StorageException {
		return store.getWithString(PROCESSED_PREFIX + archive) != null;
	}

	/** Marks the archive as extracted. */
	public void setArchiveProcessed(String archive) throws StorageException {
		store.putWithString(PROCESSED_PREFIX + archive, new byte[0]);
	}

	/** Stores the content of the file of the revision. */
	public void setContent(CommitTreeRevision revision, String path, byte[] content) throws StorageException {
		store.putWithString(CONTENT_PREFIX + getRevisionKey(revision) + path, content);
		store.putWithString(HASH_PREFIX + getRevisionKey(revision) + path, Digester.createBinaryMD5Digest(content));
	}

	/** Returns the contents of the files of the revision (null for unknown files). */
	public List<byte[]> getContent(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(CONTENT_PREFIX + getRevisionKey(revision) + path);
		}
		return store.getWithStrings(keys);
	}

	/** Returns the hashes of the contents of all files of the revision, by path. */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		String prefix = HASH_PREFIX + getRevisionKey(revision);
		Map<String, byte[]> hashesByPath = new HashMap<>();
		PairList<String, byte[]> entries = new PairList<>();
		store.scan(StringUtils.stringToBytes(prefix),
				(key, value) -> entries.add(StringUtils.bytesToString(key).substring(prefix.length()), value));
		entries.forEach(hashesByPath::put);
		return hashesByPath;
	}

	/** Returns the stored timestamp of the revision, or -1 if none is stored. */
	public long getTimestampForRevision(String revision) throws StorageException {
		byte[] stored = store.getWithString(TIMESTAMP_PREFIX + revision);
		if (stored == null) {
			return -1;
		}
		return ByteArrayUtils.byteArrayToLong(stored);
	}

	/** Stores the timestamp of the revision. */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.putWithString(TIMESTAMP_PREFIX + revision, ByteArrayUtils.longToByteArray(timestamp));
	}
}
