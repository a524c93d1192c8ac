package com.melnevo.index.repository.artifactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/**
 * Contains all relevant information for accessing an artifactory repository.
 */
public class ArtifactoryRepositoryInfo implements ISolmeRioParameterObject, Closeable {

	/** Name of the repository. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value",
			description = "Name of the repository.")
	public String repositoryName;

	/** Pattern to extract the branch name */
	@ASolmeRioFieldParameter(parameter = "branch-extraction", attribute = "pattern", optional = true,
			description = "Pattern for extracting branch name.")
	public String branchExtractionPattern;

	/** Compiled pattern */
	private Pattern compiledBranchExtractionPattern;

	/** Pattern to extract the timestamp name */
	@ASolmeRioFieldParameter(parameter = "timestamp-extraction", attribute = "pattern", optional = true,
			description = "Pattern for extracting timestamp.")
	public String timestampExtractionPattern;

	/** Compiled pattern */
	private Pattern compiledTimestampExtractionPattern;

	/** Description of how to interpret the timestamp string. */
	@ASolmeRioFieldParameter(parameter = "timestamp-interpretation", attribute = "value", optional = true,
			description = "Description for interpretation of timestamp string.")
	public String timestampInterpretation;

	/** Compiled timestamp interpretation, null if not yet used. */
	private ITimestampInterpretation compiledTimestampInterpretation;

	/** Pattern to extract the file prefix. */
	@ASolmeRioFieldParameter(parameter = "prefix-extraction", attribute = "pattern", optional = true,
			description = "Pattern for extracting prefix.")
	public String prefixExtractionPattern;

	/** Compiled pattern */
	private Pattern compiledPrefixExtractionPattern;

	/** Archive index. */
	@ASolmeRioFieldParameter(parameter = "artifactory-archive-content", attribute = "rw-index",
			description = "Index for storing artifactory archive information.")
	public ArtifactoryArchiveIndex archiveIndex;

	/** Credentials for the repositories. */
	private ExternalCredentials externalCredentials;

	/** Optional path suffix. */
	private String pathSuffix;

	/** Index of all external credentials. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Pattern for the name. */
	private final List<String> nameSearchPatterns = new ArrayList<>();

	/** Path search patterns */
	private final List<String> pathSearchPatterns = new ArrayList<>();

	/** Sets the search pattern. */
	@ASolmeRioParameter(name = "name-search-pattern", description = "Search pattern used for finding files.")
	public void addNameSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {

		// Empty values are dropped, so an empty entry from the configured list adds no pattern
		// that would match everything or nothing.
		if (!StringUtils.isEmpty(value)) {
			nameSearchPatterns.add(value);
		}
	}

	/** Sets the search pattern. */
	@ASolmeRioParameter(name = "path-search-pattern", description = "Search pattern used for finding files.")
	public void addPathSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {

		if (!StringUtils.isEmpty(value)) {
			pathSearchPatterns.add(value);
		}
	}

	/** Completes the information with additional data that is initially missing. */
	void completeInfo(ExternalCredentials externalCredentials, String pathSuffix, ExternalCredentialsIndex externalCredIndex) {
		// This must run before createClient or the timestamp lookup; until then the credentials
		// and credentials index are null.
		this.externalCredentials = externalCredentials;
		this.externalCredentialsIndex = externalCredIndex;
		// Empty patterns become null so that the null checks in the determine methods treat an
		// empty and a missing pattern the same.
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);

		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the external credentials. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Whether this repository has a path suffix. */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/** Returns the path suffix. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Creates a new client connected to the given repository. */
	public SimpleArtifactoryClient createClient() {
		// Requires completeInfo to have been called; otherwise externalCredentials is null.
		return new SimpleArtifactoryClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password);
	}

	/**
	 * Determines the branch name from the full (local part) path.
	 *
	 * @param fullName formatted path of remote resource, including {@link #pathSuffix} if any.
	 * @param defaultBranchName name returned if no branch extraction is used.
	 * @param logger Logger to use for warning which may occur.
	 */
	public Optional<String> determineBranchName(String fullName, String defaultBranchName, ILogger logger) throws RepositoryException {
		// Without a branch pattern every archive belongs to the default branch.
		if (branchExtractionPattern == null) {
			return Optional.of(defaultBranchName);
		}

		// Compiled lazily and cached. A syntax error is thrown as RepositoryException outside the
		// try below, so it propagates, while a mere mismatch only logs a warning.
		if (compiledBranchExtractionPattern == null) {
			compiledBranchExtractionPattern = compilePattern(branchExtractionPattern);
		}

		try {
			return Optional.of(extractFromPath(fullName, compiledBranchExtractionPattern));
		} catch (RepositoryException e) {
			logger.warn(e.getMessage());
			// An empty result marks a path the pattern does not match, as opposed to an invalid
			// pattern.
			return Optional.empty();
		}
	}

	/** Determines the timestamp part from the given full name. */
	public String determineTimestampPart(String fullName) throws RepositoryException {
		// Null tells the caller that no timestamp is taken from the path.
		if (timestampExtractionPattern == null) {
			return null;
		}

		if (compiledTimestampExtractionPattern == null) {
			compiledTimestampExtractionPattern = compilePattern(timestampExtractionPattern);
		}

		return extractFromPath(fullName, compiledTimestampExtractionPattern);
	}

	/** Determines the file prefix from the given full name. */
	public String determineFilePrefix(String fullName) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			// Without a prefix pattern the extracted file names are left unprefixed.
			return "";
		}

		if (compiledPrefixExtractionPattern == null) {
			compiledPrefixExtractionPattern = compilePattern(prefixExtractionPattern);
		}

		return extractFromPath(fullName, compiledPrefixExtractionPattern);
	}

	/** Extracts the given pattern from the given path. */
	private static String extractFromPath(String fullName, Pattern pattern) throws RepositoryException {
		Matcher matcher = pattern.matcher(fullName);
		// find() allows a match anywhere in the path, e.g. "branches/([^/]+)/" on
		// "builds/branches/dev/app.zip" yields "dev".
		if (!matcher.find()) {
			throw new RepositoryException(
					"Could not apply pattern " + pattern.pattern() + " to path " + fullName);
		}
		// A pattern without a group yields the whole match; with several groups only the first is
		// used.
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}

		return matcher.group(1);
	}

	/** Compiles the given pattern. */
	private static Pattern compilePattern(String pattern) throws RepositoryException {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/** Interprets the timestamp for the given revision. Caches results of expensive operations. */
	public long getCachedTimestampInterpretation(String revision) throws RepositoryException {
		// Compiled before the cache lookup, so even a cached revision needs a valid
		// interpretation, and for "git:" the repository is opened on first use.
		if (compiledTimestampInterpretation == null) {
			compiledTimestampInterpretation = compileTimestampInterpretation();
		}

		try {
			long timestamp = archiveIndex.getTimestampForRevision(revision);
			// A negative value from the index means no cached entry. A negative interpreted
			// timestamp is stored but is treated as missing on the next lookup and computed again.
			if (timestamp < 0) {
				timestamp = compiledTimestampInterpretation.interpretTimestamp(revision);
				archiveIndex.setTimestampForRevision(revision, timestamp);
			}
			return timestamp;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Compiles the timestamp interpretation used. */
	private ITimestampInterpretation compileTimestampInterpretation() throws RepositoryException {
		if (timestampExtractionPattern == null) {
			// Without an extraction pattern the configured interpretation is ignored and the
			// revision is parsed as a plain long. A non-numeric value throws
			// NumberFormatException, not RepositoryException.
			return value -> Long.parseLong(value);
		}
		return ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, externalCredentialsIndex);
	}

	/** Returns the name search patterns. */
	public List<String> getNameSearchPatterns() {
		// The returned list is the internal one, so changes by the caller affect later searches.
		return nameSearchPatterns;
	}

	/** Returns the path search pattern list */
	public List<String> getPathSearchPatterns() {
		return pathSearchPatterns;
	}

	@Override
	public void close()  {
		// A no-op if no timestamp was ever interpreted, because the interpretation is created
		// lazily.
		if (compiledTimestampInterpretation != null) {
			compiledTimestampInterpretation.close();
		}
	}
}
