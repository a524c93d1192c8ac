package org.solmerio.engine.index.repository.base;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connectors using repository blocks. This class encapsulates all functionality of adding a generic
 * repository pipeline.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Pattern that allowed repository identifiers must match. */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/**
	 * Unique identifier of the repository. Prepended to all virtual paths if {@link #prependRepositoryIdentifier} is
	 * set.
	 */
	@AConfigExposed(name = "Repository identifier", description = "A unique identifier used to reference the repository. This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	@AConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description = "Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** List of one or more Ant files descriptors. */
	@AConfigExposed(name = "Included file names", description = ""
			+ "Ant patterns describing the files to be read from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" + "    **.java\n"
			+ "    **/*.js\n"
			+ "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js", multilineText = true)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** List of exclusion Ant patterns. */
	@AConfigExposed(name = "Excluded file names", description = ""
			+ "Ant patterns describing the files to be excluded from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" + "    **/*test/*\n"
			+ "    **/*Test*\n"
			+ "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*", multilineText = true)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Whether branches are analyzed. */
	@AConfigExposed(name = "Enable branch analysis", visibility = EConfigVisibility.ADVANCED, description = "Whether not only the main line but also branches should be analyzed.")
	public boolean branchingEnabled = false;

	/** List of branches to be analyzed. */
	@AConfigExposed(name = "Included branches", visibility = EConfigVisibility.ADVANCED, description = ""
			+ "Regex patterns describing the branches to be read from the repository. Patterns can be separated by comma or newline. "
			+ "Leave empty to include all branches.", multilineText = true)
	public final List<String> branchIncludePatterns = new ArrayList<>(Arrays.asList(".*"));

	/** List of branches that should not be analyzed. */
	@AConfigExposed(name = "Excluded branches", visibility = EConfigVisibility.ADVANCED, description = ""
			+ "Regex patterns describing the branches to be excluded from the repository. "
			+ "Patterns can be separated by comma or newline", multilineText = true)
	protected final List<String> branchExcludePatterns = new ArrayList<>();

	/** The first date or revision to be read (defaults to one year ago). */
	@AConfigExposed(name = "Start revision", visibility = EConfigVisibility.ADVANCED, description = "The first date or revision to be read. "
			+ "If left empty, the entire history will be read.")
	public String startRevision = dateStringOneYearAgo();

	/** The last date or revision to be read (defaults to the latest). */
	@AConfigExposed(name = "End revision", visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read. "
			+ "If left empty, the history up to the latest revision is read.")
	public String endRevision = null;

	/**
	 * Filter applied to all text files.If given, each line of a text file is only accepted if it does not match any of
	 * the patterns in this list.
	 */
	@AConfigExposed(name = "Text filter", visibility = EConfigVisibility.EXPERT, description = ""
			+ "A comma-separated list of regular expressions describing what parts of a file should be excluded from analysis,"
			+ " e.g. generated code."
			+ " The syntax conforms to Java regular expressions. Make sure to escape reserved characters like '(', ')' or '.' "
			+ "properly with the escape character '\\'.")
	private final List<String> textFilter = new ArrayList<>();

	/** Filter applied to whole content. If given, it's not accepted, if it matches any. */
	@AConfigExposed(name = "Content exclude", visibility = EConfigVisibility.ADVANCED, description = ""
			+ "A comma-separated list of filters that removes the complete content of an file (i.e. treating it as an empty file) "
			+ "based on a regular expression matched against the file's content. The syntax conforms to Java regular expressions. "
			+ "The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will exclude "
			+ "all files containing the substring 'generated'. "
			+ "Make sure to escape reserved characters like '(', ')' or '.' properly, "
			+ "e.g. '@Generated\\(GeneratorOptions.\\.OVERWRITE\\).'", multilineText = true)
	private final List<String> contentExclude = new ArrayList<>();

	/** Interval between polls of the repository. */
	@AConfigExposed(name = "Polling interval", visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is 60 seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/** If {@code true}, files will be used only for source library lookups and not for the actual analysis. */
	@AConfigExposed(name = "Source library connector", visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for source library lookup, but not for analysis. "
			+ "Library files will also not be visible in Melnevo. For example, "
			+ "this can be used for third-party C/C++ header files that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/** If this is true, the repository will not be polled after the current head is reached. */
	@AConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/** Maximal number of changes in a delta commits. */
	@AConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** List of prefix transformations for path names. */
	@AConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description = "Prefix transformations"
			+ " that are applied to the paths from the repository. So a path that matches a given prefix has this prefix replaced"
			+ " by the matched value. Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** List of regex transformations for path names. */
	@AConfigExposed(name = "Path transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations"
			+ " that are applied to the paths from the repository." + " Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** Name of the encoding used to decode the source files. */
	@AConfigExposed(name = "Encoding", visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. "
			+ "Leave this empty to use the platform's default encoding.")
	public String encodingName = "";

	/** List of regex transformations for user names. */
	@AConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations"
			+ " that are applied to the authors of the repository. Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** List of regex transformations for branch names. */
	@AConfigExposed(name = "Branch transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations"
			+ " that are applied to the branch names of the repository. The mapping should be one-to-one."
			+ " Note that include/exclude patterns for branch names are evaluated before the transformation."
			+ " Example: 'master -> main'")
	private final PairList<String, String> branchTransformation = new PairList<>();

	private String changeRetrieverTriggerName;

	protected RepositoryConnectorDescriptorBase(String name, String url, String description) {
		super(name, EConnectorType.SOURCE_CODE_REPOSITORY, url, description);
	}

	/** The date string representing one year ago. */
	private static String dateStringOneYearAgo() {
		return DateTimeFormatter.ISO_LOCAL_DATE
				.format(LocalDate.now().minus(1, ChronoUnit.YEARS));
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, "Repository identifier");

		createIndexes(proxy);

		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
	}

	/** Create all required indexes. */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createIndex(repositoryIdentifier + "-repositorychanges", RepositoryChangeIndex.class,
				EStorageOption.COMMIT_ISOLATED);
		proxy.createIndex(repositoryIdentifier + "-" + "commit-tree", CommitTreeIndex.class,
				EStorageOption.COMPRESSED);
	}

	/** Creates the change retriever trigger. */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);

		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);

		changeRetrieverTriggerName = proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/** Create update trigger for content. */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger);
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Parameters that need to be set for both, change retriever and content updater.
	 */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector.value", Boolean.toString(sourceLibraryConnector));
		// TODO using index names like this is error-prone. Do something to improve this.
		trigger.renameIndex("commit-tree", repositoryIdentifier + "-" + "commit-tree");

		if (!isEmptyRevision(startRevision)) {
			trigger.addBlockParameter("start-revision.value", startRevision);
		}
		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision.value", endRevision);
		}

		if (branchIncludePatterns.isEmpty()) {
			// ensure the pattern list is not empty
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("branching-enabled.value", Boolean.toString(this.branchingEnabled));
		trigger.addBlockParameters("branch-include.pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern", branchExcludePatterns);
		trigger.addPairListBlockParameter("branch-rename.pattern", "branch-rename.replacement",
				branchTransformation);

		trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
	}

	private static boolean isEmptyRevision(String revisionOrDate) {
		return (StringUtils.isEmpty(revisionOrDate) || "0".equals(revisionOrDate));
	}

	/**
	 * Parameters that are specific for the change retriever.
	 */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(this.codeIncludePatterns, "Included file names");
		trigger.addBlockParameters("code-include.pattern", this.codeIncludePatterns);
		trigger.addBlockParameters("code-exclude.pattern", this.codeExcludePatterns);
		trigger.addPairListBlockParameter("author-rename.pattern", "author-rename.replacement",
				authorTransformation);

		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, Integer.toString(deltaSize));
		checkNonNegative(pollingIntervalSeconds, "Polling interval");
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION,
				Boolean.toString(runToExhaustion));
	}

	/** Parameters that are specific for the update triggers. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger) {
		if (prependRepositoryIdentifier) {
			trigger.addBlockParameter("project.name", repositoryIdentifier);
		}
		// The content updater accepts all files and branches.
		trigger.addBlockParameter("code-include.pattern", "**");
		trigger.addBlockParameter("branch-include.pattern", ".*");

		trigger.addPairListBlockParameter("path-transformation-pattern.regex",
				"path-transformation-pattern.replacement", pathTransformation);
		trigger.addPairListBlockParameter("path-transformation-prefix.prefix",
				"path-transformation-prefix.replacement", pathPrefixTransformation);
		trigger.addBlockParameters("textfilter.pattern", textFilter);
		trigger.addBlockParameters("content-exclude.pattern", contentExclude);

		if (!StringUtils.isEmpty(encodingName)) {
			trigger.addBlockParameter("encoding.name", encodingName.trim());
		}

		trigger.setSchedulingParameter(ESchedulingParameter.RESCHEDULE_ON_ERROR, Boolean.toString(true));
	}

	/** Returns the change retrieval block to use. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the content updater block to use. */
	protected abstract String getContentUpdaterBlockName();

	@Override
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greather than 0");
		}
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greather than 0");
		}
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier).matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. " + "Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}
		if (codeIncludePatterns.isEmpty()) {
			throw new ConnectorValidationException("You must provide at least one include pattern. For example: **.java");
		}

		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		validateRevisionOrDate(startRevision, "Start revision");
		validateRevisionOrDate(endRevision, "End revision");
	}

	private void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}
		if (!ConnectorUtils.parseDate(revisionOrDate).isPresent() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/** Validates provided revisions. */
	protected abstract boolean validateRevision(String revisionOrDate);

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem.openIndex(
				"repository-to-trigger-mapping", RepositoryToTriggerMappingIndex.class, null);

		String repositoryUrl = getRepositoryUrl();
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl, this.changeRetrieverTriggerName);
		}
	}

	/** Returns the URL of the repository behind the connector. */
	protected abstract String getRepositoryUrl();

}
