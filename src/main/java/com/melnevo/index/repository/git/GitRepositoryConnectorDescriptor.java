/*
 * Holds the user-facing Git connector settings and turns them into project configuration. init
 * resolves the optional SSH key from the server options and passes the URL through
 * GitUtils.rewriteGitAtUrl. validate checks the URL's form, then either opens the repository
 * locally or runs ls-remote, and confirms that the default branch exists. configureProject
 * requires a URL, createIndexes adds a per-repository info index, and setCommonParameters writes
 * the block parameters that GitRepositoryConnector's annotated fields read back. validateUrl can
 * change url, so later steps see the changed value.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Git Repository Connector Descriptor
 */
public class GitRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/**
	 * Prefix of local branch refs; a branch name is matched against this prefix plus the name.
	 */
	private static final String REFERENCE_HEAD_PREFIX = "refs/heads/";

	/**
	 * These exposed settings reach the connector in two ways: through its descriptor-based
	 * constructor and through the block parameters written by setCommonParameters.
	 */
	@AConfigExposed(name = "Include Submodules", description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	@AConfigExposed(name = "Submodule recursion depth", description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	@AConfigExposed(name = "SSH Private Key ID", description = "The ID of the SSH private key to use when connecting to the server. Must match the ID of a Git Private Key configured under Admin > Settings > System Accounts.", visibility = EConfigVisibility.ADVANCED)
	private String privateKeyId;

	/** Private key option, resolved in {@link #init(ConfigurationInitializationContext)} */
	private GitPrivateKeyOption privateKeyOption;

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// super.init runs before the key lookup, and an unknown key id fails configuration here
		// rather than later during validation.
		super.init(context);

		if (!StringUtils.isEmpty(privateKeyId)) {
			try {
				privateKeyOption = ServerOptionRegistry.getInstance()
						.getServerMultiOption("git.privatekey", privateKeyId,
								GitPrivateKeyOption.class, serverOptionIndex);
			} catch (StorageException e) {
				throw new ProjectConfigurationException(
						"Could not find private key for id '" + privateKeyId + "'.");
			}
		}
		// The URL is rewritten on each init, after the key lookup, so later validation sees the
		// rewritten form.
		this.url = GitUtils.rewriteGitAtUrl(this.url);
	}

	public GitRepositoryConnectorDescriptor() {
		// The public no-arg path fixes the type to GIT and then calls autoExpose, which the
		// protected constructor alone does not call.
		this(ERepositoryConnector.GIT, "http://git-scm.com/",
				"Reads files from a Git repository. Local repositories as well as remote repositories using Https and SSH are supported.");
		autoExpose();
	}

	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type, String url, String description) {
		// "master" goes to the base as the default branch, and every constructor chains here, so
		// the "_anon.*" branch exclude is always added.
		super(type, url, description, null, null, "images/connectors/git.svg", "master");
		this.branchExcludePatterns.add("_anon.*");
	}

	/** Creates a new Git connector descriptor with the given account name. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier) {
		this();
		this.accountIdentifier = accountIdentifier;
	}

	/** Creates a new Git connector descriptor with the given account name and custom name of the main branch. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String defaultBranchName) {
		this();
		this.accountIdentifier = accountIdentifier;
		// Overrides the "master" default set through this().
		this.defaultBranchName = defaultBranchName;
	}

	/** Creates a new Git connector descriptor with the given account name and revision or date range. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String startRevision,
			String endRevision) {
		// Revisions are stored as given; validateRevision accepts only commit hashes.
		this(accountIdentifier);
		this.startRevision = startRevision;
		this.endRevision = endRevision;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Checks the URL before any base configuration runs.
		checkNotEmpty(url, "URL");

		super.configureProject(proxy);
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// Named by repository id plus "-git-repository-infos", so id "core" gives
		// "core-git-repository-infos" and several Git repositories in one project get separate
		// indexes.
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + "git-repository-infos");
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Parameter names and attributes come from GitRepositoryConnector's constants, so its
		// annotated fields pick these values up; booleans and ints are passed as strings, for
		// example a depth of 10 as "10".
		trigger.addBlockParameter(GitRepositoryConnector.PROJECT_ID_PARAMETER_NAME,
				"value", getProjectId());

		trigger.addBlockParameter(GitRepositoryConnector.INCLUDE_SUB_MODULES_PARAMETER_NAME,
				"value", Boolean.toString(includeSubModules));

		trigger.addBlockParameter(GitRepositoryConnector.SUB_MODULE_RECURSION_DEPTH_PARAMETER_NAME,
				"value", Integer.toString(subModuleRecursionDepth));

		// privateKeyId goes under the "id" attribute and is null when no key is configured.
		trigger.addBlockParameter(GitRepositoryConnector.GIT_SSH_PRIVATE_KEY_PARAMETER_NAME,
				GitRepositoryConnector.ID_ATTRIBUTE_NAME, privateKeyId);

		// Maps the connector's fixed "git-repository-infos" parameter to the per-repository index
		// created in createIndexes; the two names must stay in sync.
		trigger.renameIndex("git-repository-infos",
				repositoryIdentifier + "-" + "git-repository-infos");

		super.setCommonParameters(trigger);
	}

	protected String getChangeRetrieverBlockName() {
		// Block names are the fully qualified class names of the Git change retriever and content
		// updater.
		return GitChangeRetriever.class.getName();
	}

	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Order matters here: validateUrl may prepend the file prefix to url, and the protocol
		// switch then reads that updated value.
		super.validate();
		validateUrl();
		try {
			switch (GitUtils.getProtocolFromUrl(url)) {
			case FILE:
				validateLocalRepository();
				break;
			// SSH and HTTP run ls-remote with a local dummy repository; HTTPS runs it without one.
			case SSH:
			case HTTP:
				validateRemoteRepository(true);
				break;
			case HTTPS:
				validateRemoteRepository(false);
				break;
			default:
				CCSMAssert.fail("Unsupported protocol!");
			}
		} catch (Exception e) {
			// Every failure, including a missing branch, is wrapped in a
			// ConnectorValidationException; an ls-remote answer containing an HTML doctype is
			// reported as the URL not being the repository root.
			String message = e.getMessage();

			if (message.contains("invalid advertisement of <!DOCTYPE html>")) {
				message = String.format("'%s' must be the root of a Git repository.", url);
			}
			throw new ConnectorValidationException(message, e);
		}
	}

	/**
	 * Validate repository branch directly available at {@link #url}.
	 */
	private void validateLocalRepository() throws RepositoryException, URISyntaxException {
		// Opens the repository at the file URL and checks the default branch against all of its
		// refs, not only the heads.
		Repository repository = GitUtils.getExistingRepository(UrlUtils.convertUriFromUrl(url));
		validateGitBranchReferenceExist(defaultBranchName, repository.getAllRefs().values());
	}

	protected boolean validateRevision(String revision) {
		// Only commit hashes count as valid Git revisions.
		return GitUtils.isCommitHash(revision);
	}

	/**
	 * Validate repository branch on the remote repo specified by {@link #url}.
	 *
	 * @param createLocalDummy
	 *            whether the ls-remote proxy creates a local dummy repository.
	 */
	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// try-with-resources closes the proxy even when validation throws.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(url, proxy);
		}
	}

	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException, IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {
		// Combines username and password with the private key text when init resolved a key
		// option; otherwise the key passed is null.
		LsRemoteCommand lsRemote = proxy.lsRemote();
		String privateKey = null;
		if (privateKeyOption != null) {
			privateKey = privateKeyOption.privateKey;
		}

		GitUtils.MelnevoGitCredentialsProvider credentialsProvider = GitUtils.createCredentialsProvider(username,
				password, privateKey);
		// SSH credentials are attached from the parsed URL before the call; setHeads(true) limits
		// the result to branch refs.
		GitUtils.addSshCredentials(new URI(url), credentialsProvider, lsRemote);
		Collection<Ref> headReferences = lsRemote.setCredentialsProvider(credentialsProvider).setRemote(url).setHeads(true)
				.call();
		validateGitBranchReferenceExist(defaultBranchName, headReferences);
	}

	/**
	 * Validates the given branch name exists among the given head references
	 */
	private void validateGitBranchReferenceExist(String branchName, Collection<Ref> headReferences)
			throws RepositoryException {
		// An empty name is rejected before any comparison.
		if (StringUtils.isEmpty(branchName)) {
			throw new RepositoryException("Default branch name may not be empty!");
		}
		// Matching is exact and case-sensitive, so branch "main" matches only "refs/heads/main";
		// the first match returns.
		String referenceHeadBranch = REFERENCE_HEAD_PREFIX
				+ branchName;
		for (Ref headReference : headReferences) {
			if (headReference.getName().equals(referenceHeadBranch)) {
				return;
			}
		}

		throw new RepositoryException(
				String.format("The branch '%s' does not exist in the repository '%s'", branchName, url));
	}

	/** Validates {@link #url}. Adds {@link EGitProtocol#FILE} prefix if applicable. */
	private void validateUrl() throws ConnectorValidationException {
		// There are three outcomes: after a known protocol prefix, the remaining path must be
		// non-empty; an existing local path gets the file prefix written back into url; anything
		// else fails with a list of every supported prefix.
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URL!");
		}

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		if (protocol.isPresent()) {
			String path = StringUtils.stripPrefix(url, protocol.get().getUrlPrefix());
			if (StringUtils.isEmpty(path)) {
				throw new ConnectorValidationException(
						String.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", url));
			}
		} else {
			if (new File(url).exists()) {
				url = EGitProtocol.FILE.getUrlPrefix() + url;
			} else {
				throw new ConnectorValidationException(
						"URL must be an absolute path or start with one of "
								+ StringUtils.concat(Arrays.asList(EGitProtocol.values()).stream()
										.map(p -> p.getUrlPrefix()).collect(Collectors.toList()), ", "));
			}
		}
	}

	/**
	 * Default branch name for Git, the same "master" passed to the base constructor.
	 */
	protected String getDefaultBranchNameDefaultValue() {
		return "master";
	}

	/** Returns whether submodules should be transparently analyzed. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns ID of the private key used to authenticate. */
	public String getPrivateKeyId() {
		return privateKeyId;
	}

	/** Returns the recursion depth when analyzing submodules */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}
}
