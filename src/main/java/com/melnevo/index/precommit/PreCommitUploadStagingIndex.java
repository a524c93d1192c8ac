package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the pre-commit uploads: each commit on a pre-commit branch holds its {@link PreCommitUploadCommit}.
 * The project's rollbacks leave it alone: the pre-commit service rolls a user's branch back itself.
 */
@AIndex(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class PreCommitUploadStagingIndex extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> {

	/** The name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
	}
}
