package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves a {@link CommitTreeIndex} from a {@link PreCommitUploadStagingIndex}
 */
@ASolmeRioProcessor
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase<PreCommitUploadCommit> {

	/** Used to signal start of revision string */
	/* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

	/** Identifier for external uploads */
	public static final String REPOSITORY_IDENTIFIER = "precommit";

	/**
	 * {@link IStore} for the {@link PreCommitUploadStagingIndex} containing the raw updates from
	 * the forwarder.
	 */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store")
	public IStore preCommitUploadRawStore;

	/** The {@link CommitTreeIndex} used for this scheduling */
	@ASolmeRioFieldParameter(parameter = "precommit-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/**
	 * Pre-commit uploads need no per-commit work here. The node is added in addNode, and the
	 * content is written by PreCommitUploadPersister.
	 */
	@Override
	protected void processCommit(PreCommitUploadCommit uploadInfo, CommitDescriptor commit) {
		// no action 
	}

	/**
	 * Converts the given commit to a dummy revision string that can be displayed in the UI for the
	 * commit source in the debug repository explorer.
	 */
	/* package */ static String toRevisionString(CommitDescriptor commit) {
		// Prefix plus the UI-formatted timestamp, so commits with the same timestamp get the same
		// string. The persister passes this string and the prefix to the repository log.
		return REVISION_PREFIX + DateUtils.getUiFormattedDateString(commit.getTimestamp());
	}

	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// The staging store is read at the commit named by the branch and timestamp of the node
		// being added.
		BranchCommitReadingStore storeForCommit = new BranchCommitReadingStore(preCommitUploadRawStore,
				BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp()));

		PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();
		// The parent commit passed last comes from the staged upload info.
		commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions,
				CCSMAssert::fail, commitInfo.getParentCommit());
	}

	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IStore getUploadStore() {
		return preCommitUploadRawStore;
	}
}
