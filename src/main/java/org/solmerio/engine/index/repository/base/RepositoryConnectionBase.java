package org.solmerio.engine.index.repository.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Base class of repository connections: holds the connection's identifier, default branch, the
 * patterns for included code and branches and the revision range to analyse.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** The date format accepted for the start and end of the analysed range. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** The identifier of this connection. */
	protected final String connectionIdentifier;

	/** The name of the default branch. */
	protected final String defaultBranchName;

	/** The patterns for the included code paths. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** The date or revision the analysis starts at (may be empty). */
	protected final String startDateOrRevision;

	/** The date or revision the analysis ends at (may be empty). */
	protected final String endDateOrRevision;

	/** Whether branches other than the default branch are analysed. */
	protected final boolean branchingEnabled;

	/** The patterns for the included branches. */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** Constructor. */
	protected RepositoryConnectionBase(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		this.connectionIdentifier = connectionIdentifier;
		this.defaultBranchName = defaultBranchName;
		this.codePatternSupport = codePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	/** Constructor for connections whose default branch is read from the repository. */
	protected RepositoryConnectionBase(String connectionIdentifier, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport) {
		this(connectionIdentifier, null, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the name of the main branch, by default the default branch. */
	public String getMainBranchName() throws RepositoryException {
		return getDefaultBranchName();
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIncluded(String path) {
		return codePatternSupport == null || codePatternSupport.isIncluded(path);
	}

	/** Returns whether the given branch is included by the branch patterns and branching is enabled. */
	public boolean isBranchNameIncluded(String branchName) {
		return branchingEnabled && (branchPatternSupport == null || branchPatternSupport.isIncluded(branchName));
	}

	/** Returns whether the given branch is the default branch or an included one. */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		return branchName.equals(getDefaultBranchName()) || isBranchNameIncluded(branchName);
	}

	/** Returns whether the given branch is the main branch or an included one. */
	public boolean isBranchNameIncludedOrMainBranch(String branchName) throws RepositoryException {
		return branchName.equals(getMainBranchName()) || isBranchNameIncluded(branchName);
	}

	/** Expands the commit tree, logging to {@link #getLogger()}. */
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		expandCommitTree(commitTree, getLogger());
	}

	/** Returns the logger used where none is given. */
	protected ILogger getLogger() {
		return new SimpleLogger();
	}

	/**
	 * Returns the timestamp of the given revision, if this kind of repository can tell it. This
	 * base class knows no revisions.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return Optional.empty();
	}

	/**
	 * Returns the timestamp for a start or end of the analysed range: the default for an empty
	 * value, the start of the day for a date (yyyy-MM-dd), else the timestamp of the revision.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultTimestamp)
			throws RepositoryException {
		if (dateOrRevision == null || dateOrRevision.trim().isEmpty()) {
			return defaultTimestamp;
		}
		String value = dateOrRevision.trim();
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			return format.parse(value).getTime();
		} catch (ParseException e) {
			Optional<Long> timestamp = convertRevisionToTimestamp(value);
			if (!timestamp.isPresent()) {
				throw new RepositoryException("'" + value + "' is neither a date (" + DATE_FORMAT
						+ ") nor a known revision");
			}
			return timestamp.get();
		}
	}

	/** Returns the contents of the given files by reading them one by one with {@link #getContent(String, CommitTreeRevision)}. */
	@Override
	public List<byte[]> getContent(List<String> filePaths, CommitTreeRevision revision) throws RepositoryException {
		List<byte[]> result = new ArrayList<>();
		for (String path : filePaths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/**
	 * Returns the content of the given file in the given revision, by default through
	 * {@link #getContent(List, CommitTreeRevision)}. Connections override one of the two.
	 */
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getContent(Collections.singletonList(path), revision).get(0);
	}

	/** Connections hold no resources by default. */
	@Override
	public void close() throws RepositoryException {
		// nothing to release
	}
}
