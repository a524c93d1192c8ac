package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Retrieves the next commit of the uploaded external analysis results, which the persister then integrates into the
 * project's indexes.
 */
@ASolmeRioProcessor(description = "Retrieves the commits of uploaded external analysis results.")
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase<ExternalAnalysisCommitInfo> {

	/** The repository identifier for external analysis uploads. */
	private static final String REPOSITORY_IDENTIFIER = "External analysis uploads";

	/** The store of the uploaded results. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = "The index of the uploaded external analysis results.")
	public IStore externalAnalysisResultsStore;

	/** The index for commit trees. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-commit-tree", attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return externalAnalysisResultsStore;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	/** The uploaded results are integrated by the persister; the commit itself needs no further processing. */
	@Override
	protected void processCommit(ExternalAnalysisCommitInfo data, CommitDescriptor commit) {
		// nothing to do
	}
}
