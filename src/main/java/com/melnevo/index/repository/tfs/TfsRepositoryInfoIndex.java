package com.melnevo.index.repository.tfs;

import java.util.OptionalInt;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the meta-information of a TFS repository: the changesets the configured start and end settings resolved
 * to, and the last scanned changeset of each branch.
 */
@AIndex(name = "tfs-repository-infos", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class TfsRepositoryInfoIndex extends SerializationBasedValueIndexBase<Integer> implements IProjectIndex {

	/** Key of the start changeset. */
	private static final String START_REVISION_KEY = "#start-revision#";

	/** Key of the end changeset. */
	private static final String END_REVISION_KEY = "#end-revision#";

	/** Prefix of the keys of the last scanned changesets, followed by the branch. */
	private static final String LAST_SCAN_REVISION_PREFIX = "#last-scan#";

	/** Constructor. */
	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the stored value of the key, if any. */
	private OptionalInt getOptionalValue(String key) throws StorageException {
		Integer value = getValue(key);
		if (value == null) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(value);
	}

	/** Returns the changeset the start setting resolved to, if stored. */
	public OptionalInt getStartRevision() throws StorageException {
		return getOptionalValue(START_REVISION_KEY);
	}

	/** Stores the changeset the start setting resolved to. */
	public void setStartRevision(Integer revision) throws StorageException {
		setValue(START_REVISION_KEY, revision);
	}

	/** Returns the changeset the end setting resolved to, if stored. */
	public OptionalInt getEndRevision() throws StorageException {
		return getOptionalValue(END_REVISION_KEY);
	}

	/** Stores the changeset the end setting resolved to. */
	public void setEndRevision(Integer revision) throws StorageException {
		setValue(END_REVISION_KEY, revision);
	}

	/** Returns the last scanned changeset of the branch, if stored. */
	public OptionalInt getLastScanRevision(String branch) throws StorageException {
		return getOptionalValue(LAST_SCAN_REVISION_PREFIX + branch);
	}

	/** Stores the last scanned changeset of the branch. */
	public void setLastScanRevision(String branch, Integer revision) throws StorageException {
		setValue(LAST_SCAN_REVISION_PREFIX + branch, revision);
	}
}
