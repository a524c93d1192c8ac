package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores repository change entries of a single repository.
 */
public class RepositoryChangeIndex extends RepositoryChangeIndexBase {

	/** Index name. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/**
	 * Identifier used to mark the fact that a commit was relevant to the
	 * external analysis.
	 */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Constructor. */
	public RepositoryChangeIndex(IStore store) {
		// All storage behaviour comes from the base class. This type only adds the index name and
		// the external analysis identifier.
		super(store);
	}
}
