package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration descriptor for {@link TfsRepositoryConnector}.
 */
public class TfsRepositoryConnectorDescriptor extends AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/**
	 * Default branch name used when branching is disabled.
	 */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/** Error message for when not configuring the default branch when using branching */
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE = "The default branch must be explicitly configured when branching is enabled";

	/** URL to external page for TFS. */
	public static final String TFS_WEBSITE = "http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx";

	/** URL to external logo for TFS. */
	public static final String TFS_LOGO_URL = "images/connectors/tfs.png";

	/** The subfolder to analyze within each branch. */
	@AConfigExposed(name = "Branch path suffix", visibility = EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** Sub paths (relative to the path suffix) in which to look for branches. */
	/* must return the same list as in {@link TfsRepositoryConnector#branchLookupPaths} to avoid validation errors on the client side */
	@AConfigExposed(name = "Branch lookup paths", visibility = EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** Creates a descriptor without credentials and path suffix. */
	public TfsRepositoryConnectorDescriptor() {
		this(null, null);
	}

	/** Creates a descriptor with the given configuration values. */
	public TfsRepositoryConnectorDescriptor(AccountCredentials accountCredentials, String pathPrefix) {
		super(ERepositoryConnector.TFS, TFS_WEBSITE, "Reads files from a Team Foundation Server (TFS) repository.",
				accountCredentials, pathPrefix, TFS_LOGO_URL, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return TfsChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return TfsContentUpdater.class.getName();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// The index name must equal the one passed to renameIndex in setCommonParameters, so the
		// connector's tfs-repository-infos parameter resolves to this project index.
		proxy.createProjectIndex(TfsRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + "tfs-repository-infos");
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(url, "Server");

		// An empty suffix is not passed on, so every folder beneath the branch folder is analyzed.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			trigger.addBlockParameter("branch-suffix.value", branchPathSuffix);
		}
		// Each entry becomes one branch-lookup-path value, which reaches
		// TfsRepositoryConnector.addBranchLookupPath.
		trigger.addBlockParameters("branch-lookup-path.value",
				branchLookupPaths);

		trigger.renameIndex("tfs-repository-infos",
				repositoryIdentifier + "-" + "tfs-repository-infos");
		super.setCommonParameters(trigger);
	}

	@Override
	public void handlePathSuffix() {
		// Nothing to do here. We don't do anything, because we don't prepend anything to the given suffix and
		// therefore don't need to do surgery.
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Server URL and credentials are checked before the path settings.
		TfsConnection.validate(url, username, password);

		String pathPrefix = getPathSuffix();
		// The path suffix must start with the TFS root, e.g. "$/Project/src" passes and
		// "Project/src" is rejected.
		if (StringUtils.isEmpty(pathPrefix) || !pathPrefix.startsWith("$/")) {
			throw new ConnectorValidationException(
					"Please enter the project path into path suffix."
							+ " The format is: $/<PROJECT_NAME>/ followed by a path in the project"
							+ " if you want to limit the analysis to a specific path.");
		}
		// With branching enabled the inherited default "main" is not accepted; the user must set
		// the default branch.
		if (branchingEnabled && StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		}
	}

	/** Returns default value for default branch name. */
	public String getDefaultBranchNameDefaultValue() {
		return DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE;
	}

	@Override
	public String getDefaultBranchName() {
		if (branchingEnabled) {
			// Repeats the validate() rule as an assertion for descriptors that were never
			// validated.
			CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		}
		return super.getDefaultBranchName();
	}
}
