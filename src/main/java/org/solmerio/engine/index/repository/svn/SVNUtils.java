package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Utility for working with SVN repositories.
 */
public class SVNUtils {

	/** Maximum number of retries in case of unknown errors. */
	private static final int MAX_RETRIES = 3;

	/** Delay between retries in case of unknown errors. */
	private static final int RETRY_DELAY_SECONDS = 10;

	/**
	 * Initializes SVN protocols.
	 */
	private static void initializeProtocols() {
		// Registers the DAV (http/https), svn and file protocol handlers;
		// SVNRepositoryFactory.create cannot resolve a URL scheme until its handler is set up.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * Returns a SVN repository for the given URL with the given username and
	 * password
	 * 
	 * @param url
	 *            url of the repository
	 * @param userName
	 *            the name of the user accessing the repository. If null
	 *            anonymous access to the repository is assumed
	 * @param password
	 *            the current password of the user.
	 */
	public static SVNRepository createRepository(SVNURL url, String userName,
			String password) throws SVNException {
		// Runs on every call, so a repository can be created without any other setup.
		initializeProtocols();

		SVNRepository repository = SVNRepositoryFactory.create(url);

		File defaultConfigurationDirectory = SVNWCUtil
				.getDefaultConfigurationDirectory();
		ISVNAuthenticationManager authManager;
		// A non-null userName requires a non-null password, because toCharArray is called on it.
		if (userName != null) {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					defaultConfigurationDirectory, userName,
					password.toCharArray(), false);
		} else {
			// Anonymous access uses an empty char array, not null.
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					defaultConfigurationDirectory, null, new char[0], false);
		}

		repository.setAuthenticationManager(authManager);
		return repository;
	}

	/**
	 * Obtain the timestamp a revision first occurred. This call works even if
	 * there are some problems with retrieving the log for the revision for
	 * whatever reason. Works only with revisions represented as Long type.
	 */
	public static long obtainTimestampForRevision(Long revision,
			SVNRepository repository) throws RepositoryException {
		// -1 is the sentinel for "no timestamp" and is also returned when the log yields no entry
		// or no date.
		if (revision == null) {
			return -1;
		}

		try {
			CollectingSvnLogEntryHandler handler = new CollectingSvnLogEntryHandler();
			// Empty path array, start and end both equal to revision, and a limit of 1, so at most
			// one entry arrives.
			repository.log(new String[] {}, revision, revision, false, false, 1,
					handler);

			// SVN may return zero or one log entries, depending on the
			// success of getting the log for the revision.
			Optional<SVNLogEntry> logEntry = handler.getFirstEntry();
			if (!logEntry.isPresent() || logEntry.get().getDate() == null) {
				return -1;
			}

			return logEntry.get().getDate().getTime();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns a SVN repository for the given URL with the given username and
	 * password. See
	 * {@link #createRepository(SVNURL, String, String)} for details.
	 */
	public static SVNRepository createRepository(String url, String userName,
			String password) throws SVNException {
		return createRepository(SVNURL.parseURIEncoded(url), userName, password);
	}

	/**
	 * Is the SVN log entry path a file
	 * 
	 * @param revision
	 *            the revision of logEntryPath. This is required if the kind of
	 *            logEntryPath is unknown, since the file could have been already been deleted.
	 * @param repository
	 *            SVN repository for the requested revision.
	 * 
	 */
	public static boolean isFile(SVNLogEntryPath path, long revision,
			SVNRepository repository) {
		SVNNodeKind nodeKind = path.getKind();
		// && binds tighter than ||, so this reads FILE || (UNKNOWN && fileExists). The server is
		// only asked when the kind is UNKNOWN.
		return nodeKind == SVNNodeKind.FILE
				|| nodeKind == SVNNodeKind.UNKNOWN
				&& fileExists(path.getPath(), revision, repository);
	}

	/**
	 * Is the path a file in a given repository at the given revision.
	 */
	public static boolean fileExists(String path, long revision,
			SVNRepository repository) {
		try {
			/*
			 * Get the node kind of the provided path. We need to do this here,
			 * since the "kind" field is only fetched from the server for older
			 * repositories
			 */
			SVNNodeKind kind = repository.checkPath(path, revision);
			return kind == SVNNodeKind.FILE;
		} catch (SVNException e) {
			// Any server error, including connection failures, is reported as "not a file".
			return false;
		}
	}

	/**
	 * Is the SVN log entry path a directory
	 * 
	 * @param path
	 *            the path to check
	 * @param revision
	 *            the revision for path. This is required if the kind of path is
	 *            unknown, since the file could have been already been deleted.
	 * @param repository
	 *            SVN repository for the requested revision.
	 * 
	 */
	public static boolean isDirectory(SVNLogEntryPath path, long revision,
			SVNRepository repository) {
		/*
		 * Get the node kind of the provided path. We need to do this here,
		 * since the "kind" field is only fetched from the server for older
		 * repositories
		 */
		try {
			SVNNodeKind kind = path.getKind();
			// As in isFile, the server is queried only for UNKNOWN, and any SVNException yields
			// false.
			return (kind == SVNNodeKind.DIR)
					|| kind == SVNNodeKind.UNKNOWN
					&& repository.checkPath(path.getPath(), revision) == SVNNodeKind.DIR;

		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Gets a location URL of the repository and make sure there is a trailing
	 * slash
	 */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		// The slash is always appended. SvnCrawlHelper relies on the length of this string to cut
		// entry URLs.
		return repository.getLocation().toDecodedString() + '/';
	}

	/**
	 * Returns the binary content for a file in a SVN repository.<br>
	 * The caller can decide if the content can be in UTF-8 or in binary mode.
	 * 
	 * @param path
	 *            path to file within repository
	 * @param revision
	 *            the revision.
	 * @param repository
	 *            the SVN repository
	 * @return the binary content
	 * 
	 * @throws SVNException
	 *             failed to get the content
	 */
	public static byte[] getBinaryContent(String path, long revision,
			SVNRepository repository) throws SVNException {

		// The whole file is buffered in memory, so memory use grows with file size.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			repository.getFile(path, revision, new SVNProperties(), baos);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Can never happen, as we are in memory!",
					e);
		}

	}

	/**
	 * Retrieves the latest revision of a repository before or equal to the
	 * provided timestamp.
	 */
	public static long getRevisionForTimestamp(SVNRepository repository,
			long timestamp) throws SVNException {
		/*
		 * determine revision quickly by asking for revision that occurred
		 * before timestamp. We need to get one millisecond later, because the
		 * repository seems not to include the queried timestamp.
		 */
		long revision = repository.getDatedRevision(new Date(timestamp + 1));
		// Revision 0 is returned as is, without a log query.
		if (revision == 0) {
			return 0;
		}
		/*
		 * now we need to determine whether the returned revision was also taken
		 * before or at the timestamp. We shouldn't need an expensive log query
		 * here, since this is only needed when it happens that the timestamp of
		 * the earlier revision is exactly the queried timestamp (which is quite
		 * seldom).
		 */
		Collection<SVNLogEntry> logEntries = repository.log(null, null,
				revision, revision, false, false);
		// The log entries may be empty even if the call succeeds.
		if (logEntries.isEmpty()) {
			// With no entry to check, the dated revision is trusted.
			return revision;
		}

		// Start and end revision are equal, so at most one entry is expected.
		CCSMAssert.isTrue(
				logEntries.size() == 1,
				"Expected exactly one log entry for returned revision "
						+ revision + " Entries: " + logEntries);
		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);
		if (logEntry.getDate() != null
				&& logEntry.getDate().getTime() > timestamp) {
			// Example: timestamp 1000 and getDatedRevision(1001) returns 42 dated 1001. 42 is
			// after the timestamp, so 41 is returned.
			return revision - 1;
		}
		return revision;
	}

	/**
	 * Converts a string revision to a timestamp. The conversion is performed on
	 * the SVN server. If the string revision is invalid (i.e. cannot be
	 * converted to a long), a {@link RepositoryException} is thrown.
	 * 
	 * @param revision
	 *            the revision as a string. May be empty or "0".
	 * @param repository
	 *            the SVN repository
	 * @return returns the timestamp in milliseconds for a given revision or
	 *         {@link Optional#empty()} if the revision string is empty or "0"
	 * 
	 * @throws RepositoryException
	 *             throws this exception if the revision string is not a
	 *             number or if there is no revision within the given
	 *             repository.
	 */
	public static Optional<Long> convertRevisionToTimestamp(String revision,
			SVNRepository repository) throws RepositoryException {
		// Empty and "0" mean "no revision", not an error.
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			return Optional.empty();
		}
		try {
			long integerRevision = Long.parseLong(revision);
			Optional<Long> timestamp = getFirstLogEntryByRevision(repository,
					integerRevision).map(entry -> entry.getDate().getTime());
			// An empty result means the log has no entry at or after this revision, e.g. one
			// beyond HEAD.
			if (!timestamp.isPresent()) {
				throw new RepositoryException("Invalid revision "
						+ integerRevision + " provided for URL "
						+ repository.getLocation().toDecodedString());
			}
			return timestamp;
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			throw new RepositoryException("Invalid revision number: " + revision,
					e);
		}
	}

	/** Returns the first {@link SVNLogEntry} after startTimestamp or empty. */
	public static Optional<SVNLogEntry> getFirstLogEntry(
			SVNRepository repository, long startTimestamp)
			throws RepositoryException {
		try {
			// determine first revision that should be included.
			long startRevision = Math.max(1,
					getRevisionForTimestamp(repository, startTimestamp));

			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the first {@link SVNLogEntry} after startRevision or empty. */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(
			SVNRepository repository, long startRevision) throws SVNException {
		final ArrayList<SVNLogEntry> entries = new ArrayList<>();
		// Logs the root path from startRevision up to HEAD (-1), limit 1. The entry at
		// startRevision itself counts if present.
		repository.log(new String[] { "" }, startRevision, -1, false, true, 1,
				new ISVNLogEntryHandler() {

					@Override
					public void handleLogEntry(SVNLogEntry logEntry) {
						entries.add(logEntry);
					}
				});

		return entries.stream().findFirst();
	}

	/**
	 * Functional interface for a runnable that may throw an {@link SVNException}.
	 */
	@FunctionalInterface
	public interface ISvnRunnable {
		
		/** Runs the job. */
		void run() throws SVNException;
	}

	/**
	 * Runs a task and retries a couple of times in case of failures. The retry consists of waiting
	 * for {@value RETRY_DELAY_SECONDS} seconds and retrying max {@value MAX_RETRIES} times.
	 * <p>
	 * Errors considered fatal (see {@link #isFatal(SVNException)}) will not be retried but will
	 * immediately be passed to the fatal handler.
	 */
	public static void runWithRetry(ISvnRunnable runnable,
			Consumer<SVNException> warningHandler, CollectionUtils.ConsumerWithException<SVNException, SVNException> fatalHandler) throws SVNException {
		// Example: with MAX_RETRIES 3 there are at most 3 attempts and 2 waits of 10 seconds
		// before the third failure goes to fatalHandler.
		int retriesLeft = MAX_RETRIES;
		while (retriesLeft > 0) {
			retriesLeft--;
			try {
				runnable.run();
				return;
			} catch (SVNException e) {
				// Whether fatal or out of retries, the exception is handed to fatalHandler and not
				// rethrown here. Only fatalHandler decides whether the caller sees it.
				if (isFatal(e) || retriesLeft <= 0) {
					fatalHandler.accept(e);
					return;
				}

				warningHandler.accept(e);
				// Sleep is 1000 * 10 = 10000 ms.
				ThreadUtils.sleep(1000 * RETRY_DELAY_SECONDS);
			}
		}
	}

	/** Checks whether an {@link SVNException} should not be retried but rethrown. */
	private static boolean isFatal(SVNException e) {
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
		// Only FS_NOT_FOUND counts as fatal. Every other error code, including UNKNOWN_ERROR, is
		// retried.
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Handler that collects all log entries in memory.
	 */
	private static class CollectingSvnLogEntryHandler implements
			ISVNLogEntryHandler {

		/** The collected log entries. */
		private final List<SVNLogEntry> entries = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		public void handleLogEntry(SVNLogEntry entry) {
			entries.add(entry);
		}

		/** Returns the first log entry in the collected log. */
		public Optional<SVNLogEntry> getFirstEntry() {
			return entries.stream().findFirst();
		}
	}
}
