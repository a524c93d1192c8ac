package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps track of repository changes that are uploaded into an index.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements IRollbackableIndex {

	/**
	 * Keys and values are split on this sequence. Paths, revisions, branch names and commit
	 * strings must not contain it.
	 */
	private static final String SEPARATOR = ";-;";

	private static final String FILES_KEY_PREFIX = "files:";

	/**
	 * A rollback key is this prefix, then the commit's branch-timestamp key, then the 16-byte MD5
	 * of the file key.
	 */
	private static final byte[] ROLLBACK_KEY_PREFIX = StringUtils.stringToBytes("rollback:");

	/** Length of the binary MD5 digest at the end of a rollback key. */
	private static final int MD5_DIGEST_LENGTH = 16;

	/** Constructor. */
	public RepositoryChangeIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Filters the given keys to file keys and returns them without the file key
	 * prefix.
	 */
	public static List<String> getPathAndRevisionsFromKeys(List<String> keys) {
		// Keys without the file prefix are dropped.
		return CollectionUtils.filterAndMap(keys,
				key -> key.startsWith(RepositoryChangeIndexBase.FILES_KEY_PREFIX),
				key -> StringUtils.stripPrefix(key, RepositoryChangeIndexBase.FILES_KEY_PREFIX));
	}

	/**
	 * Add a number of changed repository files to this index.
	 */
	public void addChangedFiles(List<RepositoryChangeEntry> entries) throws StorageException {

		PairList<byte[], byte[]> values = new PairList<>();

		for (RepositoryChangeEntry entry : entries) {

			// This holds the origin path. The stored value is "TYPE;-;commit", followed by
			// ";-;originCommit;-;originPath" when an origin path is set. An origin commit is then
			// required as well.
			String commitString = entry.getOriginPath();
			String valueAsString = entry.getChangeType().name() + SEPARATOR + entry.getCommit();
			if (commitString != null) {
				valueAsString += SEPARATOR + entry.getOriginCommit().toString() + SEPARATOR + commitString;
			}
			// The branch name is part of the key, so the same path and revision on different
			// branches are stored separately.
			byte[] fileKey = StringUtils
					.stringToBytes(makeFileKey(entry.getPath(), entry.getRevision(), entry.getCommit().getBranchName()));
			values.add(fileKey, StringUtils.stringToBytes(valueAsString));

			// also write an entry for rollback that points to the file key
			values.add(makeRollbackKey(entry.getCommit(), fileKey), fileKey);
		}
		// File entries and rollback entries are written in a single put.
		store.put(values);
	}

	/** Construct the rollback key for the given commit and file key. */
	private static byte[] makeRollbackKey(CommitDescriptor commit, byte[] fileKey) {
		// Hashing the file key gives a fixed-length suffix, which performRollback relies on to
		// locate the timestamp.
		return ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commit.toBranchTimestampKey(),
				Digester.createBinaryMD5Digest(fileKey));
	}

	/**
	 * Construct a key for externally creating repository change keys for the given
	 * files.
	 */
	public static String makeFileKey(String path, String revision, String branchName) {
		// For example, ("a/B.java", "r7", "main") gives "files:a/B.java;-;r7;-;main".
		return FILES_KEY_PREFIX + path + SEPARATOR + revision + SEPARATOR + branchName;
	}

	/**
	 * Get the entries for the given keys (as obtained from
	 * {@link #getPathAndRevisionsFromKeys(List)}).
	 *
	 * @param preserveNull           whether to return a null object for each path
	 *                               and revision lacking a corresponding entry. If
	 *                               <code>true</code>, the result maintains the
	 *                               order of the given keys.
	 */
	public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean preserveNull)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		List<String> revisions = new ArrayList<>();

		for (String pathAndRevision : pathAndRevisions) {
			// For "a/B.java;-;r7;-;main", the revision is "r7" and the path is "a/B.java". An
			// input without a separator throws.
			String revision = getRevisionPart(pathAndRevision);
			revisions.add(revision);
			String path = getPathPart(pathAndRevision);
			paths.add(path);
			keys.add(RepositoryChangeIndexBase.FILES_KEY_PREFIX + pathAndRevision);
		}
		// Results are matched to paths and revisions by index below.
		List<byte[]> bytes = store.getWithStrings(keys);

		List<RepositoryChangeEntry> result = new ArrayList<>();
		for (int i = 0; i < bytes.size(); i++) {
			if (bytes.get(i) != null) {
				result.add(buildEntry(paths.get(i), revisions.get(i), bytes.get(i)));
			} else if (preserveNull) {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * Get the entries for the given commit.
	 */
	public List<RepositoryChangeEntry> getEntriesForCommit(CommitDescriptor commit) throws StorageException {
		List<byte[]> fileKeys = new ArrayList<>();
		// Every rollback key of this commit starts with this prefix. Its values are the file keys
		// written by addChangedFiles.
		store.scan(ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commit.toBranchTimestampKey()),
				(key, value) -> fileKeys.add(value));
		List<byte[]> values = store.get(fileKeys);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (int i = 0; i < fileKeys.size(); i++) {
			String[] parts = StringUtils.stripPrefix(StringUtils.bytesToString(fileKeys.get(i)), FILES_KEY_PREFIX)
					.split(SEPARATOR);
			// The first two fields of the file key are the path and the revision. The branch part
			// is ignored.
			entries.add(buildEntry(parts[0], parts[1], values.get(i)));
		}
		return entries;
	}

	/** Return the path part of a key. */
	private static String getPathPart(String pathAndRevision) {
		// The path is everything before the first separator.
		return pathAndRevision.split(SEPARATOR, 2)[0];
	}

	/** Return the revision part of a key. */
	private static String getRevisionPart(String pathAndRevision) {
		return pathAndRevision.split(SEPARATOR, 3)[1];
	}

	/** Build a new RepositoryChangeEntry from the given key parts and value bytes. */
	private static RepositoryChangeEntry buildEntry(String path, String revision, byte[] valueBytes) {
		String valueAsString = StringUtils.bytesToString(valueBytes);
		// Two parts mean no origin and four parts mean origin commit and origin path. Any other
		// count is treated as having no origin.
		String[] parts = valueAsString.split(SEPARATOR);
		ERepositoryChangeType changeType = EnumUtils.valueOf(ERepositoryChangeType.class, parts[0]);
		CommitDescriptor commit = CommitDescriptor.fromStringRepresentation(parts[1]);
		CommitDescriptor originCommit = null;
		String originPath = null;
		if (parts.length == 4) {
			originCommit = CommitDescriptor.fromStringRepresentation(parts[2]);
			originPath = parts[3];
		}

		return new RepositoryChangeEntry(path, revision, changeType, commit, originPath, originCommit);
	}

	/** Return all the changes stored in this index. */
	public Set<RepositoryChangeEntry> getChanges() throws StorageException {
		final Set<RepositoryChangeEntry> result = new HashSet<>();

		// Equal entries collapse into one element of the set.
		store.scan(RepositoryChangeIndexBase.FILES_KEY_PREFIX, new IKeyValueCallback() {
			@Override
			public void callback(byte[] key, byte[] value) {
				String pathAndRevision = StringUtils.stripPrefix(StringUtils.bytesToString(key),
						RepositoryChangeIndexBase.FILES_KEY_PREFIX);
				result.add(buildEntry(getPathPart(pathAndRevision), getRevisionPart(pathAndRevision), value));
			}
		});

		return result;
	}

	/**
	 * For every branch, entries whose timestamp is newer than the given timestamp
	 * are deleted together with their rollback keys.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> deleteKeys = new ArrayList<>();

		for (String branch : timestampByBranch.keySet()) {
			long preserveTimestamp = timestampByBranch.get(branch);

			// scan for keys newer than the given timestamp
			byte[] prefix = ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, StringUtils.stringToBytes(branch));
			int expectedLength = prefix.length + Long.BYTES + MD5_DIGEST_LENGTH;
			store.scan(prefix, (key, value) -> {
				// Only strictly newer keys are deleted. The value is the file key, so the file
				// entry is removed along with its rollback key.
				if (key.length == expectedLength && extractTimestampFromRollbackKey(key) > preserveTimestamp) {
					deleteKeys.add(key);
					deleteKeys.add(value);
				}
			});
		}

		// Avoids a store call when nothing is to be removed.
		if (!deleteKeys.isEmpty()) {
			store.remove(deleteKeys);
		}
	}

	/**
	 * Return the timestamp part from a rollback key. We expect that the key has the
	 * right format and contains the timestamp and suffix.
	 */
	private static long extractTimestampFromRollbackKey(byte[] key) {
		// With an 8-byte timestamp and a 16-byte digest, a key of length L holds the timestamp in
		// bytes L-24 up to L-16.
		byte[] part = Arrays.copyOfRange(key, key.length - Long.BYTES - MD5_DIGEST_LENGTH,
				key.length - MD5_DIGEST_LENGTH);
		return ByteArrayUtils.byteArrayToLong(part);
	}

}
