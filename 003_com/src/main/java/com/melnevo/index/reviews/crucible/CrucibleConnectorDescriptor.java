/*
 * Crucible code-review connector: the annotated fields hold user settings, and configureProject
 * turns them into three triggers. The first trigger is a synchronizer that gets the account,
 * timestamp, timeout, batch, project and cookie settings as string block parameters and runs on
 * the polling period. The second is a periodic change retriever, and the third is a parallel
 * persister that gets the repository URL rewrite pairs. validateAccountDetails asks the server for
 * its project keys and rejects a configuration that names projects the server lacks.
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
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for retrieving reviews from an Atlassian Crucible instance.
 */
public class CrucibleConnectorDescriptor extends AccountBasedConnectorDescriptorBase {

	/** The project configuration parameter name for the Crucible projects. */
	public static final String CRUCIBLE_PROJECTS_PARAMETER_NAME = "crucible";

	/** The project configuration attribute name for the Crucible projects. */
	public static final String CRUCIBLE_PROJECTS_ATTRIBUTE_NAME = "projects";

	/** The project configuration parameter name for read timeout. */
	public static final String READ_TIMEOUT_PARAMETER_NAME = "read";

	/** The project configuration attribute name for read timeout. */
	public static final String READ_TIMEOUT_ATTRIBUTE_NAME = "timeout";

	/** The project configuration parameter name for the number of weeks reviews to fetch in batch mode. */
	public static final String WEEKS_TO_FETCH_PARAMETER_NAME = "batchmode";

	/** The project configuration attribute name for the number of weeks reviews to fetch in batch mode. */
	public static final String WEEKS_TO_FETCH_ATTRIBUTE_NAME = "weekstofetch";

	/**
	 * Passed to the synchronizer unparsed; only validation splits it into keys, through
	 * CrucibleSynchronizer.parseProjectConfigurationString.
	 */
	@AConfigExposed(name = "Crucible Projects", visibility = EConfigVisibility.ADVANCED, description = "The Crucible projects to poll (leave empty for all projects, separate multiple by comma).")
	private String projects = "";

	/** The polling interval. */
	@AConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "The interval used for polling the server (default: 600).")
	private int pollingIntervalSeconds = 600;

	/** The initial timestamp for the oldest item to retrieve. */
	@AConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private long initialTimestamp = 0;

	/** The read timeout in seconds. */
	@AConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Crucible.")
	private int readTimeoutSeconds = 360;

	/**
	 * Sent as "batchmode.weekstofetch"; the default 0 turns batching off, while for example 4
	 * limits a retrieval attempt to a four-week range.
	 */
	@AConfigExposed(name = "Weeks to Fetch in Batch Mode", visibility = EConfigVisibility.EXPERT, description = "Only a limited time range of n weeks will be queried during a retrieval attempt. "
			+ "Set to 0 to disable batch mode (fetches everything at once). "
			+ "If you enable this, it's a good idea to also provide an initial timestamp.")
	private int weeksToFetch = 0;

	/**
	 * The whole list goes to the synchronizer under one key, and validation hands the same list to
	 * the REST client, so both use the same cookies.
	 */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * Each pair becomes one regex and one replacement parameter, added in pair order, so the two
	 * parameter lists stay aligned by position.
	 */
	@AConfigExposed(name = "Repository URL Transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to repository paths configured in Crucible, " +
			"to match those configured in Melnevo." +
			"Example: 'localhost -> repo.example'")
	private final PairList<String, String> repositoryUrlTransformation = new PairList<>();

	/** Constructor. */
	public CrucibleConnectorDescriptor() {
		super(ECodeReviewTool.CRUCIBLE.getReadableName(), EConnectorType.CODE_REVIEW,
				"https://www.atlassian.com/software/crucible", "Loads code reviews from Atlassian Crucible.", null);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Every setting travels as a string: numbers go through String.valueOf, so a 360-second
		// read timeout becomes "360" and a zero initial timestamp becomes "0".
		TriggerBuilder crucibleSynchronizer = new TriggerBuilder(
				CrucibleSynchronizer.class.getName());
		crucibleSynchronizer.addBlockParameter("auth.account.credentials", accountIdentifier.getAccountIdentifier());
		crucibleSynchronizer.addBlockParameter("initial.timestamp", String.valueOf(initialTimestamp));
		crucibleSynchronizer.addBlockParameter("read.timeout", String.valueOf(readTimeoutSeconds));
		crucibleSynchronizer.addBlockParameter("batchmode.weekstofetch", String.valueOf(weeksToFetch));
		crucibleSynchronizer.addBlockParameter("crucible.projects", projects);
		crucibleSynchronizer.addBlockParameters("cookie.cookieString", cookies);
		// The polling interval becomes the trigger period, so the default of 600 runs the
		// synchronizer every ten minutes.
		crucibleSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		crucibleSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));
		proxy.createTrigger(crucibleSynchronizer);
		// The retriever is named by a class-name string rather than a class literal, and the
		// shared helper applies its periodic scheduling instead of setting it here.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy, new TriggerBuilder(
				"com.melnevo.index.reviews.CrucibleChangeRetriever"));
		// Unlike the synchronizer, the persister is built from a class literal and runs with
		// parallel concurrency.
		TriggerBuilder persister = new TriggerBuilder(CrucibleChangePersister.class, ETriggerConcurrency.PARALLEL);
		// An empty transformation list still creates the persister, just without any URL
		// parameters.
		for (Pair<String, String> regexPair : repositoryUrlTransformation) {
			persister.addBlockParameter("url-transformation-pattern.regex", regexPair.getFirst());
			persister.addBlockParameter("url-transformation-pattern.replacement", regexPair.getSecond());
		}
		// The triggers are registered in a fixed order: synchronizer, retriever, persister.
		proxy.createTrigger(persister);
	}

	@Override
	public void validateAccountDetails(String accountUrl, String user, String password)
			throws ConnectorValidationException {
		try {
			// The client is built from the current cookie and timeout fields, so validation sees
			// the same settings the synchronizer later receives.
			CrucibleRestClient crucibleRestClient = new CrucibleRestClient(accountUrl, user, password, cookies,
					readTimeoutSeconds);
			List<String> registeredProjects = crucibleRestClient.getProjects();
			List<String> requestedProjects = CrucibleSynchronizer.parseProjectConfigurationString(projects);
			// If the requested keys are [A, B] and the server has [A, C], containsAll fails on B,
			// and the error names the requested keys that are missing from the registered ones. An
			// empty requested list always passes, because containsAll of an empty list is true.
			if (!registeredProjects.containsAll(requestedProjects)) {
				HashSet<String> projectsNotFound = CollectionUtils.differenceSet(requestedProjects, registeredProjects);
				throw new ConnectorValidationException(
						"Project(s) '" + StringUtils.concat(projectsNotFound, ", ") + "' not found in Crucible.");
			}
		} catch (URISyntaxException e) {
			// A malformed account URL surfaces as a validation failure instead of a raw
			// URISyntaxException.
			throw new ConnectorValidationException(e);
		}
	}
}
