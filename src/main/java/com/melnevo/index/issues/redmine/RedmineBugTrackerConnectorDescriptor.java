/*
 * Describes the Redmine connector's configuration. It exposes the API access key as a setting and
 * forwards it as the "redmine.api-access-key" block parameter, which the synchronizer receives
 * through its "redmine" parameter. It names RedmineSynchronizer as the processor to run. Account
 * details are validated by building a Redmine client and listing projects.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineInternalError;
import com.taskadapter.redmineapi.RedmineManager;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration descriptor for the Redmine bug tracker connector.
 */
public class RedmineBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	@AConfigExposed(name = "API access key", description = "The API key used for accessing the Redmine server.", changeRequiresReAnalysis = false)
	private String apiAccessKey = null;

	/** Default constructor. */
	public RedmineBugTrackerConnectorDescriptor() {
		// Delegates with no credentials and no key, which are set later through the exposed
		// configuration.
		this(null, null);
	}

	public RedmineBugTrackerConnectorDescriptor(AccountCredentials accountCredentials, String apiAccessKey) {
		super(EIssueTracker.REDMINE, accountCredentials);
		this.apiAccessKey = apiAccessKey;
		autoExpose();
	}

	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// The key is checked before it is handed to the trigger, so an empty key surfaces as a
		// configuration problem.
		checkNotEmpty(apiAccessKey, "API access key");
		triggerBuilder.addBlockParameter("redmine.api-access-key", apiAccessKey);
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RedmineSynchronizer.class;
	}

	@Override
	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// An empty key is rejected before any network access.
		if (StringUtils.isEmpty(apiAccessKey)) {
			throw new ConnectorValidationException("Please enter an api access key!");
		}

		try {
			RedmineManager redmineManager = new RedmineManager(url, apiAccessKey);

			// Credentials are applied unless both are empty, matching the rule in
			// CachingRedmineManager.
			if (!(StringUtils.isEmpty(username) && StringUtils.isEmpty(password))) {
				redmineManager.setLogin(username);
				redmineManager.setPassword(password);
			}

			// The project list is discarded. The call serves only to confirm that the URL, key and
			// credentials reach the server and are accepted.
			redmineManager.getProjects();
		} catch (IllegalArgumentException | RedmineException e) {
			throw new ConnectorValidationException(e);
		} catch (RedmineInternalError e) {
			throw new ConnectorValidationException("Internal Redmine Error (might be caused by invalid server URL).",
					e);
		}
	}
}
