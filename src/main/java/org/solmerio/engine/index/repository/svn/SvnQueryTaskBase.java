package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Base class of queries on one revision of an SVN repository that are split into tasks run by a
 * {@link SvnRepositoryExecutor}. Tasks may submit further tasks; {@link #finishCrawl()} waits for
 * all of them.
 */
public abstract class SvnQueryTaskBase {

	/** The repository queried. */
	protected final SVNRepository repository;

	/** The revision queried. */
	protected final long revision;

	/** The executor running the tasks. */
	protected final SvnRepositoryExecutor repositoryExecutor;

	/** The futures of all submitted tasks, in the order of submission. */
	protected final List<Future<?>> futures = Collections.synchronizedList(new ArrayList<>());

	/** Constructor. */
	protected SvnQueryTaskBase(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor) {
		this.repository = repository;
		this.revision = revision;
		this.repositoryExecutor = repositoryExecutor;
	}

	/**
	 * Waits until all submitted tasks, including those submitted by running tasks, have finished.
	 * A task submits its sub tasks before it ends, so they are in the list when its future is done.
	 */
	public void finishCrawl() throws RepositoryException {
		for (int i = 0; i < futures.size(); i++) {
			try {
				futures.get(i).get();
			} catch (ExecutionException e) {
				throw new RepositoryException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RepositoryException(e);
			}
		}
	}
}
