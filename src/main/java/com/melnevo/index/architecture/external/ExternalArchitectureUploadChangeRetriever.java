package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Retrieves changes from external architecture uploads. There are no real
 * changes; merely the timestamps/commits at which architectures were uploaded.
 */
@ASolmeRioProcessor(description = "Loads changes from an ExternalArchitectureUploadIndex.")
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase<ArchitectureUploadInfo>{

	/** Repository identifier for the upload store / index. */
	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	/** The raw store from which the architecture uploads are loaded. */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store")
	public IStore externalArchitectureUploadStore;

	/**
	 * The commit tree index of the architecture uploads.
	 */
	@ASolmeRioFieldParameter(parameter = "external-architecture-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected void processCommit(ArchitectureUploadInfo commit, CommitDescriptor artificialCommitDescriptor) {
		// We never access the index content
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		// The persister reuses this constant, so both refer to the same upload repository.
		return REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// This commit tree is bound as a read-write index, while the persister receives it
		// read-only.
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		// Bound through the same parameter name, external-architecture-uploads, as the persister's
		// raw store.
		return externalArchitectureUploadStore;
	}

}
