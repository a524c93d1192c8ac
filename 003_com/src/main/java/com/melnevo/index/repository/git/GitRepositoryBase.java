package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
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
import org.eclipse.jgit.treewalk.TreeWalk;

/** Base class for Git repositories. */
public abstract class GitRepositoryBase {

	/** Git configuration parameter for the remote URL. */
	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	/** Git configuration subsection for the "origin" remote. */
	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	/** Git configuration section for remote repositories. */
	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/** Connection settings. */
	protected final GitRepositoryConnection connection;

	/** Current location we work with. */
	protected final URL location;

	/** Protocol of current location. */
	protected final EGitProtocol protocol;

	/** The Git repository to crawl. */
	protected final Repository repository;

	/** Reference to the submodule registry to be used. */
	protected final ISubModuleRegistry subModuleRegistry;

	/** Constructor. */
	public GitRepositoryBase(GitRepositoryConnection connection, URL location)
			throws RepositoryException {
		this.connection = connection;
		this.location = location;
		// Called before protocol and repository are assigned, so the registry must not read them
		// at this point.
		this.subModuleRegistry = createSubModuleRegistry();
		protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class,
				location.getProtocol());

		// Must follow the protocol assignment, since setUp switches on it.
		repository = setUp();
	}

	/**
	 * Creates an instance of the sub-module registry this class needs. Note
	 * that this method is called in the constructor, so it must not rely on any
	 * of the final fields being assigned already.
	 */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/** Creates a sub-module repository from the given URL. */
	public Optional<GitSubModuleRepository> createSubModule(String url) {
		try {
			URL subModuleUrl = buildSubModuleUrl(url);
			GitSubModuleRepository repository = new GitSubModuleRepository(
					connection, subModuleUrl);
			repository.synchronize();
			return Optional.of(repository);
		} catch (MalformedURLException | RepositoryException
				| URISyntaxException e) {
			connection.getLogger()
					.warn("Could not open submodule: " + e.getMessage());
			// A submodule that cannot be opened or synchronized is logged and skipped instead of
			// failing the caller.
			return Optional.empty();
		}
	}

	/** Construct the URL of a sub-module given its possibly-relative path. */
	private URL buildSubModuleUrl(String url)
			throws MalformedURLException, URISyntaxException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		if (protocol.isPresent()) {
			// Absolute path
			return new URL(url);
		}

		// The trailing slash makes the last segment of the location a directory. Without it, the
		// relative path would be glued onto that segment's name.
		String baseLocation = StringUtils.ensureEndsWith(
				location.toExternalForm(), "/");
		// Relative submodule URLs resolve against the location as a directory: a location ending
		// in /a/main with "../lib" normalizes to a path ending in /a/lib.
		return new URI(baseLocation + url).normalize().toURL();
	}

	/** Returns the location this repository works with. */
	public URL getLocation() {
		return location;
	}

	/** Returns which (transport) protocol is used. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the connection settings. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/**
	 * Creates the internal repository object depending on the protocol that is
	 * used.
	 */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
		case FILE:
			return setUpFileRepository();

		case HTTP:
		case HTTPS:
			return GitUtils.cloneAndSetUpRepository(getLocalDirectory(),
					location, connection.getCredentials());

		default:
			throw new RepositoryException(
					"Unknown/unsupported protocol: " + protocol);
		}
	}

	/** Sets up the internal repository object for a file repository. */
	protected abstract Repository setUpFileRepository()
			throws RepositoryException;

	/** Returns the local working directory of the Git repository. */
	public abstract File getLocalDirectory();

	/** Initializes and synchronizes all submodules. */
	public void initAndSynchronizeSubModules(Collection<String> revisions,
			int recursionDepth) throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions,
				recursionDepth);
	}

	/**
	 * Synchronizes this repository with its remote, if a remote is configured.
	 */
	public void synchronize() {
		if (!hasRemoteConfiguration()) {
			return;
		}

		try {
			createGit().fetch()
					.setCredentialsProvider(connection.getCredentials()).call();
		} catch (GitAPIException e) {
			// Fetch failures are only logged, and the local repository keeps its previous state.
			connection.getLogger().warn(
					"Could not synchronize repository: " + e.getMessage());
		}
	}

	/** Checks if this repository has a URL that it could update from. */
	private boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			// File repositories are read in place and never fetched.
			return false;
		}
		String remoteUrl = repository.getConfig().getString(
				GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN,
				GIT_CONFIGURATION_PARAMETER_URL);
		// Only the origin remote counts. A repository with other remotes but no origin is never
		// fetched.
		return remoteUrl != null;
	}

	/** Returns the JGit repository object. */
	/* package */ Repository getRepository() {
		return repository;
	}

	/** Returns a JGit client. */
	private Git createGit() {
		return new Git(repository);
	}

	/** Returns all branches. */
	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			// ALL lists remote-tracking branches as well as local ones.
			return createGit().branchList()
					.setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns all commits. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			// Starts from every ref, so commits reachable from any branch or tag are included.
			return createGit().log().all().call();
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@link GitUtils#getCommit(Repository, String)}. */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/** See {@link #getCommit(String)}. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			// Any lookup failure, including an unknown revision, becomes empty.
			return Optional.empty();
		}
	}

	/**
	 * Returns the text content identified by the given commit and path,
	 * decoded as UTF-8. If the path or its contents does not exist, returns
	 * absent.
	 */
	public Optional<String> getTextContent(RevCommit commit, String path)
			throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path);
		if (!raw.isPresent()) {
			return Optional.empty();
		}
		try {
			// Every Java platform supports UTF-8, so the catch below is not expected to run.
			String textContent = new String(raw.get(), "UTF-8");
			return Optional.of(textContent);
		} catch (UnsupportedEncodingException e) {
			throw new RepositoryException("Could not encode as UTF-8");
		}
	}

	/**
	 * Returns the binary content identified by the given commit and path. If
	 * the path or its contents does not exist, returns absent.
	 */
	public Optional<byte[]> getBinaryContent(RevCommit commit, String path)
			throws RepositoryException {
		RevTree tree = commit.getTree();

		TreeWalk treewalk;
		try {
			// forPath returns null when the path is absent. MissingObjectException is a subtype of
			// IOException, so its catch must come first.
			treewalk = TreeWalk.forPath(repository, path, tree);
		} catch (MissingObjectException e1) {
			return Optional.empty();
		} catch (IOException e) {
			throw new RepositoryException("In commit " + commit.toString()
					+ "  the object " + path + " could not be found.",
					e);
		}

		// the path does not exist in the given commit
		if (treewalk == null) {
			return Optional.empty();
		}

		try {
			ObjectId objectId = treewalk.getObjectId(0);
			// Loads the whole object into memory. Objects too large for that raise
			// LargeObjectException.
			byte[] data = repository.open(objectId).getBytes();
			return Optional.of(data);
		} catch (LargeObjectException | IOException e) {
			throw new RepositoryException(
					"Could not load content for path: " + path, e);
		}
	}

	/** {@link GitUtils#getId(Repository, RevCommit, String)}. */
	public Optional<ObjectId> getId(RevCommit commit, String path)
			throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/**
	 * Returns the set of paths in the given commit, prefixed with the base
	 * path, that are included according to the rules of the
	 * {@link GitRepositoryConnection}. Paths from submodules are added as well.
	 * 
	 * @param recursionDepth
	 *            level of indirection we are in while handling submodules. 0 is
	 *            the top-level main repository.
	 */
	public Set<String> crawl(RevCommit commit, String basePath,
			int recursionDepth) throws RepositoryException {
		try {
			Set<String> paths = new HashSet<>();
			TreeWalk treeWalk = GitUtils.createTreeWalk(repository);
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				// basePath is prepended as is, so a non-empty one must end with a separator, e.g.
				// "sub/" + "a.txt" gives "sub/a.txt".
				String newPath = basePath + treeWalk.getPathString();
				// Both the raw file mode and the prefixed path must pass the connection's filters.
				if (connection.isIncludedMode(treeWalk.getRawMode(0))
						&& connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}

			paths.addAll(
					subModuleRegistry.crawl(commit, basePath, recursionDepth));

			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the content identified by the given revision and path. If the
	 * path is not found in this repository, the submodules are consulted.
	 * 
	 * @param recursionDepth
	 *            level of indirection we are in while handling submodules. 0 is
	 *            the top-level main repository.
	 */

	public Optional<byte[]> getContent(String path, String revision,
			int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);

		Optional<byte[]> fileContent = getBinaryContent(commit, path);
		if (fileContent.isPresent()) {
			return fileContent;
		}

		// Submodules are asked only when this repository's tree lacks the path.
		return subModuleRegistry.getContent(path, commit, recursionDepth);
	}

	/** Adds changes to the given change set. */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);
		try {
			// The old side is the parent tree and the new side is the commit tree, so old paths
			// belong to the parent.
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(),
					commit.getTree());
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet,
						branchName, basePath);
			}

			subModuleRegistry.createChangeEntries(commit, parentCommit,
					changeSet, branchName, basePath, recursionDepth);

		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Converts the given diff entry to a change descriptor and adds it. */
	private void createChangeFromDiffEntry(DiffEntry diff,
			RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath) throws RepositoryException {
		Optional<DiffEntry.ChangeType> changeType = connection
				.determineChangeType(diff);
		if (!changeType.isPresent()) {
			// Diffs that the connection maps to no change type are skipped.
			return;
		}

		Optional<String> originPath = prependBasePath(diff.getOldPath(),
				basePath);
		Optional<String> newPath = prependBasePath(diff.getNewPath(), basePath);

		// A deletion has no file on the new side, so only the old path is recorded.
		if (changeType.get().equals(DiffEntry.ChangeType.DELETE)) {
			if (originPath.isPresent()) {
				changeSet.addChange(originPath.get(), ERepositoryChangeType.DELETE);
			}
		} else {
			if (!newPath.isPresent()) {
				// Non-deletions without a new path are skipped.
				return;
			}

			// Stays null for ADD, and for copies or renames whose parent is older than the
			// connection's start timestamp.
			CommitDescriptor originCommit = null;

			switch (changeType.get()) {
			case ADD:
				// nothing else to do
				break;

			case RENAME:
				// delete old path, then add new one
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);

				// $FALL-THROUGH$
			case COPY:
				// like for ADD, but add origin commit
				long originTimestamp = new GitCommitGraphNode(parentCommit)
						.getCommitTimestamp();

				// only reference the origin commit if it is not older than the
				// start timestamp of the connection
				if (originTimestamp >= connection.getStartTimestamp()) {
					// The origin commit carries the current branch name and the parent's
					// timestamp, not the parent's hash. The origin path is still recorded below
					// even when no origin commit is set.
					originCommit = new CommitDescriptor(branchName,
							originTimestamp);
				}
				break;

			case MODIFY:
				// content changed, nothing else to do
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				// Returns early so that an edit does not also get the ADD entry below.
				return;

			default:
				// we should never get here
				throw new RepositoryException(
						"Unexpected change type: " + changeType.get());
			}

			// add change for ADD, RENAME and COPY, with optional source commit
			changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null),
					originCommit);
		}
	}

	/** Returns the base path with the given update path appended. */
	private static Optional<String> prependBasePath(String path,
			String basePath) {
		if (path == null) {
			return Optional.empty();
		}
		// No separator is inserted, so basePath must supply it.
		return Optional.of(basePath + path);
	}

	/** Hash code. */
	@Override
	public int hashCode() {
		return location.hashCode();
	}

	/** Equals. */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			// Equality rests on the location alone, matching hashCode, so instances of different
			// subclasses with the same URL compare equal.
			return location.equals(other.location);
		}
		return false;
	}

}
