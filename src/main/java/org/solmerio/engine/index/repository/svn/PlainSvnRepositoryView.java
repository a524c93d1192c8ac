package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The view of an SVN connection on the repository without its externals: revisions are the plain
 * SVN revisions, paths are relative to the repository location.
 */
public class PlainSvnRepositoryView implements ISvnRepositoryView {

	/** The repository. */
	protected final SVNRepository repository;

	/** Whether a file path is included. */
	protected final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/** Whether paths below a directory may be included. */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** The cache of log entries (may be null). */
	private final SvnLogCacheIndex logCacheIndex;

	/** The logger. */
	protected final ILogger logger;

	/** The path of the repository location below the repository root, with a trailing slash. */
	private final String locationPath;

	/** Runs the crawls. */
	protected final SvnRepositoryExecutor repositoryExecutor = new SvnRepositoryExecutor();

	/** The client manager, created on first use. */
	private SVNClientManager clientManager;

	/** Constructor. */
	public PlainSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		this.repository = repository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logCacheIndex = logCacheIndex;
		this.logger = logger;
		try {
			String path = StringUtils.stripPrefix(repository.getLocation().toDecodedString(),
					repository.getRepositoryRoot(true).toDecodedString());
			locationPath = SvnExternalTarget.trimSlashes(path) + "/";
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public SvnChangeEntry getLogEntry(String revision) throws RepositoryException {
		long svnRevision = Long.parseLong(revision);
		SvnChangeEntry entry = readCachedEntry(revision);
		if (entry != null) {
			return entry;
		}
		List<SvnChangeEntry> entries = readLog(svnRevision, svnRevision, 1);
		if (entries.isEmpty()) {
			return null;
		}
		return entries.get(0);
	}

	/** Returns the cached log entry of the revision, or null. */
	private SvnChangeEntry readCachedEntry(String revision) throws RepositoryException {
		if (logCacheIndex == null) {
			return null;
		}
		try {
			return logCacheIndex.getValue(revision);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long fromTimestamp, long startTimestamp, int maxCount)
			throws RepositoryException {
		long timestamp = Math.max(fromTimestamp, startTimestamp);
		try {
			long firstRevision = SVNUtils.getRevisionForTimestamp(repository, timestamp - 1) + 1;
			long headRevision = repository.getLatestRevision();
			if (firstRevision > headRevision) {
				return new ArrayList<>();
			}
			return readLog(firstRevision, headRevision, maxCount);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Reads the log entries of the revisions in the range that changed the location, and caches them. */
	private List<SvnChangeEntry> readLog(long startRevision, long endRevision, int maxCount)
			throws RepositoryException {
		List<SVNLogEntry> logEntries = new ArrayList<>();
		try {
			repository.log(new String[] { "" }, startRevision, endRevision, true, false, maxCount,
					logEntries::add);
			List<SvnChangeEntry> result = new ArrayList<>();
			for (SVNLogEntry logEntry : logEntries) {
				SvnChangeEntry entry = createChangeEntry(logEntry);
				if (logCacheIndex != null) {
					logCacheIndex.setValue(entry.getCompositeRevision(), entry);
				}
				result.add(entry);
			}
			return result;
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates the change entry of a log entry. Files count if they are included; copied directories
	 * (e.g. a new branch) count with a trailing slash if paths below them may be included.
	 */
	private SvnChangeEntry createChangeEntry(SVNLogEntry logEntry) throws RepositoryException, SVNException {
		long revision = logEntry.getRevision();
		PairList<String, RepositoryChangeInfo> affectedPaths = new PairList<>();
		Set<String> paths = new HashSet<>();
		Set<String> modifiedDirectories = new HashSet<>();
		for (SVNLogEntryPath entryPath : logEntry.getChangedPaths().values()) {
			String path = toRelativePath(entryPath.getPath());
			if (path == null) {
				continue;
			}
			long existingRevision = revision;
			if (entryPath.getType() == SVNLogEntryPath.TYPE_DELETED) {
				existingRevision = revision - 1;
			}
			if (SVNUtils.isDirectory(entryPath, existingRevision, repository)) {
				modifiedDirectories.add(SvnExternalTarget.trimSlashes(path));
				if (entryPath.getCopyPath() == null || !path.contains("/") || !canSubPathsBeIncluded.test(path)) {
					continue;
				}
				path += "/";
			} else if (!isPathIncluded.test(path)) {
				continue;
			}
			paths.add(path);
			affectedPaths.add(path, createChangeInfo(entryPath, path.endsWith("/")));
		}
		return new SvnChangeEntry(revision, resolveMainRepositoryRevision(revision),
				logEntry.getDate().getTime(), logEntry.getAuthor(), logEntry.getMessage(), affectedPaths, paths,
				modifiedDirectories);
	}

	/** Creates the change info of a changed path, with its origin if it was copied within the location. */
	private RepositoryChangeInfo createChangeInfo(SVNLogEntryPath entryPath, boolean isDirectory)
			throws RepositoryException {
		String originPath = null;
		if (entryPath.getCopyPath() != null) {
			originPath = toRelativePath(entryPath.getCopyPath());
		}
		if (originPath == null) {
			return new RepositoryChangeInfo(null, null, getChangeType(entryPath.getType()));
		}
		if (isDirectory) {
			originPath += "/";
		}
		long originTimestamp = SVNUtils.obtainTimestampForRevision(entryPath.getCopyRevision(), repository);
		return new RepositoryChangeInfo(originPath,
				new CommitDescriptor(SVNRepositoryConnection.MAIN_BRANCH_NAME, originTimestamp),
				ERepositoryChangeType.ADD);
	}

	/** Maps the SVN change type (added, modified, deleted, replaced) to ours. */
	private static ERepositoryChangeType getChangeType(char type) {
		switch (type) {
		case SVNLogEntryPath.TYPE_MODIFIED:
			return ERepositoryChangeType.EDIT;
		case SVNLogEntryPath.TYPE_DELETED:
			return ERepositoryChangeType.DELETE;
		default:
			return ERepositoryChangeType.ADD;
		}
	}

	/** Returns the path relative to the repository location, or null if it lies outside. */
	private String toRelativePath(String absolutePath) {
		String path = StringUtils.stripPrefix(absolutePath, "/");
		if ("/".equals(locationPath)) {
			return path;
		}
		if (!(path + "/").startsWith(locationPath)) {
			return null;
		}
		return StringUtils.stripPrefix(path, locationPath);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		Map<String, Long> result = new HashMap<>();
		try {
			for (String path : paths) {
				SVNDirEntry entry = repository.info(SvnExternalTarget.trimSlashes(path), -1);
				if (entry != null) {
					result.put(path, entry.getDate().getTime());
				}
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String path, String revision) throws RepositoryException {
		SvnCrawlHelper helper = new SvnCrawlHelper(repository, Long.parseLong(revision), repositoryExecutor,
				isPathIncluded, canSubPathsBeIncluded, logger);
		helper.crawl(path);
		helper.finishCrawl();
		return new HashSet<>(helper.paths);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException {
		List<byte[]> result = new ArrayList<>();
		try {
			for (String path : paths) {
				result.add(SVNUtils.getBinaryContent(path, Long.parseLong(revision), repository));
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String resolveMainRepositoryRevision(long svnRevision) {
		return String.valueOf(svnRevision);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized SVNClientManager getClientManager() {
		if (clientManager == null) {
			clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
		}
		return clientManager;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void close() {
		repositoryExecutor.shutdown();
		if (clientManager != null) {
			clientManager.dispose();
		}
	}
}
