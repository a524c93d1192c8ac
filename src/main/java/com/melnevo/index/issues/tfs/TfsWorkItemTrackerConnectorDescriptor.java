package com.melnevo.index.issues.tfs;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.JsonTrackerClient;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;

/** Connector descriptor for the work items of TFS (Azure DevOps Server), the account URL naming the collection. */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Creates a new descriptor without credentials. */
	public TfsWorkItemTrackerConnectorDescriptor() {
		this(null);
	}

	/** Creates a new descriptor with the given credentials. */
	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.TFS, credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** Checks that the projects of the collection can be listed with the account. */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new JsonTrackerClient(username, password).get(url + "/_apis/projects?api-version=1.0");
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
