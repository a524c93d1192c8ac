package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for descriptors of repository connectors.
 */
public abstract class RepositoryConnectorDescriptorBase extends
		ConnectorDescriptorBase {

	/** Default value for the issue-pattern regex. */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = "(\\d+)";

	/** Parameter name */
	private static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	/** Parameter name */
	private static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/** Pattern which the repository identifier needs to match. */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern
			.compile("[a-zA-Z0-9_-]+");

	/** A unique identifier for the repository. */
	@AConfigExposed(name = "Repository identifier", description = "A unique identifier used to reference the repository. This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	/** The default branch name. */
	@AConfigExposed(name = "Default branch name", description = "The name of the default branch. "
			+ "This branch is used as the default in the Web UI and as the "
			+ "target for external uploads, if no other branch is "
			+ "chosen/specified.", visibility = EConfigVisibility.ADVANCED)
	protected String defaultBranchName;

	/** Whether to prefix the created file paths with the repository identifier. */
	@AConfigExposed(name = "Prepend repository identifier", description = "Whether "
			+ "to include the repository identifier as a prefix for the created file "
			+ "paths.", visibility = EConfigVisibility.EXPERT)
	public boolean prependRepositoryIdentifier = false;

	/** Whitelist patterns of file endings to read */
	@AConfigExposed(name = "Included file names", description = "Ant patterns describing the files to be read from the repository. "
			+ "Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **.java\n"
			+ "    **/*.js\n"
			+ "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js", multilineText = true)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** Blacklist patterns of files to exclude */
	@AConfigExposed(name = "Excluded file names", description = "Ant patterns describing the files to be excluded from the repository. "
			+ "Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **/*test/*\n"
			+ "    **/*Test*\n"
			+ "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*", multilineText = true)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Flag to include branches in the analysis */
	@AConfigExposed(name = "Enable branch analysis", description = "Whether not only the main line but also branches should be analyzed.", dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME }, visibility = EConfigVisibility.ADVANCED)
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** Whitelist patterns of branches to read */
	@AConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, description = "Regex patterns describing the "
			+ "branches to be read from the repository. Patterns can be separated by comma or newline. "
			+ "Leave empty to include all branches.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public final List<String> branchIncludePatterns = new ArrayList<>(
			Arrays.asList(".*"));

	/** Blacklist patterns of branches to exclude */
	@AConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, description = "Regex patterns describing the branches to be excluded from the repository."
			+ " Patterns can be separated by comma or newline", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/** First commit to be analyzed */
	@AConfigExposed(name = "Start revision", description = "The first date or revision to be read. If left empty, "
			+ "the entire history will be read.", visibility = EConfigVisibility.ADVANCED)
	public String startRevision = dateStringOneYearAgo();

	/** Last commit to be analyzed */
	@AConfigExposed(name = "End revision", description = "The last date or revision to be read. If left empty, "
			+ "the history up to the latest revision is read.", visibility = EConfigVisibility.EXPERT)
	public String endRevision = null;

	/** List of regular expressions to filter out certain content */
	@AConfigExposed(name = "Text filter", description = "A list of regular expressions describing "
			+ "what parts of a file should be excluded from analysis, e.g. generated code. "
			+ "The syntax conforms to Java regular expressions. "
			+ "Multiple patterns can be separated by line break or comma. "
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as "
			+ "commas properly with the escape character '\\'.\n", multilineText = true, visibility = EConfigVisibility.EXPERT)
	private final List<String> textFilter = new ArrayList<>();

	/** Mapping from ant patterns to languages */
	@AConfigExposed(name = "Language mapping", description = "Mapping from ant pattern "
			+ "to language used to override default language mapping. Example: "
			+ "**.jav -> JAVA, **/code/*.sql -> PLSQL", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> languageMapping = new PairList<>();

	/** Mapping from ant patterns to report formats */
	@AConfigExposed(name = "Analysis report mapping", description = "Mapping from ant pattern "
			+ "to report format to be imported. Example: **/junit.xml -> JUNIT, "
			+ "**/jacoco.xml -> JACOCO", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> reportMapping = new PairList<>();

	/** List of regular expressions to exclude the content of whole files */
	@AConfigExposed(name = "Content exclude", description = "A comma-separated list of filters that removes the complete content of an file "
			+ "(i.e., content is shown in grey and not analyzed) based on a regular expression matched against the file's content. "
			+ "The syntax conforms to Java regular expressions."
			+ " The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) "
			+ "will exclude all files containing the substring 'generated'. "
			+ "Make sure to escape reserved characters like '(', ')' or '.' properly, e.g. '@Generated\\(GeneratorOptions.\\.OVERWRITE\\).'", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	private final List<String> contentExclude = new ArrayList<>();

	/** Upper limit for files to be analyzed */
	@AConfigExposed(name = "File-size exclude", description = "A file size limit "
			+ "(i.e., contents of larger files are shown in grey and not analyzed). "
			+ "The file size is given in bytes with units "
			+ "(B, KB, KiB, ...). The default limit is 1MB "
			+ "which corresponds to about 20-30 kLOC.", visibility = EConfigVisibility.EXPERT)
	private String fileSizeExclude = "1MB";

	/** Specifies the period in seconds to wait between successive polls. */
	@AConfigExposed(name = "Polling interval", description = "Delay used for "
			+ "polling the repository in seconds (default is 60 seconds).", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/** Whether this is a source library connector */
	@AConfigExposed(name = "Source library connector", description = "If this is true, "
			+ "the contained files will only be used for source library lookup, but not for "
			+ "analysis. Library files will also not be visible in Melnevo. For example, this can "
			+ "be used for third-party C/C++ header files that are required for compilation.", visibility = EConfigVisibility.EXPERT)
	public boolean sourceLibraryConnector = false;

	/** Whether to stop polling once the current head is reached */
	@AConfigExposed(name = "Run to exhaustion", description = "If this is true, "
			+ "the repository will not be polled after the current head is reached.", visibility = EConfigVisibility.EXPERT)
	public boolean runToExhaustion = false;

	/** Whether to preserve empty commits */
	@AConfigExposed(name = "Preserve empty commits", description = "If this is true, "
			+ "Melnevo also reads and processes commits without relevant changes. "
			+ "This can be useful for showing these in the activity stream as well or "
			+ "for post-processing empty commits (e.g. for Gerrit voting).", visibility = EConfigVisibility.EXPERT)
	public boolean keepEmptyCommits = false;

	/**
	 * The maximum number of commits aggregated in a single delta/update
	 * transaction.
	 */
	@AConfigExposed(name = "Delta size", description = "Adjusts the size of "
			+ "deltas produced by this connector (experts only, default is 500).", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Prefix transformations applied to the repository paths */
	@AConfigExposed(name = "Path prefix transformation", description = "Prefix transformations "
			+ "that are applied to the paths from the repository. So a path that matches a given prefix "
			+ "has this prefix replaced by the matched value. Example: "
			+ "'some_project/trunk -> some_project, other_project/trunk -> the_project'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Regex transformations applied to the repository paths */
	@AConfigExposed(name = "Path transformation", description = "Regex transformations "
			+ "that are applied to the paths from the repository. Example: '/trunk/ -> /'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** Encoding name */
	@AConfigExposed(name = "Encoding", description = "This can be used to set "
			+ "the encoding used (e.g. UTF-8, latin1) when reading files. "
			+ "Leave this empty to use the platform's default encoding.", visibility = EConfigVisibility.EXPERT)
	public String encodingName = "";

	/** Regex transformations applied to the authors */
	@AConfigExposed(name = "Author transformation", description = "Regex transformations "
			+ "that are applied to the authors of the repository. Example: 'Bob -> Robert'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/**
	 * Maps branch names. Note that exclude/include patterns are evaluated
	 * before this transformation.
	 */
	@AConfigExposed(name = "Branch transformation", description = "Regex transformations that are "
			+ "applied to the branch names of the repository. The mapping should be one-to-one. "
			+ "Note that include/exclude patterns for branch names are evaluated before the transformation. "
			+ "Example: 'master -> main'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** Keeps track of the created change retriever trigger */
	protected String changeRetrieverTriggerName;

	/** Constructor */
	protected RepositoryConnectorDescriptorBase(
			ERepositoryConnector connectorType, String url, String description,
			String logoUrl, String defaultBranchName) {
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY,
				url, description, logoUrl);

		this.defaultBranchName = defaultBranchName;
	}

	/** Returns the ISO date string of the date one year ago. */
	private static String dateStringOneYearAgo() {
		return DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now().minus(1,
				ChronoUnit.YEARS));
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, "Repository identifier");

		createIndexes(proxy);
		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
		createIssueCsvTrigger(proxy);
	}

	/**
	 * Creates the commit issue mapping synchronizer trigger if an issue CSV
	 * report format is mapped.
	 */
	private void createIssueCsvTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.toUpperCase().equals(
						EReportFormat.ISSUE_CSV.name()))) {

			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(
					RepositoryCommitIssueMappingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			issueMappingSynchronizer.addBlockParameter(
					"issue-pattern.regex",
					ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			issueMappingSynchronizer.addPairListBlockParameter(
					"issue-id-rename.pattern",
					"issue-id-rename.replacement", new PairList<>());
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	/** Create the required indexes in the given {@link ProjectCreationProxy}. */
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryChangeIndex.class,
				repositoryIdentifier + "-repositorychanges");
		proxy.createProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
	}

	/** Create the change retriever trigger in the given {@link ProjectCreationProxy}. */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(
				getChangeRetrieverBlockName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);
		changeRetrieverTriggerName = proxy.createTrigger(trigger,
				repositoryIdentifier);
	}

	/** Create the content update trigger in the given {@link ProjectCreationProxy}. */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(
				getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger);
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/** A parameter which is set for both triggers */
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);

		trigger.addBlockParameter("hidden-element-connector.value", Boolean
				.toString(sourceLibraryConnector));

		// Both triggers write to the same commit tree index
		trigger.renameIndex("commit-tree", getCommitTreeName());

		trigger.addBlockParameters("code-include.pattern", CollectionUtils
				.unionSet(codeIncludePatterns, reportMapping.extractFirstList()));
		trigger.addBlockParameters("code-exclude.pattern", codeExcludePatterns);

		if (!isEmptyRevision(startRevision)) {
			trigger.addBlockParameter("start-revision.value", startRevision);
		}

		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision.value", endRevision);
		}

		// use regex ".*" to match the full branch name
		if (branchIncludePatterns.isEmpty()) {
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("default-branch.name", getDefaultBranchName());
		trigger.addBlockParameter("branching-enabled.value",
				Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include.pattern",
				branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern",
				branchExcludePatterns);
		trigger.addPairListBlockParameter("branch-rename.pattern",
				"branch-rename.replacement", branchTransformation);

		trigger.renameIndex("single-repositorychanges", repositoryIdentifier
				+ "-repositorychanges");
	}

	/** Returns the name of the commit-tree index for this repository. */
	public String getCommitTreeName() {
		return repositoryIdentifier + "-" + "commit-tree";
	}

	/**
	 * Name of the default branch. If none is specified, the default value of
	 * the specific connector type is used.
	 */
	public String getDefaultBranchName() {
		if (StringUtils.isEmpty(defaultBranchName)) {
			return getDefaultBranchNameDefaultValue();
		}
		return defaultBranchName;
	}

	/**
	 * Returns {@link #getDefaultBranchName()} with the {@link #branchTransformation}
	 * applied.
	 */
	public String getTransformedDefaultBranchName() {
		return getBranchTransformation().apply(getDefaultBranchName());
	}
	
	/** Returns whether the given revision or date is empty. */
	private static boolean isEmptyRevision(String revisionOrDate) {
		return StringUtils.isEmpty(revisionOrDate)
				|| "0".equals(revisionOrDate);
	}

	/** Parameters set only for the change retriever trigger */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		checkNotEmpty(codeIncludePatterns, "Included file names");

		trigger.addBlockParameter("keep-empty-commits.value",
				Boolean.toString(keepEmptyCommits));

		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE,
				Integer.toString(deltaSize));
		checkNonNegative(pollingIntervalSeconds, "Polling interval");
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION,
				Boolean.toString(runToExhaustion));
	}

	/** Parameters set only for the content update trigger */
	protected void setContentUpdaterParameters(TriggerBuilder trigger) {
		if (prependRepositoryIdentifier) {
			trigger.addBlockParameter("project.name", repositoryIdentifier);
		}

		trigger.addPairListBlockParameter(
				"path-transformation-pattern.regex",
				"path-transformation-pattern.replacement",
				pathTransformation);
		trigger.addPairListBlockParameter(
				"path-transformation-prefix.prefix",
				"path-transformation-prefix.replacement",
				pathPrefixTransformation);
		trigger.addPairListBlockParameter("author-rename.pattern",
				"author-rename.replacement", authorTransformation);

		// filters
		trigger.addBlockParameters("textfilter.pattern", textFilter);
		trigger.addBlockParameters("content-exclude.pattern", contentExclude);
		trigger.addBlockParameter("file-size-exclude.file-size", fileSizeExclude);

		if (!StringUtils.isEmpty(encodingName)) {
			trigger.addBlockParameter("encoding.name", encodingName.trim());
		}

		trigger.setSchedulingParameter(
				ESchedulingParameter.RESCHEDULE_ON_ERROR,
				Boolean.toString(true));

		trigger.addPairListBlockParameter("report-mapping.pattern",
				"report-mapping.format", reportMapping);

		trigger.addPairListBlockParameter("language-mapping.pattern",
				"language-mapping.language", languageMapping);
	}

	/** Returns the name of the change retriever block. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the name of the content update block. */
	protected abstract String getContentUpdaterBlockName();

	/** {@inheritDoc} */
	@Override
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Checks for basic errors in the values here. Use the
	 * {@link #configureProject(ProjectCreationProxy)} method in order to check
	 * for all possible errors.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		// Range checks
		if (deltaSize <= 0) {
			throw new ConnectorValidationException(
					"Delta size must be greather than 0");
		}
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException(
					"Polling interval must be greather than 0");
		}

		// Empty or invalid checks
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier)
				.matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}
		if (codeIncludePatterns.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern. For example: **.java");
		}
		if (!StringUtils.isEmpty(encodingName)
				&& !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException(
					"Unsupported charset on this platform: " + encodingName);
		}

		validateRevisionOrDate(startRevision, "Start revision");
		validateRevisionOrDate(endRevision, "End revision");

		validateTextFilters();
		validateFileSizeExclude();

		validateLanguageMapping();
		validateReportMapping();
	}

	/** Validate the {@link #languageMapping} configuration */
	private void validateLanguageMapping() throws ConnectorValidationException {
		for (String language : languageMapping.extractSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class,
					language) == null) {
				throw new ConnectorValidationException("Unknown language '"
						+ language + "' found in language mapping!");
			}
		}
	}

	/** Validate the {@link #reportMapping} configuration */
	private void validateReportMapping() throws ConnectorValidationException {
		for (String format : reportMapping.extractSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class,
					format) == null) {
				throw new ConnectorValidationException("Unknown report format '"
						+ format + "' found in report format mapping!");
			}
		}
	}

	/**
	 * Validates that the field {@link #fileSizeExclude} can be parsed.
	 */
	private void validateFileSizeExclude()
			throws ConnectorValidationException {
		try {
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException(
					"File-size exclude is not a valid size.");
		}
	}

	/**
	 * Checks whether the content filters defined for this repository can be
	 * compiled.
	 */
	private void validateTextFilters() throws ConnectorValidationException {
		for (String pattern : textFilter) {
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(String.format(
						"Problem parsing text filter '%s': %s", pattern,
						e.getMessage()), e);
			}
		}
	}

	/**
	 * Checks whether the given revision string is a valid revision or parseable
	 * date.
	 */
	private void validateRevisionOrDate(String revisionOrDate,
			String displayName) throws ConnectorValidationException {
		if (StringUtils.isEmpty((revisionOrDate))) {
			return;
		}

		if (!ConnectorUtils.parseDate(revisionOrDate).isPresent()
				&& !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName
					+ " is not a valid date or revision");
		}
	}

	/**
	 * Subclasses should check if the given String is a valid revision for the
	 * type of repository. They do not need to perform any checks for dates, as
	 * this is already handled by the parent class.
	 */
	protected abstract boolean validateRevision(String possibleRevision);

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

		String repositoryUrl = getRepositoryUrl();
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl,
					changeRetrieverTriggerName);
		}
	}

	/**
	 * Returns the default value for {@link #branchingEnabled}. This method is
	 * used to change the enabled state of branching depending on the repository
	 * type.
	 */
	protected boolean branchingEnabledDefaultValue() {
		return false;
	}

	/** Get the default name of the default branch. */
	protected abstract String getDefaultBranchNameDefaultValue();

	/** Returns the repository URL. */
	protected abstract String getRepositoryUrl();

	/** Returns the branch transformation for this connector descriptor. */
	public StringTransformation getBranchTransformation() {
		return new StringTransformation(
				branchTransformation.mapFirst(regex -> Pattern.compile(regex)));
	}

	/** Returns the repository identifier. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}
	
}
