package com.melnevo.index.blacklisting;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Branched index of the uploaded finding blacklist changes: each commit holds one {@link FindingBlacklistCommit}. */
@AIndex(name = FindingBlacklistStagingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class FindingBlacklistStagingIndex extends CommitAssociatedExternalUploadIndexBase<FindingBlacklistCommit> {

	/** Name of the index. */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		super(store);
	}
}
