package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Loads changes from the finding blacklist staging index.
 */
@ASolmeRioProcessor(description = "Loads changes from the finding blacklist staging index.")
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase<FindingBlacklistCommit> {

	/** The prefix to use for repository entries */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";

	/** The commit tree index name */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	/** The identifier for blacklist uploads. */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	/** The finding blacklist staging index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store", description = "The finding blacklist staging index")
	public IStore findingBlacklistRawStore;

	/** The commit tree index */
	@ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// Written here as rw-index. The persister reads this same tree through its
		// finding-blacklist-commit-tree parameter.
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		// Uploads are read from this raw staging store, which the persister reads through the same
		// finding-blacklist-staging parameter.
		return findingBlacklistRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		// Per-commit processing does nothing here, because the persister applies the events and
		// writes the log entries.
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommit(FindingBlacklistCommit commit, CommitDescriptor artificialCommitDescriptor) {
		// Nothing to do per commit.
	}
}
