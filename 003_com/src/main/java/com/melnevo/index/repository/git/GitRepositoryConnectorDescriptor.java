package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URL;
import java.util.Collection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;

/**
 * Configures a Git repository.
 * 
 */
public class GitRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/**
	 * Joined with the branch name to form the full ref name, e.g. "develop" becomes
	 * "refs/heads/develop", which is compared against the remote head refs.
	 */
	private static final String REFERENCE_HEAD_PREFIX = "refs/heads/";

	/** BlockId for the content updater */
	public static final String GIT_CONTENT_UPDATER = "com.melnevo.index.repository.git.GitContentUpdater";

	/** BlockId for the change retriever */
	public static final String GIT_CHANGE_RETRIEVER = "com.melnevo.index.repository.git.GitChangeRetriever";

	/**
	 * Used both as the field's initial value and as the fallback for an empty branch in
	 * setCommonParameters.
	 */
	private static final String DEFAULT_BRAMCH_NAME = "master";

	/** The name of the git remote repository branch. */
	@AConfigExposed(name = "Branch Name", description = "The name of the git remote repository branch. If not provided, the "
			+ DEFAULT_BRAMCH_NAME + " branch will be used.")
	private String branchName = DEFAULT_BRAMCH_NAME;

	/** Whether submodules are analyzed transparently. */
	@AConfigExposed(name = "Include Submodules", description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.EXPERT)
	private boolean includeSubModules = false;

	/** The maximum recursion depth of nested submodules. */
	@AConfigExposed(name = "Submodule recursion depth", description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.EXPERT)
	private int subModuleRecursionDepth = 10;

	/** Constructor */
	public GitRepositoryConnectorDescriptor() {
		super("Git", "http://git-scm.com/",
				"Reads files from a Git repository. Only local non-bare repositories are supported.", null, null);
		// Added to the inherited exclude patterns before autoExpose runs.
		branchExcludePatterns.add("_anon.*");
		autoExpose();
	}

	/** Constructor (for tests) */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String branchName) {
		// Delegates to the default constructor so that the description and exclude pattern are set
		// before the test values overwrite the fields.
		this();
		this.accountIdentifier = accountIdentifier;
		this.branchName = branchName;
	}

	/** Constructor (for tests) */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String branchName,
			String startRevision, String endRevision) {
		this(accountIdentifier, branchName);
		this.startRevision = startRevision;
		this.endRevision = endRevision;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Fails on a missing URL before the base class does any project configuration.
		checkNotEmpty(url, "URL");
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The index name is prefixed with the repository identifier so that each connector gets
		// its own index; setCommonParameters renames the block's index to the same composed name,
		// so both must stay in sync.
		proxy.createIndex(repositoryIdentifier + "-" +
				"git-repository-infos", GitRepositoryInfoIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("repository.url", url);
		trigger.addBlockParameter("suffix.url-suffix", pathSuffix);
		trigger.addBlockParameter("project-id.value", getProjectId());
		String finalBranchName = branchName;

		/* If no branch name is configured, the default master branch name is used */
		if(StringUtils.isEmpty(branchName)){
			finalBranchName = DEFAULT_BRAMCH_NAME;
		}
		trigger.addBlockParameter("git-repository.branch", finalBranchName);

		// Values are passed as strings, e.g. the default depth 10 becomes "10".
		trigger.addBlockParameter("include-sub-modules.value", Boolean.toString(includeSubModules));
		trigger.addBlockParameter("sub-module-recursion-depth.value", Integer.toString(subModuleRecursionDepth));
		trigger.renameIndex("git-repository-infos",
				repositoryIdentifier + "-" + "git-repository-infos");

		super.setCommonParameters(trigger);
	}

	/** Returns the block name of the change retriever. */
	protected String getChangeRetrieverBlockName() {
		return GIT_CHANGE_RETRIEVER;
	}
	
	/** Returns the block name of the content updater. */
	protected String getContentUpdaterBlockName() {
		return GIT_CONTENT_UPDATER;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateUrl();
		try {
			switch (GitUtils.getProtocolFromUrl(url)) {
			case FILE:
				GitUtils.getExistingRepository(new URL(url).getFile());
				break;
			case HTTP:
				validateRemoteRepository(true);
				break;
			case HTTPS:
				validateRemoteRepository(false);
				break;
			default:
				CCSMAssert.fail("Unsupported protocol!");
				break;
			}
		} catch (Exception e) {
			// Every failure, including a missing remote branch or an unknown protocol, reaches the
			// caller as a ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	/** Returns whether the given revision is a valid Git revision. */
	protected boolean validateRevision(String revision) {
		// Only "HEAD" or a full 40-character lowercase hex hash passes; abbreviated hashes and
		// branch names are rejected.
		return GitUtils.isCommitHash(revision);
	}

	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// The proxy is closed by try-with-resources even when the branch check throws.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			Collection<Ref> headReferences = proxy
					.lsRemote()
					.setCredentialsProvider(GitUtils.createCredentialsProvider(username, password))
					.setRemote(new URL(url).toExternalForm())
					.setHeads(true)
					.call();

			if(!doesRemoteGitBranchExist(branchName, headReferences)) {
				throw new RepositoryException(String.format("The Git remote repository branch[%s] does not exists.",
						branchName));
			}
		}
	}

	/**
	 * An empty branch name counts as missing, so remote validation fails rather than falling back
	 * to master.
	 */
	private static boolean doesRemoteGitBranchExist(String branchName, Collection<Ref> headReferences) {
		if(StringUtils.isEmpty(branchName)) {
			return false;
		}

		String referenceHeadBranch = REFERENCE_HEAD_PREFIX + branchName;

		for(Ref headReference : headReferences) {
			// The full ref name must match exactly, including case.
			if(headReference.getName().equals(referenceHeadBranch)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * There are three cases: an empty URL is rejected; a URL with no recognized protocol is
	 * treated as a local path that must exist; and a URL with a recognized protocol must contain
	 * more than the bare prefix.
	 */
	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URL!");
		} else if (!isValidProtocol(url)) {
			if (!new File(url).exists()) {
				throw new ConnectorValidationException(
						"URL must be an absolute path or start with file:// or http:// or https://");
			}
			url = "file://" + url;
		} else {
			if (isEmptyUrl(url)) {
				throw new ConnectorValidationException(String
						.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", url));
			}
		}
	}

	private static boolean isEmptyUrl(String repositoryUrl) {
		for (EGitProtocol gitProtocol : EGitProtocol.values()) {
			// Each prefix is the lowercased enum constant name followed by "://", and it is
			// compared against the lowercased URL.
			String urlPrefix = gitProtocol.name().toLowerCase() + "://";
			if (urlPrefix.equals(repositoryUrl.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isValidProtocol(String repositoryUrl) {
		// getProtocolFromUrl returns null for a malformed URL, so such a URL is treated as a local
		// path.
		EGitProtocol protocol = GitUtils.getProtocolFromUrl(repositoryUrl);
		return protocol != null;
	}

}
