/*
 * Describes the Gerrit connector for project configuration: the annotated fields are the options a
 * user edits, and setCommonParameters turns project, cookies, read timeout and ref batch count
 * into block parameters for the change retriever and content updater blocks named here. init
 * normalizes the project name, validate bounds the ref batch count, and validateRemoteRepository
 * first asks the Gerrit REST client whether the project exists and then validates the Git URL of
 * that project. configureProject adds result-upload, empty-commit and finding-blacklist triggers
 * only when voting is enabled. buildTrigger builds each of them with review, comment and
 * authentication settings whose parameter names match fields of GerritTriggerBase.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/**
 * Repository connector descriptor for Gerrit, which also sets up the result
 * upload and finding blacklist triggers when voting is enabled.
 */
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/**
	 * Display name of the ref batch option; the validation messages in validate repeat the same
	 * wording in their text, so renaming one means updating both.
	 */
	private static final String NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME = "Number of Ref Batches For Updates";
    
    /**
	 * Name of parameter {@value #NUMBER_OF_REF_BATCHES_PARAMETER_NAME}
	 */
    public static final String NUMBER_OF_REF_BATCHES_PARAMETER_NAME = "ref-batches";

    /**
     * Default value for {@value #NUMBER_OF_REF_BATCHES_PARAMETER_NAME}
     */
    private static final int NUMBER_OF_REF_BATCHES_DEFAULT = 1;

	/**
	 * Name of parameter {@value #REST_CLIENT_AUTHENTICATION_MODE_PARAMETER}
	 */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_PARAMETER = "rest-client-authentication";

	/**
	 * Name of attribute {@value #REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE}
	 */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE = "mode";

	/**
	 * Name of parameter {@value #REVIEW_LABEL_PARAMETER}
	 */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/**
	 * Name of attribute {@value #REVIEW_LABEL_ATTRIBUTE}
	 */
	public static final String REVIEW_LABEL_ATTRIBUTE = "label";

	/**
	 * Name of parameter {@value #DETAILED_LINE_COMMENTS_ENABLED_PARAMETER}
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/**
	 * Name of attribute {@value #DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE}
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/**
	 * Name of parameter {@value #IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER}
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/**
	 * Name of attribute {@value #IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE}
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE = "enabled";

	/**
	 * Name of parameter {@value #IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER}
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/**
	 * Name of attribute {@value #IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE}
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/**
	 * Display name under which the project field is offered for editing.
	 */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/**
	 * Dotted block parameter that lands in the connector field declared with parameter "gerrit"
	 * and attribute "project".
	 */
	private static final String GERRIT_PROJECT_PARAMETER = "gerrit.project";

	/**
	 * The default value for the review label.
	 */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/**
	 * Display name of the review label option.
	 */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";


	/**
	 * The Gerrit project that should be analysed
	 */
	@AConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/**
	 * The cookies to send to Gerrit.
	 */
	@AConfigExposed(name = "Cookies", description = "Pattern: (<domain>:)?<name>=<value>", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, multilineText = true)
	private List<String> cookies = new ArrayList<>();

	/**
	 * The timeout used for reading data from Gerrit.
	 */
	@AConfigExposed(name = "Read Timeout", description = "The timeout (in seconds) used for reading data from Gerrit.", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	private int readTimeoutSeconds = 6 * 60;

	/**
	 * The authentication mode model.
	 */
	@AConfigExposed(name = "Authentication Mode", description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * Accepted values are exactly the ones validate lets through, the divisors of 100: 1, 2, 4, 5,
	 * 10, 20, 25, 50 and 100. The value is written as the "ref-batches"/"value" parameter, which
	 * sets the connector's numberOfRefBatches.
	 */
	@AConfigExposed(name = NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Defines the number of seperate parts the refs are fetched from Gerrit. Can be between 1-100, but 100 must be cleanly dividable by the given number. DO NOT CHANGE THIS, unless you know exactly what you are doing.")
    private int numberOfRefSplits = NUMBER_OF_REF_BATCHES_DEFAULT;

	/**
	 * Sent only to the voting triggers through buildTrigger and not to the connection blocks; it
	 * stays "Code-Review" unless configured otherwise.
	 */
	@AConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;


	/**
	 * Constructor.
	 */
	public GerritRepositoryConnectorDescriptor() {
		// Passes the connector kind, the public Gerrit web page and the description text shown for
		// this connector.
		super(ERepositoryConnector.GERRIT, "https://www.gerritcodereview.com/",
				"Reads data from a Gerrit repository and votes on reviews.");

		this.logoUrl = "images/connectors/gerrit.svg";

		// Runs last in the constructor, after the field initializers above have already set their
		// defaults.
		this.autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		// The fully qualified class name is what identifies the block to use.
		return GerritChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GerritContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Project, cookies, timeout and ref batch count are added before the parent's parameters;
		// authenticationMode and reviewLabel are not among them and reach only the voting triggers
		// through buildTrigger.
		trigger.addBlockParameter(GERRIT_PROJECT_PARAMETER, project);
		// Each cookie entry becomes one "cookie-string" value, which the connector collects one at
		// a time through addCookie.
		trigger.addBlockParameters("cookie.cookie-string", cookies);
		// Seconds are written as decimal text, so the default of 360 becomes "360".
		trigger.addBlockParameter("read", "timeout", String.valueOf(readTimeoutSeconds));
		trigger.addBlockParameter(NUMBER_OF_REF_BATCHES_PARAMETER_NAME, "value", Integer.toString(numberOfRefSplits));
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// A name starting with "a/" (case ignored) gets a second "a/" unless it already starts
		// with "a/a/". So "a/foo" becomes "a/a/foo" and "A/foo" becomes "a/A/foo", while "a/a/foo"
		// and "foo" stay unchanged, and running init again never adds a third prefix.
		if (StringUtils.startsWithIgnoreCase(project, "a/")) {
			if (!StringUtils.startsWithIgnoreCase(project, "a/a/")) {
				project = "a/" + project;
			}
		}
	}

	/**
	 * Validate connection and check for project existence.
	 */
	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException, IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {
		// Checked first, so an empty project never causes a call to the server.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}
		// Existence is checked against the server base URL, before the project path is appended
		// below.
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException(
					"The specified project '" + project + "' is not a valid Gerrit project");
		}
		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/** Checks whether the configured project exists on the Gerrit server at the given URL. */
	protected boolean existsProject(String url) throws URISyntaxException, ConnectorValidationException {
		// Builds a separate client with no cookies and a silent logger, using this descriptor's
		// username, password, read timeout and authentication mode.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password, Collections.emptyList(),
				readTimeoutSeconds, authenticationMode, new NoOpLogger());

		// Scans every project the server returns in order; the first matching id ends the search.
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// Ids are compared in escaped form: one leading "a/" is stripped and the rest is
			// escaped as a single path segment, so the project "a/a/team/app" is matched against
			// the id "a%2Fteam%2Fapp".
			if (projectInfo.id
					.equals(UrlEscapers.urlPathSegmentEscaper().escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}

		// No match, including an empty project list, makes the project count as invalid.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Parent setup runs first, and the Gerrit triggers below are only added on top of it.
		super.configureProject(proxy);

		if (votingEnabled) {
			// One upload trigger is registered for each voting-relevant analysis state.
			for (EAnalysisState state : VOTING_RELEVANT_STATES) {
				proxy.addPostRevisionAnalysisTrigger(state, GerritAnalysisResultUploadTrigger.class);
			}
			TriggerBuilder emptyCommitResultUploadTrigger = buildTrigger(GerritEmptyCommitResultUploadTrigger.class);
			// Renames the generic "commit-tree" index to this repository's commit tree index name,
			// so the trigger reads the tree that belongs to repositoryIdentifier.
			emptyCommitResultUploadTrigger.renameIndex("commit-tree",
					CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
			proxy.createTrigger(emptyCommitResultUploadTrigger, repositoryIdentifier);

			TriggerBuilder triggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
			// The blacklist trigger is created at most once: if a block with the same simple name
			// already exists, none is added.
			if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleBlockName())) {
				proxy.createTrigger(triggerBuilder);
			}
		}
	}

	private TriggerBuilder buildTrigger(Class<? extends GerritTriggerBase> triggerClass) {
		// Every trigger built here runs with parallel concurrency.
		TriggerBuilder trigger = new TriggerBuilder((Class) triggerClass, ETriggerConcurrency.PARALLEL);

		// The parameter and attribute names written below match the annotated fields of
		// GerritTriggerBase, and the boolean options are sent as the text "true" or "false".
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForVotesEnabled));

		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForCommentsEnabled));

		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER,
				DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(detailedLineCommentsEnabled));

		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, REVIEW_LABEL_ATTRIBUTE, reviewLabel);

		// The trigger receives the enum's toString text in its restClientAuthenticationModeName
		// string field.
		trigger.addBlockParameter(REST_CLIENT_AUTHENTICATION_MODE_PARAMETER,
				REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE, authenticationMode.toString());

		// Only the account identifier is passed; the trigger turns it into credentials through its
		// external credentials index.
		trigger.addBlockParameter("auth.account-credentials", this.accountIdentifier.getAccountIdentifier());
		return trigger;
	}

    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();
        // The range check comes first so the modulo below never divides by zero: 0 and negative
        // counts fail here.
        if (numberOfRefSplits > 100 || numberOfRefSplits < 1) {
            throw new ConnectorValidationException("Number of Ref Batches For Updates must be in the range 1 - 100.");
        } else if (100%numberOfRefSplits != 0) {
            throw new ConnectorValidationException("Number of Ref Batches For Updates invalid. 100 must be divisable without remainder by the configured number!");
        }
    }
}
