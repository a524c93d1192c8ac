package org.solmerio.engine.index.repository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store the mapping from revisions with corresponding repository
 * identifier to commit.
 */
@AIndex(name = RepositoryRevisionIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK })
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "revisions";

	/**
	 * Separator between revision and repository the values in this index are
	 * stored with. Note that this is required to ensure that the
	 * {@link #getCommits(String)} method works correctly. Because
	 * {@link IStore#scan} checks for prefixes, without this separator, a single
	 * revision would be a prefix of the restored keys form another revision
	 * (e.g., revision "10" would be a prefix of revision "100"). By using a
	 * separator ("~" is used here, but any other symbol would work as well),
	 * which ends each revision, we ensure that we can actually get all values
	 * for a specific revision.
	 */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/** Constructor. */
    public RepositoryRevisionIndex(IStore store) {
        super(store);
    }

	/**
	 * @param values
	 *            This list maps the revisions of the values to add to the
	 *            "commit descriptor" in which the values are added (and not
	 *            just the reference that was used, which would be the branch).
	 */
	public void addValues(PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
        PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
            // Key format is revision, "~", repository identifier. For example, revision "10" in
            // repository "r1" is stored as "10~r1", with the serialized commit as the value.
            String key = values.getFirst(i).getRevision() + REVISION_REPOSITORY_SEPARATOR
                    + values.getFirst(i).getRepositoryIdentifier();
			valuesToStore.add(key, StorageUtils.serialize(values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	/**
	 * Returns all commits with corresponding repository identifiers references the given revision.
	 */
	public PairList<CommitDescriptor, String> getCommits(String revision) throws StorageException {
		PairList<CommitDescriptor, String> result = new PairList<>();

		@SuppressWarnings("synthetic-access")
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String keyAsString = StringUtils.bytesToString(key);
				// A limit of 2 splits only at the first "~", so a repository identifier containing
				// "~" stays whole. A "~" inside a revision would shift the split.
				String repositoryIdentifier = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[1];
                CommitDescriptor commit = (CommitDescriptor) StorageUtils.deserialize(value);
                result.add(commit, repositoryIdentifier);
            }
		};
		// The trailing separator limits the prefix scan to this revision: "10~" does not match
		// keys of revision "100".
		store.scan(revision + REVISION_REPOSITORY_SEPARATOR, callback);
		// Exceptions caught inside the callback surface here, after the scan has finished.
		callback.throwCaughtException();

		return result;
	}

	/** Returns the first, i.e. oldest, commit for the given revision. */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
        // Uses the natural ordering of CommitDescriptor. Returns an empty Optional when the
        // revision is unknown.
        return getCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/** Returns all stored revisions. */
	public Set<String> getAllRevisions() throws StorageException {
		Set<String> revisions = new HashSet<>();
		// An empty prefix visits every key. A revision stored for several repositories appears
		// only once in the set.
		store.scanKeys(new byte[0], (key, value) -> {
			String keyAsString = StringUtils.bytesToString(key);
			String revision = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[0];
			revisions.add(revision);
		});
		return revisions;
	}

	/** Trivial class to wrap the combination of revision and repository identifier */
	public static class RevisionAndRepository {
		/** The revision identifier */
		private final String revision;
		/** The repository identifier */
		private final String repositoryIdentifier;

		/** Constructor. */
		public RevisionAndRepository(String revision, String repositoryIdentifier) {
			this.revision = revision;
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/** The revision identifier */
		public String getRevision() {
			return revision;
		}

		/** The repository identifier */
		public String getRepositoryIdentifier() {
			return repositoryIdentifier;
		}
	}
}
