package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores changes for a single commit. This index is shared by all
 * retrievers and the full crawler in order to avoid doing redundant work. When
 * a change list has been computed by one retriever it will be in this index and
 * following commits can continue the crawl from the latest change.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryChangeIndex extends RepositoryChangeIndexBase
		implements IProjectIndexWithDynamicName {

	/** Name under which this index is registered. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/**
	 * We use this identifier (as universal project name) for indexing during
	 * on-demand analyses.
	 */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Name of the index instance that is currently worked on. */
	private String indexInstanceName;

	/** Constructor */
	public RepositoryChangeIndex(IStore storage) {
		super(storage);
	}

	/**
	 * Returns the name of the currently active index instance, or null if none
	 * has been set.
	 */
	@Override
	public String getName() {
		// Stays null until setName is called. The annotation's "(dynamic)" name does not supply
		// one, so an instance name must be set before this value is relied on.
		return indexInstanceName;
	}

	/** Sets the name of the currently active index instance. */
	@Override
	public void setName(String indexInstanceName) {
		// Plain mutable state without synchronization. One object holds exactly one active
		// instance name at a time.
		this.indexInstanceName = indexInstanceName;
	}
}
