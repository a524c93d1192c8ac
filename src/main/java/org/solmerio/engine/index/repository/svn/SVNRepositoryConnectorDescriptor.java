package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Configuration descriptor for {@link SVNRepositoryConnector}: a Subversion repository at the URL of the account and
 * the path suffix, with the main line in "trunk" and the branches below "branches" if branching is enabled.
 */
public class SVNRepositoryConnectorDescriptor extends AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** Whether the targets of svn:externals definitions are read as well. */
	@AConfigExposed(name = "Enable externals", visibility = EConfigVisibility.EXPERT, description = "Whether the targets of svn:externals definitions are read as well.")
	public boolean enableExternals = false;

	/** Patterns of the externals' targets to read. */
	@AConfigExposed(name = "Included externals", visibility = EConfigVisibility.EXPERT, description = "Ant patterns of the targets of externals to read; all if empty.", multilineText = true)
	public final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Constructor. */
	public SVNRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SVN, ERepositoryConnector.SVN.getWebsiteUrl(),
				ERepositoryConnector.SVN.getDescription(), null, null, ERepositoryConnector.SVN.getLogoUrl(),
				SVNRepositoryConnection.MAIN_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return SVNChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return SVNContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultBranchNameDefaultValue() {
		return SVNRepositoryConnection.MAIN_BRANCH_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("externals.enabled", String.valueOf(enableExternals));
		trigger.addBlockParameters("externals-include.pattern", externalsIncludePatterns);
	}

	/** Validates the options and that the repository can be read with the account. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		try {
			SVNRepositoryConnector connector = new SVNRepositoryConnector();
			connector.connectionIdentifier = getRepositoryIdentifier();
			connector.startDateOrRevision = startRevision;
			connector.endDateOrRevision = endRevision;
			connector.createConnection(url, username, password, new SimpleLogger()).close();
		} catch (RepositoryException e) {
			throw new ConnectorValidationException("Could not read the Subversion repository at " + url + ": "
					+ e.getMessage(), e);
		}
	}
}
