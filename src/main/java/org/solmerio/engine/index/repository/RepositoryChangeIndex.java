package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index stores repository changes. Since different resources can
 * correspond to the same revision in a repository, keys are the paths and
 * revisions joined with ";-;". The name of each instance is set dynamically.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryChangeIndex extends RepositoryChangeIndexBase
		implements IProjectIndexWithDynamicName {

	/** Name of this index */
	public static final String INDEX_NAME = "single-repositorychanges";

	/** Repository identifier for external analysis. */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Repository identifier for finding blacklist uploads. */
	public static final String BLACKLIST_COMMITS_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	/** The name of the instance of this index. */
	private String indexInstanceName;

	/** Constructor */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		// Returns null until setName has been called.
		return indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String name) {
		// Every instance carries its own name, set after construction.
		indexInstanceName = name;
	}
}
