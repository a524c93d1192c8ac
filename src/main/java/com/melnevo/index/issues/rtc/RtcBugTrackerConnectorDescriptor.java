package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.JsonTrackerClient;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/** Connector descriptor for the work items of IBM RTC/Jazz; the projects are the ids of the project areas. */
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Creates a new descriptor without credentials. */
	public RtcBugTrackerConnectorDescriptor() {
		this(null);
	}

	/** Creates a new descriptor with the given credentials. */
	public RtcBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.RTC, credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** The OSLC queries are made per project area, so at least one must be named. */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		checkNotEmpty(getProjects(), "Projects");
	}

	/** Checks that the service catalog of the server can be read with the account. */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new JsonTrackerClient(username, password).get(url + "/oslc/workitems/catalog", "OSLC-Core-Version", "2.0");
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
