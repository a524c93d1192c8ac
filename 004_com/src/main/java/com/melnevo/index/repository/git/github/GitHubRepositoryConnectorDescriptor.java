/*
 * Configures a GitHub repository connector that authenticates as a GitHub App installation instead
 * of a user account. The constructor sets defaults and hides account-based options. init then
 * resolves the configured owner/repository name to an installation, reads the repository's clone
 * URL and an installation token that becomes the git password, and, on project creation only,
 * checks that the requesting user is a collaborator. configureProject creates the merge request
 * index and, when voting is enabled, registers the annotation trigger and a pull request
 * synchronizer. storeConfigurationData records which change retriever trigger belongs to the
 * repository name.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;

import java.io.IOException;
import java.util.EnumSet;
import java.util.OptionalLong;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/** Repository connector descriptor for the GitHub repository connector. */
public class GitHubRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Option name for the config option "Repository name". */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	/**
	 * Holds the full owner/repository form; init splits it into its two parts, while the
	 * collaborator check and the trigger block parameters use it whole.
	 */
	@AConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'example-org/example-repo'.", visibility = EConfigVisibility.DEFAULT)
	private String repositoryName;

	/** Constructor */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB, "https://github.com/", "Reads code from a GitHub project and annotates pull requests.");
		logoUrl = "images/connectors/github.svg";
		keepEmptyCommits = true;
		// 60 * 60 = 3600 seconds, so the default polling interval is one hour.
		pollingIntervalSeconds = 60 * 60;
		autoExpose();

		// These options are hidden because init fills in the URL, username, password and account
		// identifier itself from the GitHub App installation.
		hideOption("Account");
		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	/**
	 * The connector counts as enabled exactly when loading the configured GitHub application from
	 * the server options returns a non-null description.
	 */
	public boolean isEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(serverOptionIndex, null);
		return applicationDescription != null;
	}

	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();

		try {
			serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(serverOptionIndex, ProjectConfigurationException::new);
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);

			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
			String organizationOrUser = parts.getFirst();
			// This local shadows the field and holds only the part after the owner, e.g.
			// 'example-repo' for 'example-org/example-repo'; the field keeps the full name.
			String repositoryName = parts.getSecond();
			long installationId = findInstallationForOrganizationOrUser(organizationOrUser, client, globalStorageSystem);

			GithubMachineManClient.InstallationRepository repository = client.getInstallationRepositories(installationId)
																			 .getRepositoryByName(repositoryName)
																			 .orElseThrow(() -> new ProjectConfigurationException(
																					 "Repository " + repositoryName +
																							 " not found. This either does not exist or the installation is not allowed to access the repository."));

			// The git URL comes from the installation's repository entry rather than being built
			// from the configured name.
			url = repository.getCloneUrl();

			// Authentication uses the installation token of the app as password,
			// together with the fixed user name for token-based git access.
			username = "x-access-token";
			// The password must be set before checkUserIsCollaborator runs, because that method
			// uses it as the OAuth2 token for the collaborator query.
			password = client.getInstallationToken(installationId);
			// A dummy account identifier is sufficient, since the auth is with tokens.
			accountIdentifier = new AccountCredentials("unused-dummy");
			checkUserIsCollaborator(applicationDescription, context);
		} catch (StorageException | ServiceCallException e) {
			// Storage and service call failures are wrapped, so callers of init only have to
			// handle ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Looks up the installation id in the global installation index first. Only on a miss does it
	 * fetch all installations from GitHub, store them as account-name to id pairs and look again.
	 * If the second lookup also misses, configuration fails with a hint to install the app.
	 */
	private static long findInstallationForOrganizationOrUser(String organizationOrUser, GithubMachineManClient client,
															  SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		GitHubInstallationIndex installationIndex = globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class, null);
		OptionalLong installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		installationIndex.addInstallations(client.getAllInstallations()
												 .stream()
												 .map(installation -> Pair.createPair(installation.getAccountName(), installation.getId()))
												 .collect(PairList.toPairList()));

		// Now we check if the installation is available for the organization or user
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);

		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser
				+ ". Maybe you need to install the GitHub App first.");
	}

	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription, ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Only project creation is checked; any other initialization reason skips the collaborator
		// test.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			return;
		}

		// Without a username there is nobody to check, so creation is refused outright instead of
		// skipping the check.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException("May not create GitHub connector from a context without username!");
		}

		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription, ProjectConfigurationException::new);
		client.setOAuth2Token(password);

		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			// Uses the full owner/repository field value, not the shortened local from init, since
			// RepositoryId.createFromId needs both parts.
			if (!collaboratorService.isCollaborator(RepositoryId.createFromId(repositoryName), context.getUsername().get())) {
				throw new ProjectConfigurationException(
						"Your user is not a collaborator for repository " + repositoryName
								+ " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			// I/O errors from the collaborator query are wrapped, and their message is kept in the
			// configuration error.
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// The merge request index is created once per project, so finding it already present means
		// another GitHub connector came first, and this one is rejected.
		if (proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			throw new ProjectConfigurationException("Multiple GitHub connectors not supported!");
		}

		proxy.createProjectIndex(MergeRequestIndex.class);

		if (!votingEnabled) {
			return;
		}

		// copyOf builds a separate set, so adding HISTORY_ANALYSIS here leaves the shared
		// VOTING_RELEVANT_STATES constant unchanged.
		EnumSet<EAnalysisState> votingRelevantStates = EnumSet.copyOf(VOTING_RELEVANT_STATES);
		votingRelevantStates.add(EAnalysisState.HISTORY_ANALYSIS);
		for (EAnalysisState state : votingRelevantStates) {
			proxy.addPostRevisionAnalysisTrigger(state, GitHubPullRequestAnnotationTrigger.class);
		}

		// Reached only when voting is enabled, so projects without voting get no pull request
		// synchronizer.
		createPullRequestSynchronizer(proxy);
	}

	/** Create the pull request synchronizer trigger */
	private void createPullRequestSynchronizer(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(GitHubPullRequestSynchronizer.class);
		// Same parameter name and value as in setCommonParameters, with the full owner/repository
		// name.
		trigger.addBlockParameter("github-repository.name", repositoryName);

		// Runs once per day
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(86400));
		// The trigger is registered under this connector's repository identifier.
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);
		RepositoryToTriggerMappingIndex index = projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// Runs after the base class has stored its data, and maps the full repository name to this
		// connector's change retriever trigger.
		index.insertMapping(repositoryName, changeRetrieverTriggerName);
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitHubContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("github-repository.name", repositoryName);
	}
}
