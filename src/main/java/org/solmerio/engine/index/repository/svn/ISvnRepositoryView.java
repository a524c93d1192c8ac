package org.solmerio.engine.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/** The view of an SVN connection on its repository: its log, files and contents. */
public interface ISvnRepositoryView extends Closeable {

	/** Returns the log entry of the given (composite) revision, or null if it has none. */
	SvnChangeEntry getLogEntry(String revision) throws RepositoryException;

	/**
	 * Returns up to maxCount log entries, oldest first, at or after the given timestamp and the
	 * start timestamp of the analysis.
	 */
	List<SvnChangeEntry> getNextLogEntries(long fromTimestamp, long startTimestamp, int maxCount)
			throws RepositoryException;

	/** Returns for each of the given paths that exists the time of its latest change. */
	Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException;

	/** Returns the included files below the given path in the given revision. */
	Set<String> crawl(String path, String revision) throws RepositoryException;

	/** Returns the contents of the given files in the given revision. */
	List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException;

	/** Returns the (composite) revision of the commit tree for the given revision of the repository. */
	String resolveMainRepositoryRevision(long svnRevision);

	/** Returns the client manager for queries such as merge infos. */
	SVNClientManager getClientManager();
}
