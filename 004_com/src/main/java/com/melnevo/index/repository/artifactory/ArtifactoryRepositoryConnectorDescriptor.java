package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates {@link ArtifactoryRepositoryConnector}s.
 */
public class ArtifactoryRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** The default branch name for this connector. */
	private static final String DEFAULT_BRANCH_NAME = "master";

	/** The name of the repository to poll for changes. */
	@AConfigExposed(name = "Repository", description = "The name of the repository to read from.")
	String repositoryName;

	/** The pattern on the simple name used for finding archive files. */
	@AConfigExposed(name = "Name Search Pattern", description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. " + "Separate multiple patterns with comma or newline.")
	List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/** The pattern on the full parent path used for finding archive files. */
	@AConfigExposed(name = "Path Search Pattern", description = "The pattern on the full parent path used for finding archive files. Supported wildcards are '*' and '?'. " + "Separate multiple patterns with comma or newline.")
	List<String> pathSearchPatterns = new ArrayList<>();

	/** Optional pattern for extracting the branch name from the full path of an artifact. */
	@AConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name from the full path. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	String branchExtractionPattern;

	/**
	 * Optional pattern for extracting the timestamp or revision from the full path of an artifact. If this is not
	 * provided, the creation date as provided by artifactory will be used.
	 */
	@AConfigExposed(name = "Timestamp Extraction Pattern", description = "Pattern used to extract the timestamp or revision from the full path. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the timestamp name from the archive's path. "
			+ "If this is empty, the creation date from artifactory will be used.", visibility = EConfigVisibility.ADVANCED)
	String timestampExtractionPattern;

	/** Describes how to interpret timestamps extracted using regex. */
	@AConfigExposed(name = "Timestamp Interpretation", description = "Describes how to interpret the value from timestamp extraction. "
			+ "Possible values are 'data:patter', where pattern is a Java time format descriptor, "
			+ "'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or millisecons, "
			+ "'svn:account-name' to interpret the value as Subversion revision, "
			+ "'git:account-name' to interpret the value as a git commit hash.", visibility = EConfigVisibility.ADVANCED)
	String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/**
	 * Optional pattern for extracting an additional prefix that is placed before the name of files extracted from the ZIP files.
	 */
	@AConfigExposed(name = "Prefix Extraction Pattern", description = "Pattern used to extract an additional prefix that is placed before the name of files extracted from the ZIP files. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the prefix from the archive's path. "
			+ "If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// The branch name passed here must stay equal to getDefaultBranchNameDefaultValue, and
		// both use DEFAULT_BRANCH_NAME.
		super(ERepositoryConnector.ARTIFACTORY, "https://www.jfrog.com/artifactory/",
				"Reads code in ZIP archives from a Artifactory repository. "
						+ "E.g. used for including code generated during a build.",
				null, null, "images/connectors/artifactory.png", DEFAULT_BRANCH_NAME);

		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// These keys name parameters of the change retriever and content updater blocks. A renamed
		// key must be renamed on the block side too.
		trigger.addBlockParameter("repository-name.value", repositoryName);
		trigger.addBlockParameters("name-search-pattern.value", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern.value", pathSearchPatterns);
		trigger.addBlockParameter("branch-extraction.pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern", timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation.value", timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction.pattern", prefixExtractionPattern);
		// The target name must equal the index created in createIndexes, so that each repository
		// uses its own archive index.
		trigger.renameIndex("artifactory-archive-content", repositoryIdentifier + "-" + "artifactory-archive-content");
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Same name as used by renameIndex in setCommonParameters.
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				repositoryIdentifier + "-" + "artifactory-archive-content");
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);
		// Local checks come first, so configuration errors are reported without contacting the
		// server.
		checkTimestampInterpretation();
		checkConnection();
	}

	/** Checks whether the given pattern is a valid regex. */
	private static void checkExtractionPattern(String patternName, String pattern) throws ConnectorValidationException {
		// The extraction patterns are optional, so null or empty passes without a check.
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			// Only the regex syntax is checked here. The number of capturing groups is not
			// checked.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Invalid " + patternName + " pattern '" + pattern + "': " + e.getMessage());
		}
	}

	/** Checks the timestamp interpretation by trying to create an implementation. */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// The created interpretation is discarded. Only whether creation throws matters.
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, serverOptionIndex);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks whether we can connect to the correct repository. */
	private void checkConnection() throws ConnectorValidationException {
		// A missing repository name fails before any network call.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			// Connects with the descriptor's own url and credentials, not through a connection
			// object.
			SimpleArtifactoryClient client = new SimpleArtifactoryClient(url, username, password);
			if (!client.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException("Repository '" + repositoryName
						+ "' does not exist or is not readable for user '" + username + "'!");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException("Could not connect to artifactory: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// A revision is valid exactly when the configured interpretation can turn it into a
		// timestamp. Any RepositoryException means it is invalid.
		try {
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, serverOptionIndex)
					.interpretTimestamp(revision);
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** Returns the repository url built from the url, repository name and path suffix. */
	public String getRepositoryUrl() {
		// Empty parts are left out, so an empty path suffix adds nothing to the url.
		return concatenateAllNonEmpty(url, repositoryName, pathSuffix);
	}

	/** The path suffix needs no special handling here. */
	@Override
	protected void handlePathSuffix() {
		// no-op
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchNameDefaultValue() {
		// Same constant as passed to the superclass constructor.
		return DEFAULT_BRANCH_NAME;
	}
}
