package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.Arrays;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retriever for Crucible review uploads.
 */
@ASolmeRioProcessor(description = "Retrieves Crucible change data.")
public class CrucibleChangeRetriever extends ExternalUploadChangeRetrieverBase<ReviewUpload> {

	/** The name of the change index. */
	public static final String REVIEW_CHANGES_INDEX_NAME = "external-review-changes";

	/** The name of the commit tree index. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-review-commit-tree";

	/** The repository identifier for Crucible review uploads. */
	static final String CRUCIBLE_REPOSITORY_IDENTIFER = "Crucible review uploads";

	/** The SolmeRio block name. */
	public static final String BLOCK_NAME = "com.melnevo.index.reviews.CrucibleChangeRetriever";

	/** The dummy entry. */
	private static final String DUMMY_ENTRY = "DUMMY_ENTRY";

	/** The external upload index store. */
	@ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index mapping review IDs to reviews")
	public IStore externalReviewStore;

	/** The index for change data. */
	@ASolmeRioFieldParameter(parameter = "external-review-changes", attribute = "rw-index", description = "The index containing changes")
	public RepositoryChangeIndex changeIndex;

	/** The index for commit trees. */
	@ASolmeRioFieldParameter(parameter = "external-review-commit-tree", attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return externalReviewStore;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return CRUCIBLE_REPOSITORY_IDENTIFER;
	}

	/**
	 * Creates a dummy {@link RepositoryChangeEntry} at the provided artificial {@link CommitDescriptor}.
	 */
	@Override
	protected void processCommit(ReviewUpload commit, CommitDescriptor artificialCommitDescriptor) throws StorageException {
		// The upload content is not read here. Only a placeholder change is recorded, so the
		// artificial commit appears in the change index.
		createDummyChangeIndexEntry(artificialCommitDescriptor, changeIndex);
	}

	/**
	 * Creates dummy entry to be available through {@link RepositoryChangeIndex}.
	 */
	private void createDummyChangeIndexEntry(CommitDescriptor artificialCommitDescriptor, RepositoryChangeIndex changeIndex)
			throws StorageException {
		// The timestamp is made unique per branch and repository identifier, so two uploads with
		// equal timestamps do not collide. The corrected value serves as both the revision string
		// and the commit timestamp, e.g. 1000 becomes revision "1000".
		long correctedTimestamp = timestampCorrectionIndex.obtainUniqueTimestamp(artificialCommitDescriptor.getTimestamp(),
				artificialCommitDescriptor.getBranchName(), getRepositoryIdentifier());

		String revision = Long.toString(correctedTimestamp);
		// The artificial branch name is resolved to a regular branch name, with defaultBranchName
		// passed for the resolution.
		String resolvedBranchName = ExternalUploadUtils
				.resolveArtificialToNormalBranchName(artificialCommitDescriptor, defaultBranchName).getBranchName();

		// DUMMY_ENTRY stands in as the changed path, recorded as an ADD on the resolved branch at
		// the corrected timestamp.
		RepositoryChangeEntry changeEntry = new RepositoryChangeEntry(DUMMY_ENTRY, revision, ERepositoryChangeType.ADD,
				new CommitDescriptor(resolvedBranchName, correctedTimestamp));

		changeIndex.addChangedFiles(Arrays.asList(changeEntry));
	}

}
