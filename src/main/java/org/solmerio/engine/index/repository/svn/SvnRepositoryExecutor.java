package org.solmerio.engine.index.repository.svn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Runs queries against an SVN repository in a fixed number of worker threads. An
 * {@link SVNRepository} serves one request at a time, so each worker thread gets its own
 * repository session for the location of the given repository.
 */
public class SvnRepositoryExecutor {

	/** The number of worker threads querying a repository at a time. */
	private static final int WORKER_COUNT = 4;

	/** The worker threads. */
	private final ExecutorService executor = Executors.newFixedThreadPool(WORKER_COUNT, runnable -> {
		Thread thread = new Thread(runnable, "SVN query worker");
		thread.setDaemon(true);
		return thread;
	});

	/** The repository sessions of the worker threads, by thread and location. */
	private final Map<String, SVNRepository> sessions = new ConcurrentHashMap<>();

	/** A query run against a repository. */
	@FunctionalInterface
	public interface ISvnRepositoryTask<T> {

		/** Runs the query with the given repository session. */
		T run(SVNRepository repository) throws SVNException;
	}

	/** Submits the task, which is run with a session of the given repository's location. */
	public <T> Future<T> submit(ISvnRepositoryTask<T> task, SVNRepository repository) {
		return executor.submit(() -> task.run(getSession(repository)));
	}

	/** Returns the session of the current thread for the location of the given repository. */
	private SVNRepository getSession(SVNRepository repository) throws SVNException {
		String key = Thread.currentThread().getId() + " " + repository.getLocation();
		SVNRepository session = sessions.get(key);
		if (session == null) {
			session = SVNRepositoryFactory.create(repository.getLocation());
			session.setAuthenticationManager(repository.getAuthenticationManager());
			sessions.put(key, session);
		}
		return session;
	}

	/** Stops the worker threads and closes their sessions. */
	public void shutdown() {
		executor.shutdownNow();
		sessions.values().forEach(SVNRepository::closeSession);
		sessions.clear();
	}
}
