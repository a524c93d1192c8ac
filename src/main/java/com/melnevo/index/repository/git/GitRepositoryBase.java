package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Generic crawler for Git repositories that can wrap independent repositories as well as sub repositories provided by
 * {@code ISubModuleRegistry}.
 */
public abstract class GitRepositoryBase {

	/** Parameter in git configuration file that specifies the URL. */
	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	/** Subsection in git configuration file for the origin remote. */
	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	/**
	 * Section in git configuration file for remote repository.
	 */
	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/**
	 * Supplies credentials, logger, inclusion rules, start timestamp and ref batch count.
	 */
	protected final GitRepositoryConnection connection;

	/** The repository location. */
	protected final URI location;

	/** The protocol to use for accessing the repository. */
	protected final EGitProtocol protocol;

	/** The repository. */
	protected final Repository repository;

	/**
	 * Handles submodules for crawling, content lookup and change entries.
	 */
	protected final ISubModuleRegistry subModuleRegistry;

	/**
	 * Creates the repository for the given location and sets up its working copy.
	 */
	public GitRepositoryBase(GitRepositoryConnection connection, URI location) throws RepositoryException {
		this.connection = connection;
		this.location = location;

		// Runs from the base constructor before repository is assigned and before subclass fields
		// are initialized, so implementations must not depend on either.
		subModuleRegistry = createSubModuleRegistry();

		// An unknown or missing scheme yields null here, so construction fails before any clone or
		// setup is attempted.
		protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());
		if (protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}

		repository = setUp();
	}

	/** Create the registry for Git submodules. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/**
	 * Creates and synchronizes the submodule at the given URL.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url) {
		try {
			URI subModuleUrl = buildSubModuleUrl(url);
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, subModuleUrl);
			repository.synchronize();
			return Optional.of(repository);
		} catch (RepositoryException | URISyntaxException e) {
			// Failures are logged and swallowed, so a broken submodule does not stop the parent
			// repository.
			connection.getLogger().warn("Could not open submodule: " + e.getMessage());
			return Optional.empty();
		}
	}

	/** URLs without a known protocol are resolved relative to this repository's location. */
	private URI buildSubModuleUrl(String url) throws URISyntaxException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		if (protocol.isPresent()) {
			return new URI(url);
		}

		String baseLocation = StringUtils.ensureEndsWith(location.toString(), "/");
		return new URI(baseLocation + url).normalize();
	}

	/** Returns the location to retrieve the repository (URL for remote repositories). */
	public URI getLocation() {
		return location;
	}

	/** Returns the protocol. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Sets up the local working copy. */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
		case FILE:
			return setUpFileRepository();
		case HTTP:
		case HTTPS:
		case SSH:
			return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
		default:
			throw new RepositoryException("Unknown/unsupported protocol: " + protocol);
		}
	}

	/**
	 * Sets up the repository for locations of type {@link EGitProtocol#FILE}.
	 */
	protected abstract Repository setUpFileRepository() throws RepositoryException;

	/**
	 * Returns a safe path name for the given location. This does not replace path separators.
	 */
	protected static String getSafeCloneLocationPath(URI location) {
		// Only ':' and '@' are replaced, so the result can still contain nested directories.
		return location.getPath().replace(':', '-').replace('@', '-');
	}

	/** Return the location in the file system to use for cloning the repository. */
	public abstract File getLocalDirectory();

	/**
	 * Initialize and synchronize all submodules for the given revisions.
	 */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/** Synchronize the repository with its origin. */
	public void synchronize() {
		synchronize(Collections.emptySet());
	}

	/** Synchronize the repository with its origin. */
	public void synchronize(Set<RefSpec> refSpecs) {
		// FILE repositories and clones without an origin URL are never fetched.
		if (!hasRemoteConfiguration()) {
			return;
		}

		try {
			// The timeout of 60 is in seconds.
			FetchCommand fetchCommand = (FetchCommand) (Object) createGit().fetch().setTimeout(60);
			fetchCommand = (FetchCommand) (Object) fetchCommand.setCredentialsProvider(connection.getCredentials());
			GitUtils.addSshCredentials(getLocation(), connection.getCredentials(), fetchCommand);
			// This first fetch uses the remote's configured refspecs; the explicit refspecs are
			// fetched afterwards in batches.
			fetchCommand.call();

			if (refSpecs.isEmpty()) {
				return;
			}

			List<RefSpec> specList = new ArrayList<>(refSpecs);
			// Integer division, so batches may outnumber the configured count: 10 refspecs with 3
			// batches gives size 3 and four fetches of 3, 3, 3 and 1.
			int batchSize = refSpecs.size() / connection.getNumberOfRefBatches();

			// More batches than refspecs would give size 0 and the loop below would never advance,
			// so fall back to one refspec per fetch.
			if (batchSize < 1) {
				batchSize = 1;
				connection.getLogger()
						.warn("Number of Ref Batches larger than number of Refspecs (" + refSpecs.size()
								+ ") to fetch . Falling back to 1 batch.");
			}

			for (int i = 0; i < refSpecs.size(); i += batchSize) {
				// The same command is reused; setRefSpecs replaces the previous batch rather than
				// adding to it.
				fetchCommand.setRefSpecs(specList.subList(i, Math.min(i + batchSize, refSpecs.size()))).call();
			}
		} catch (GitAPIException e) {
			// Fetch failures are only logged, so callers continue with whatever state the local
			// clone already has.
			connection.getLogger().warn("Could not synchronize repository: " + e.getMessage());
		}
	}

	/**
	 * Returns true only for non-FILE protocols whose clone configures a URL for the origin remote.
	 */
	private boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			return false;
		}

		String remoteUrl = repository.getConfig().getString(
				GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN,
				GIT_CONFIGURATION_PARAMETER_URL
		);
		return remoteUrl != null;
	}

	/** Returns the repository. */
	public Repository getRepository() {
		return repository;
	}

	/**
	 * A new Git wrapper is created per call around the shared repository.
	 */
	private Git createGit() {
		return new Git(repository);
	}

	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			// ALL mode lists remote-tracking branches as well as local ones.
			return createGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			// Only refs below the "refs/changes/" prefix are returned.
			return getRepository().getRefDatabase().getRefs("refs/changes/").values();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			return createGit().log().all().call();
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Wrapper for {@link #getCommit(String)} that returns an optional. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			// Every RepositoryException, not only a missing revision, becomes an empty result.
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/** Returns the text content for the given path, decoded as UTF8. */
	public Optional<String> getTextContent(RevCommit commit, String path, ILogger logger) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path, logger);
		if (!raw.isPresent()) {
			return Optional.empty();
		}

		try {
			String textContent = new String(raw.get(), "UTF-8");
			return Optional.of(textContent);
		} catch (UnsupportedEncodingException e) {
			throw new RepositoryException("Could not encode as UTF-8", e);
		}
	}

	public Optional<byte[]> getBinaryContent(RevCommit commit, String path, ILogger logger) throws RepositoryException {
		RevTree tree = commit.getTree();
		try (TreeWalk treewalk = TreeWalk.forPath(repository, path, tree)) {
			// TreeWalk.forPath returns null when the path does not exist in the tree.
			if (treewalk == null) {
				return Optional.empty();
			}

			ObjectId objectId = treewalk.getObjectId(0);
			byte[] data = repository.open(objectId).getBytes();
			return Optional.of(data);
		} catch (MissingObjectException e) {
			return Optional.empty();
		} catch (LargeObjectException e) {
			// Oversized blobs are replaced by a fixed placeholder text instead of failing the
			// whole read.
			logger.error(
					"Encountered large object, returning dummy content. " + "Probably this file should be ignored: "
							+ path, e);
			return Optional
					.of(("This file is too big to retrieve from Git, " + "it should probably be excluded.").getBytes());
		} catch (IOException e) {
			throw new RepositoryException("Could not load content for path '" + path + "' " + "in commit '" + commit
					+ "'", e);
		}
	}

	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/**
	 * Returns the commit for the given revision.
	 * <p>
	 * Throws an exception in case the revision does not exist.
	 */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/**
	 * Retrieves the included paths of a commit, prefixed with the base path, including those of submodules.
	 */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> paths = new HashSet<>();

			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				String newPath = basePath + treeWalk.getPathString();

				// A path must pass both the file-mode filter and the path filter of the
				// connection.
				if (connection.isIncludedMode(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}

			// Submodule paths are merged after this repository's own paths; duplicates collapse in
			// the set.
			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));

			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the content of a file for a commit with a given revision. An empty optional is returned if the revision
	 * does not contain the file.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth, ILogger logger)
			throws RepositoryException {
		RevCommit commit = getCommit(revision);
		Optional<byte[]> fileContent = getBinaryContent(commit, path, logger);
		if (fileContent.isPresent()) {
			return fileContent;
		}
		// Submodules are consulted only when the path is absent from this repository's own tree.
		return subModuleRegistry.getContent(path, commit, recursionDepth, logger);
	}

	/**
	 * Adds change entries to the change set for all changes in a commit relative to its parent. Recursively
	 * retrieves the change entries in sub modules.
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {

		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);

		try {
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), commit.getTree());
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branchName, basePath);
			}

			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branchName, basePath, recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static String sanitizeGitPath(String path) {
		return path.replace('°', '/');
	}

	public void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath) throws RepositoryException {
		// Diffs the connection maps to no change type are skipped entirely.
		Optional<DiffEntry.ChangeType> changeType = connection.determineChangeType(diff);
		if (!changeType.isPresent()) {
			return;
		}

		// A null path from the diff yields an empty optional instead of a path.
		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		// A deletion has only a meaningful old path, so the new path is ignored.
		if (changeType.get().equals(DiffEntry.ChangeType.DELETE)) {
			if (originPath.isPresent()) {
				changeSet.addChange(originPath.get(), ERepositoryChangeType.DELETE);
			}
		} else if (newPath.isPresent()) {

			// Stays null for ADD and for copies whose parent predates the start timestamp.
			CommitDescriptor originCommit = null;

			switch (changeType
					.get()) {
			case MODIFY:
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				return;
			case RENAME:
				// a rename is a deletion of the old path plus a copy to the new path
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
			// Also reached by falling through from RENAME. The origin commit is recorded only if
			// the parent commit is not older than the connection's start timestamp; otherwise the
			// change set drops the origin path.
			case COPY:
				long originTimestamp = new GitCommitGraphNode(parentCommit).getCommitTimestamp();
				if (originTimestamp >= connection.getStartTimestamp()) {
					originCommit = new CommitDescriptor(branchName, originTimestamp);
				}
				break;
			case ADD:
				break;
			default:
				throw new RepositoryException("Unexpected change type: " + changeType.get());
			}

			changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null), originCommit);
		}
	}

	private static Optional<String> prependBasePath(String path, String basePath) {
		if (path == null) {
			return Optional.empty();
		}

		return Optional.of(basePath + path);
	}

	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode depend only on the location, so two instances for the same URI are
		// interchangeable as keys.
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			return location.equals(other.location);
		}
		return false;
	}
}
