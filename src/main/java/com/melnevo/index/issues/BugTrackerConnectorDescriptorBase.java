package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the issue tracker connectors: creates a periodic trigger that runs the tracker's synchronizer on
 * the project's {@link IssueIndex} with the account, projects and custom fields configured here.
 */
public abstract class BugTrackerConnectorDescriptorBase extends AccountBasedConnectorDescriptorBase {

	/** The projects of the issue tracker to load issues from. */
	@AConfigExposed(name = "Projects", description = "The projects in the issue tracker to load issues from; all if empty.", changeRequiresReAnalysis = false)
	private List<String> projects = new ArrayList<>();

	/** The custom fields to load with each issue. */
	@AConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Names of custom fields to load with each issue.", changeRequiresReAnalysis = false)
	private List<String> customFields = new ArrayList<>();

	/** The custom fields that hold user names. */
	@AConfigExposed(name = "User Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Names of custom fields holding user names.", changeRequiresReAnalysis = false)
	private List<String> userCustomFields = new ArrayList<>();

	/** The polling interval in seconds. */
	@AConfigExposed(name = "Polling Interval", visibility = EConfigVisibility.EXPERT, description = "Seconds between two retrievals of updated issues.", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/** Constructor. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTracker, AccountCredentials accountCredentials) {
		super(issueTracker, EConnectorType.ISSUE_TRACKER, issueTracker.getWebsiteUrl(), issueTracker.getDescription(),
				accountCredentials);
		logoUrl = issueTracker.getLogoUrl();
	}

	/** Returns the configured projects. */
	protected List<String> getProjects() {
		return projects;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(getIssueSynchronizerClass());
		triggerBuilder.addBlockParameter("auth", "account-credentials", accountIdentifier.getAccountIdentifier());
		triggerBuilder.addBlockParameter("url", "strip-trailing-slash", String.valueOf(shouldStripTrailingSlashFromUrl()));
		triggerBuilder.addBlockParameters("project.name", projects);
		triggerBuilder.addBlockParameters("custom-field.name", customFields);
		triggerBuilder.addBlockParameters("user-custom-field.name", userCustomFields);
		triggerBuilder.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		configureAdditionalParameters(triggerBuilder);
		proxy.createTrigger(triggerBuilder);
	}

	/** Adds the parameters specific to the tracker to the synchronizer's trigger; the base class adds none. */
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// nothing to add
	}

	/** Returns the class of the processor that synchronizes the issue index from the tracker. */
	protected abstract Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass();

	/** Fetches the custom fields the tracker offers, using this connector's account. */
	public List<IssueCustomField> fetchCustomFields() throws URISyntaxException, BugTrackerException, IOException {
		try {
			AccountCredentialsOption credentials = getAccountCredentials();
			String url = credentials.url;
			if (shouldStripTrailingSlashFromUrl()) {
				url = StringUtils.stripSuffix(url, "/");
			}
			return fetchCustomFields(url, credentials.username, credentials.password);
		} catch (ConnectorValidationException e) {
			throw new BugTrackerException(e.getMessage(), e);
		}
	}

	/** Fetches the custom fields of the tracker at the given URL. Trackers without custom fields offer none. */
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException, ConnectorValidationException {
		return Collections.emptyList();
	}
}
