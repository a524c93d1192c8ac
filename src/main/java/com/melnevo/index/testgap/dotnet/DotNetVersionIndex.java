package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The {@link DotNetVersionIndex} maps a program version to the commit of
 * processing.
 *
 * This means that when we associate a set of uploaded coverage with a program
 * version, we first check if the program version exists and if it does, we keep
 * the existing commit instead of the new one.
 *
 */
@AIndex(name = DotNetVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class DotNetVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "dot-net-program-versions";

	/** {@inheritDoc} */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Attempts to set the commit for the given program version. If the
	 * program version has already been associated with a commit, this method
	 * adjusts the new commit to be the same as the old one.
	 *
	 * @return the effective commit. Note: the effective commit might not
	 * be the actual 'new' commit from 'newCommit', ie. if there was
	 * an old value, this method will return that old commit.
	 */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor newCommit,
			ILogger logger) throws StorageException {
		CommitDescriptor oldCommit = getValue(version);
		// A null value means the version is unseen. A stored value equal to newCommit falls
		// through and is written again unchanged. Only a differing value is kept and reported.
		if (oldCommit != null && !oldCommit.equals(newCommit)) {
			logger.warn(
					"You uploaded new symbol files for an already existing version, but the commits for both uploads are different (was "
							+ oldCommit + ", is now " + newCommit
							+ "). Using the commit from the first upload and merging the mappings from both uploads.");
			return oldCommit;
		}

		// Reached for a new version, or when the stored value already equals newCommit.
		setValue(version, newCommit);
		return newCommit;
	}

}
