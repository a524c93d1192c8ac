/*
 * Turns the connector settings that users fill in into scheduled jobs, and checks an account
 * before those settings are saved. configureProject copies the exposed fields into three triggers.
 * The synchronizer trigger gets the credentials, timestamp, timeout, authentication mode, batch
 * weeks, projects, cookies and polling period. The change-retriever trigger is made periodic. The
 * persister trigger gets the URL transformation pairs. validateAccountDetails reads the same
 * fields to build a REST client, logs in and checks that every configured project key exists on
 * the server.
 */
package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class defines the Crucible connector for the configuration panel.
 */
public class CrucibleConnectorDescriptor
		extends AccountBasedConnectorDescriptorBase {

	/** Crucible Projects parameter name **/
	public static final String CRUCIBLE_PROJECTS_PARAMETER_NAME = "crucible";

	/** Crucible Projects attribute name **/
	public static final String CRUCIBLE_PROJECTS_ATTRIBUTE_NAME = "projects";

	/** Parameter name for the number of weeks to fetch in batch mode. */
	public static final String WEEKS_TO_FETCH_PARAMETER_NAME = "batchmode";

	/** Attribute name for the number of weeks to fetch in batch mode. */
	public static final String WEEKS_TO_FETCH_ATTRIBUTE_NAME = "weekstofetch";

	/**
	 * The Crucible projects to analyze. If null or empty, all projects are
	 * configured.
	 */
	@AConfigExposed(name = "Crucible Projects", visibility = EConfigVisibility.ADVANCED, description = "The Crucible projects to poll (leave empty for all projects, separate multiple by comma).")
	private String projects = "";

	/**
	 * The interval used for polling the server (default: 600).
	 */
	@AConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "The interval used for polling the server (default: 600).")
	private int pollingIntervalSeconds = 600;

	/**
	 * The timestamp to return changes for when called for the first time.
	 */
	@AConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private long initialTimestamp = 0;

	/** The timeout (in seconds) used for reading data from Crucible. */
	@AConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Crucible.")
	private int readTimeoutSeconds = 360;

	/** The authentication mode to use. */
	@AConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * The number of weeks to fetch data for at once in batch mode. Set to 0 to
	 * disable batch mode
	 */
	@AConfigExposed(name = "Weeks to Fetch in Batch Mode", visibility = EConfigVisibility.EXPERT, description = "Only a limited time range of n weeks will be queried during a retrieval attempt. Set to 0 to disable batch mode (fetches everything at once). If you enable this, it's a good idea to also provide an initial timestamp.")
	private int weeksToFetch = 0;

	/** The optional cookies to use for accessing Crucible. */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private List<String> cookies = new ArrayList<>();

	/**
	 * Regex transformations that are applied to repository paths configured in
	 * Crucible, to match those configured in Melnevo.
	 */
	@AConfigExposed(name = "Repository URL Transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to repository paths configured in Crucible, to match those configured in Melnevo."
			+ "Example: 'localhost -> repo.example'")
	private PairList<String, String> repositoryUrlTransformation = new PairList<>();

	/**
	 * Constructor.
	 */
	public CrucibleConnectorDescriptor() {
		// The review tool, the connector type, a product page, a short description and null are
		// passed to the shared account-based base class.
		super(ECodeReviewTool.CRUCIBLE, EConnectorType.CODE_REVIEW,
				"https://www.atlassian.com/software/crucible",
				"Loads code reviews from Atlassian Crucible.", null);
		logoUrl = "images/connectors/crucible.png";

		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// This one builder carries every synchronizer setting, not only the credentials; each
		// value is turned into a string before it is added.
		TriggerBuilder auth = new TriggerBuilder(
				CrucibleSynchronizer.class);

		// Only the account identifier is passed here, so the synchronizer resolves the stored
		// account itself rather than getting a URL or password.
		auth.addBlockParameter("auth", "account-credentials",
				accountIdentifier.getAccountIdentifier());

		// With the default of 0 this becomes "0".
		auth.addBlockParameter("initial", "timestamp",
				String.valueOf(initialTimestamp));

		auth.addBlockParameter("read", "timeout",
				String.valueOf(readTimeoutSeconds));

		auth.addBlockParameter("authentication", "mode",
				authenticationMode.name());

		// The default of 0 becomes "0", which the field description says disables batch mode and
		// fetches everything at once.
		auth.addBlockParameter(WEEKS_TO_FETCH_PARAMETER_NAME,
				WEEKS_TO_FETCH_ATTRIBUTE_NAME, String.valueOf(weeksToFetch));

		// The raw comma-separated string is passed unparsed; the default empty string stands for
		// all projects.
		auth.addBlockParameter(CRUCIBLE_PROJECTS_PARAMETER_NAME,
				CRUCIBLE_PROJECTS_ATTRIBUTE_NAME, projects);

		// The whole cookie list is handed over under one dotted parameter name, each entry in the
		// "(<domain>:)?<name>=<value>" form shown in the field description.
		auth.addBlockParameters("cookie.cookie-string", cookies);

		// The default of 600 gives a polling period of "600" seconds.
		auth.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));

		auth.setSchedulingParameter(
				ESchedulingParameter.IGNORE_FOR_ROLLBACK,
				Boolean.toString(true));
		
		// The synchronizer trigger is registered first, then the retriever, then the persister.
		proxy.createTrigger(auth);

		// The retriever is named by a fully qualified string, not a class literal, so the compiler
		// won't catch it if that class is renamed or moved.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(
						"com.melnevo.index.reviews.crucible.CrucibleChangeRetriever"));

		// Unlike the synchronizer, the persister is built with parallel concurrency.
		TriggerBuilder cruciblePersister = new TriggerBuilder(
				CrucibleChangePersister.class,
				ETriggerConcurrency.PARALLEL);

		// Each pair adds a regex and then its replacement under the same block, so the values
		// alternate in pair order. For example, 'localhost -> repo.example' adds regex "localhost"
		// and replacement "repo.example", and an empty list adds nothing.
		for (Pair<String, String> regexPair : repositoryUrlTransformation) {
			cruciblePersister.addBlockParameter("url-transformation-pattern.regex",
					regexPair.getFirst());
			cruciblePersister.addBlockParameter("url-transformation-pattern.replacement",
					regexPair.getSecond());
		}

		proxy.createTrigger(cruciblePersister);
	}

	/** {@inheritDoc} */
	@Override
	public void validateAccountDetails(String url, String username,
			String password) throws ConnectorValidationException {
		try {
			// The url, username and password come from the caller, while the cookies, read timeout
			// and authentication mode come from this descriptor's current fields.
			CrucibleRestClient client = new CrucibleRestClient(url,
					username, password, cookies, readTimeoutSeconds,
					authenticationMode);

			// Login is tried before the project list is fetched, so bad credentials fail before
			// any project check.
			client.attemptToLogin();

			List<String> availableProjectKeys = client.getProjects();
			List<String> desiredProjects = CrucibleSynchronizer
					.parseProjectConfigurationString(projects);
			// An empty desired list always passes containsAll. Desired [A, B] against available
			// [A, C] fails, because B is missing.
			if (!availableProjectKeys.containsAll(desiredProjects)) {
				HashSet<String> missingProjects = CollectionUtils.differenceSet(
						desiredProjects, availableProjectKeys);
				// The missing keys are joined with ", " into a single message, giving for example
				// "Project(s) 'B' not found in Crucible.".
				throw new ConnectorValidationException("Project(s) '"
						+ StringUtils.concat(missingProjects, ", ")
						+ "' not found in Crucible.");
			}

		} catch (URISyntaxException e) {
			// Only URISyntaxException is wrapped; other exceptions from the client pass through
			// unchanged.
			throw new ConnectorValidationException(e);
		}
	}

}
