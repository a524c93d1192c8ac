package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index contains for each {@link CommitDescriptor} a {@link RepositoryLogEntry}. Thus this
 * index has one entry per processed revision.
 */
@AIndex(name = RepositoryLogIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogIndex extends CommitAssociationIndexBase<RepositoryLogEntry> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log";

	/** The name of the synthetic commit author for initial commits. */
	public static final String INITIAL_COMMIT_AUTHOR = "Melnevo import";

	/** Message of the initial commit created automatically. */
	public static final String INITIAL_COMMIT_MESSAGE = "Melnevo import";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		// Storage and lookup per commit come from CommitAssociationIndexBase. This class only
		// fixes the entry type and the index name, with commit-isolated storage.
		super(store);
	}

}
