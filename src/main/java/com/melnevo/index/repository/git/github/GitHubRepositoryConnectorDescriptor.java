/*
 * Configures a GitHub connector from its one user-set option, the owner-and-name repository
 * string. init resolves the GitHub App installation for the owner, either from the cached
 * installation index or by refreshing that index from the API. It finds the repository among the
 * installation's repositories and fills the inherited url, username and password with the clone
 * URL and a fresh installation token; on project creation it also checks that the creating user
 * collaborates on the repository. configureProject creates the merge request index and, with
 * voting enabled, adds annotation triggers and a daily pull request synchronizer. The repository
 * name reaches the created triggers as a block parameter and is stored against the change
 * retriever trigger.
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

/**
 * The descriptor for GitHub repository connectors. This inherits most of the
 * implementation from {@link VoteSupportingGitRepositoryConnectorDescriptorBase}.
 * It additionally makes it possible to access the corresponding GitHub
 * repository via REST.
 */
public class GitHubRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The repository name configuration option. */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	/** The repository name including user or organization. */
	@AConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'cqse/melnevo-python-client'.", visibility = EConfigVisibility.DEFAULT)
	private String repositoryName;

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB, ERepositoryConnector.GITHUB.getWebsiteUrl(), ERepositoryConnector.GITHUB.getDescription());

		keepEmptyCommits = true;

		// Polls every 3600 seconds, that is once per hour.
		pollingIntervalSeconds = 3600;

		autoExpose();

		// Hidden after autoExpose has run. init sets the account identifier and the token-based
		// credentials itself.
		hideOption("Account");
		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	/** Returns the readable name of the GitHub connector. */
	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	/** Returns whether a GitHub application is configured. */
	public boolean isEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The configured application is looked up only to test it against null; a non-null
		// description counts as enabled.
		return GitHubUtils.loadConfiguredApplication(serverOptionIndex, null) != null;
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();
		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
					ProjectConfigurationException::new);
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
			GithubMachineManClient githubClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
			// The field holds the full "owner/name", e.g. "cqse/melnevo-python-client". The
			// local variable below shadows it with only the name part. The collaborator check and
			// the trigger parameters still use the full field value.
			Pair<String, String> organizationAndRepository = GitHubClientHelper.splitRepositoryName(repositoryName,
					ProjectConfigurationException::new);
			String organizationOrUser = organizationAndRepository.getFirst();
			String repositoryName = organizationAndRepository.getSecond();

			// Only the owner part is needed here. For "owner/repo", the installation is looked up
			// for "owner" and the repository below for "repo".
			long installationId = findInstallationForOrganizationOrUser(organizationOrUser, githubClient,
					globalStorageSystem);

			// Looks the repository up by its bare name among the installation's repositories. If
			// the installation cannot see it, configuration fails with a message naming the
			// repository.
			GithubMachineManClient.InstallationRepository repository = githubClient
					.getInstallationRepositories(installationId).getRepositoryByName(repositoryName).orElseThrow(
					() -> new ProjectConfigurationException("Repository " + repositoryName + " not found. This"
							+ " either does not exist or the installation is not allowed to access the repository."));

			url = repository.getCloneUrl();
			username = "x-access-token";
			// The token becomes the password for the fixed user "x-access-token". It is fetched on
			// every init, so each initialization stores a fresh token.
			password = githubClient.getInstallationToken(installationId);
			accountIdentifier = new AccountCredentials("unused-dummy");

			// Must run after password is set, because the collaborator check authenticates its API
			// client with that token.
			checkUserIsCollaborator(applicationDescription, context);
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Resolves the installation id for an owner in two tries. The first reads the cached global
	 * installation index. On a miss it fetches all installations of the app, adds each account
	 * name with its id to the index, and looks again. Only if the owner is still unknown does it
	 * fail and tell the user to install the app.
	 */
	private static long findInstallationForOrganizationOrUser(String organizationOrUser, GithubMachineManClient client,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		GitHubInstallationIndex installationIndex = globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class,
				null);
		OptionalLong installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		installationIndex.addInstallations(
				client.getAllInstallations().stream().map(installation -> Pair.createPair(installation.getAccountName(), installation.getId())).collect(PairList.toPairList()));
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		throw new ProjectConfigurationException(
				"No installation found for organization or user " + organizationOrUser + ". Maybe you need to install"
						+ " the GitHub App first.");
	}

	/**
	 * If a project is being created, makes sure that the creating user is a
	 * collaborator on the repository and thus allowed to create a project for it.
	 */
	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// For any other initialization reason the check is skipped entirely; only project creation
		// requires it.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			return;
		}

		// Creation without a username is rejected rather than allowed unchecked.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException(
					"May not create GitHub connector from a context without username!");
		}

		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription,
				ProjectConfigurationException::new);
		// Authenticates with the installation token that init stored in password just before
		// calling this method.
		client.setOAuth2Token(password);
		CollaboratorService service = new CollaboratorService(client);
		try {
			// Checks the full owner/name field value against the requesting user's login. A false
			// result and an I/O error both abort configuration.
			boolean isCollaborator = service
					.isCollaborator(RepositoryId.createFromId(repositoryName), context.getUsername().get());
			if (!isCollaborator) {
				throw new ProjectConfigurationException("Your user is not a collaborator for repository "
						+ repositoryName + " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The inherited configuration runs first. The check below then treats an existing merge
		// request index as a sign of an earlier GitHub connector, since each connector creates
		// that index right after the check.
		super.configureProject(proxy);

		// Only one GitHub connector per project is supported
		if (proxy.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			throw new ProjectConfigurationException("Multiple GitHub connectors not supported!");
		}

		proxy.createProjectIndex(MergeRequestIndex.class);

		if (!votingEnabled) {
			return;
		}

		// Copied so that adding HISTORY_ANALYSIS leaves the shared constant unchanged. Each
		// resulting state gets a post-revision annotation trigger.
		EnumSet<EAnalysisState> votingRelevantStates = EnumSet.copyOf(VOTING_RELEVANT_STATES);
		votingRelevantStates.add(EAnalysisState.HISTORY_ANALYSIS);

		for (EAnalysisState state : votingRelevantStates) {
			proxy.addPostRevisionAnalysisTrigger(state, GitHubPullRequestAnnotationTrigger.class);
		}

		// Reached only with voting enabled, so projects without voting get no synchronizer
		// trigger.
		createPullRequestSynchronizer(proxy);
	}

	/** Creates a trigger that periodically synchronizes all the pull requests. */
	private void createPullRequestSynchronizer(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(GitHubPullRequestSynchronizer.class);
		trigger.addBlockParameter("github-repository.name", repositoryName);
		// 24 * 60 * 60 = 86400 seconds, so the synchronizer runs once a day.
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(24 * 60 * 60));
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);

		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// After the inherited data is stored, maps the full repository name to the change
		// retriever trigger's name in the project's mapping index.
		repositoryToTriggerMappingIndex.insertMapping(repositoryName, changeRetrieverTriggerName);
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitHubContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);

		// Uses the same parameter name the synchronizer trigger gets, so every block set up
		// through the common parameters also receives the full owner/name repository.
		trigger.addBlockParameter("github-repository.name", repositoryName);
	}
}
