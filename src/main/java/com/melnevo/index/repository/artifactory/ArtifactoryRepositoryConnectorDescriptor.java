/*
 * Describes an Artifactory repository connector: it holds the user-set repository name, name and
 * path search patterns, regex patterns for branch, timestamp and prefix, and a timestamp
 * interpretation descriptor. It checks these settings and hands them to triggers as block
 * parameters. The constructor fixes the connector kind and default branch, and init stores the
 * credentials provider from the context. validate first compiles each set pattern, then builds the
 * timestamp interpretation, then asks the server whether the repository can be read.
 * setCommonParameters and createIndexes both use the same per-repository archive index name. init
 * has to run before validate and validateRevision, because both pass the stored provider on to the
 * interpretation factory.
 */
package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connector descriptor for Artifactory.
 */
public class ArtifactoryRepositoryConnectorDescriptor
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * Passed to the base constructor as the branch name this connector uses by default.
	 */
	private static final String DEFAULT_BRANCH_NAME = "master";

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Repository", description = "The name of the repository to read from.")
	String repositoryName;

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Name Search Pattern", description = "The pattern on the simple name used for finding archive "
			+ "files. Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Path Search Pattern", description = "The pattern on the full parent path used for finding archive "
			+ "files. Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	List<String> pathSearchPatterns = new ArrayList<>();

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name from the full path. "
			+ "A regex pattern with exactly one capturing group. "
			+ "The group is used to find the branch name from the "
			+ "archive's path."
			+ "", visibility = EConfigVisibility.ADVANCED)
	String branchExtractionPattern;

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Timestamp Extraction Pattern", description = "Pattern used to extract the timestamp or revision from the"
			+ " full path. A regex pattern with exactly one capturing group. "
			+ "The group is used to find the timestamp name from the archive's"
			+ " path. If this is empty, the creation date from artifactory "
			+ "will be used.", visibility = EConfigVisibility.ADVANCED)
	String timestampExtractionPattern;

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Timestamp Interpretation", description = "Describes how to interpret the value from timestamp extraction. "
			+ "Possible values are 'data:patter', where pattern is a Java time format descriptor, "
			+ "'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or millisecons, "
			+ "'svn:account-name' to interpret the value as Subversion revision, "
			+ "'git:account-name' to interpret the value as a git commit hash.", visibility = EConfigVisibility.ADVANCED)
	String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/** {@link SolmeRioParamDoc} */
	@AConfigExposed(name = "Prefix Extraction Pattern", description = "Pattern used to extract an additional prefix that is placed before the name"
			+ " of files extracted from the ZIP files. A regex pattern with exactly one capturing group. "
			+ "The group is used to find the prefix from the "
			+ "archive's path. If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/** Credentials provider */
	private transient IExternalCredentialsProvider externalCredentialsProvider;

	/** Constructor*/
	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		// Runs after super(...), so the exposed fields above already have their initial values,
		// such as the "*.zip" name pattern.
		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {

		// The base initialisation runs first and the provider is read afterwards; until this has
		// run the provider field is null.
		super.init(context);
		// Kept for building timestamp interpretations later; svn: and git: descriptors use it to
		// look up credentials by id.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	/** {@inheritDoc} */
	protected String getChangeRetrieverBlockName() {
		// The block is named by the fully qualified class name of the retriever.
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	protected void handlePathSuffix() {
		// we do not support that
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getContentUpdaterBlockName() {
		// As with the retriever, the updater block is named by its class name.
		return ArtifactoryContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// These parameter names must match the @ASolmeRioFieldParameter and @ASolmeRioParameter names
		// in ArtifactoryRepositoryInfo, or the values never reach the retriever and updater.
		trigger.addBlockParameter("repository-name.value", repositoryName);
		// Each list entry becomes its own parameter value; on the receiving side
		// ArtifactoryRepositoryInfo skips empty entries.
		trigger.addBlockParameters("name-search-pattern.value", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern.value", pathSearchPatterns);
		// Patterns may be null or empty here; the receiving side turns empty values into null,
		// which means the pattern is not used.
		trigger.addBlockParameter("branch-extraction.pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern", timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation.value", timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction.pattern", prefixExtractionPattern);
		// Gives the archive index a per-repository name, for example identifier "core" gives
		// "core-artifactory-archive-content"; this string must stay equal to the one in
		// createIndexes.
		trigger.renameIndex("artifactory-archive-content", repositoryIdentifier + "-"
				+ "artifactory-archive-content");
		// The base parameters are added after this connector's own parameters.
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		super.createIndexes(proxy);
		// Creates the index under exactly the name that setCommonParameters renames to, so the
		// retriever and updater find it.
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class, repositoryIdentifier + "-"
				+ "artifactory-archive-content");

	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks come first, then the local syntax checks, and the network probe comes last;
		// the first failure throws and skips every later check.
		super.validate();

		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);

		checkTimestampInterpretation();
		checkConnection();
	}

	/** Checks if the extraction pattern is valid. */
	private static void checkExtractionPattern(String patternName, String pattern) throws ConnectorValidationException {
		// All three extraction patterns are optional, so null or empty passes without a check.
		if (StringUtils.isEmpty(pattern)) {
			// no check needed
			return;
		}

		try {
			// Only regex syntax is checked here; the number of capturing groups is not.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid " + patternName + " pattern '" + pattern + "': " + e.getMessage());
		}
	}

	/** Checks if the timestamp interpretation is valid. */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// The result is discarded; only whether it can be built counts. For svn: and git:
			// descriptors this already resolves credentials through the provider.
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, externalCredentialsProvider);
		} catch (RepositoryException e) {
			// Wraps the factory's failure, such as a missing colon or an unknown kind, in the
			// validation exception.
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks if we can actually connect to the Artifactory server and has access to the relevant repository. */
	private void checkConnection() throws ConnectorValidationException {

		// An empty name fails at once, before any connection is tried.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			// Uses the url, username and password fields inherited from the base class; false
			// means either missing or not readable, and the message names both cases.
			if (!new SimpleArtifactoryClient(url, username, password).repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName + "' does not exist or is not readable for user '" + username
								+ "'!");
			}
		} catch (RepositoryException e) {
			// Only the cause's message is kept, so the validation error stays a single line.
			throw new ConnectorValidationException("Could not connect to artifactory: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	protected boolean validateRevision(String revision) {
		// Builds a new interpretation on every call. With "timestamp:seconds", revision
		// "1700000000" parses and returns true, while "abc" throws and returns false.
		try {
			ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, externalCredentialsProvider)
					.interpretTimestamp(revision);
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** Returns the base URL of this repository. */
	public String getRepositoryUrl() {
		// Combines server url, repository name and path suffix through the base helper, which
		// leaves out empty parts.
		return concatenateAllNonEmpty(url, repositoryName, pathSuffix);
	}
}
