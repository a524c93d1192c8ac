package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Helper that crawls multiple paths in parallel. Any number of paths may be crawled by calling
 * {@link #crawl(String)}. Once all crawling tasks have been added (not started), the
 * {@link #finishCrawl()} method must be executed once. This method blocks until all crawling has
 * finished. After this method returns, the internal {@link #paths} set will have been populated
 * with all files to be found during the configured crawls.
 */
class SvnCrawlHelper extends SvnQueryTaskBase {

	/** Predicate for a whole path to check if it should be included or not. */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/**
	 * Predicate to check if the paths starting with this path can be included. This should be less
	 * restrictive than {@link #isPathIncluded}, but if a path prefix fails both predicates, the
	 * prefix will also be ignored when crawling.
	 */
	private final Predicate<String> canSubPathsBeIncluded;

	/** The set of all paths found during crawl that are included. */
	/* package */final Set<String> paths = Collections
			.synchronizedSet(new HashSet<String>());

	/** Logger. */
	private ILogger logger;

	/**
	 * Create a crawl helper with predicates.
	 */
	public SvnCrawlHelper(
			SVNRepository repository,
			long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, ILogger logger) {
		super(repository, revision, repositoryExecutor);

		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logger = logger;
	}

	/**
	 * Crawls the given path. The task of crawling will be executed optimized regarding the number of
	 * worker threads running on a repository at a time.
	 * 
	 * @param basePath
	 *            Path to crawl within the repository.
	 */
	public void crawl(final String basePath) {
		// Trimming keeps the join below from producing "//" or a leading slash.
		final String trimmedBasePath = SvnExternalTarget.trimSlashes(basePath);
		// Each directory becomes its own submitted task, including those found while crawling, so
		// work spreads over the executor instead of recursing in one thread.
		futures.add(repositoryExecutor.submit(repository -> crawlTask(repository, trimmedBasePath),
				repository));
	}

	/**
	 * A task that crawls the given path, retrying on non-fatal errors and logging fatal ones.
	 */
	private Void crawlTask(final SVNRepository repository,
			final String basePath) throws SVNException {
		// Both handlers only log, so a failed subtree ends the task normally and its files are
		// simply absent from paths.
		SVNUtils.runWithRetry(() -> crawlTaskInternal(repository, basePath),
				e -> logger.warn("Had error during crawl in " + basePath + " at revision " + revision + " in " +repository.getLocation().toDecodedString() + ": " + e.getMessage() + ". Performing retry!", e),
				e -> logger.error("Had fatal error during crawl in " + basePath + " at revision " + revision + " in " +repository.getLocation().toDecodedString() + ": " + e.getMessage(), e));

		return null;
	}

	/**
	 * Lists the entries of the given directory, schedules crawls for included sub directories and
	 * records included files.
	 */
	private void crawlTaskInternal(final SVNRepository repository,
			final String basePath) throws SVNException {
		List<SVNDirEntry> dirEntries = new ArrayList<>();

		// Only the kind is requested per entry, which is all the loop below needs.
		repository.getDir(basePath, revision, null,
				SVNDirEntry.DIRENT_KIND, dirEntries);

		for (SVNDirEntry entry : dirEntries) {
			String path = entry.getName();
			// At the root (empty basePath) the entry name alone is the path.
			if (!StringUtils.isEmpty(basePath)) {
				path = basePath + "/" + path;
			}

			// A directory rejected by canSubPathsBeIncluded is skipped with everything below it.
			// Kinds other than DIR and FILE are ignored.
			if (entry.getKind() == SVNNodeKind.DIR
					&& canSubPathsBeIncluded.test(path)) {
				crawl(path);
			} else if (entry.getKind() == SVNNodeKind.FILE) {
				crawlFileEntry(entry, repository);
			}
		}
	}

	/**
	 * This method figures out the relative location to the repository (by
	 * stripping the trailing slash and URL prefix) and adds it to the paths to
	 * be indexed if it's included.
	 */
	private void crawlFileEntry(SVNDirEntry entry, SVNRepository repository)
			throws SVNException {
		String relativePath = entry.getURL().toDecodedString()
				.substring(SVNUtils.getSVNRepositoryLocation(repository).length());
		String svnBasePath = StringUtils.stripPrefix(SVNUtils
				.getSVNRepositoryLocation(repository), repository
				.getRepositoryRoot(false).toDecodedString()
				+ "/");
		relativePath = StringUtils.stripPrefix(relativePath, svnBasePath);
		try {
			if (isPathIncluded.test(relativePath)) {
				// paths is a synchronized set because many crawl tasks add to it concurrently.
				paths.add(relativePath);
			}
		} catch (RepositoryException e) {
			// Wrapped so it passes through runWithRetry. UNKNOWN_ERROR is not FS_NOT_FOUND, so a
			// predicate failure is retried.
			throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e);
		}
	}

}
