package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Provides common functionality regarding Git-Repositories used in ConQuat.
 * 
 */
public class GitUtils {

	/** Constant */
	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	/** Constant */
	public static final String MASTER_BRANCH = "master";

	/** Constant */
	public static final String SEPARATOR = "/";

	/** Pattern for detecting a commit hash */
	public static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{40}$");
	
	/** Constant */
	public static final String HEAD = "HEAD";

	/**
	 * If a repository can be found along the provided path, it will be opened.
	 * 
	 * @param localGitRepoPath
	 *            the absolute path to the local repository
	 * @return the opened repository instance
	 * @throws RepositoryException
	 *             if the repository doesn't exist or cannot be opened
	 */
	public static Repository getExistingRepository(String localGitRepoPath) throws RepositoryException {
		File localGitRepo = new File(localGitRepoPath);
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		File parentFile = localGitRepo.getParentFile();
		if (parentFile != null) {
			// With the parent as ceiling, findGitDir does not use a .git directory found higher up
			// the tree; only the given path is searched.
			builder.addCeilingDirectory(parentFile);
		}
		builder.findGitDir(localGitRepo);
		try {
			if (builder.getGitDir() != null) {
				return builder.build();
			} else {
				// Unlike the non-bare lookup, this fallback climbs through every ancestor up to
				// the file system root.
				Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(localGitRepo);
				if (bareRepo.isPresent()) {
					return bareRepo.get();
				} else {
					throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath());
				}
			}
		} catch (IOException e) {
			// Failures while building the found repository get the same not-found message, with
			// the cause attached.
			throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath(), e);
		}

	}

	/** Searches for a bare repository along the path. **/
	private static Optional<Repository> searchForBareRepositoryAlongPath(File repoPath) {
		while (repoPath != null) {
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			repoPath = repoPath.getParentFile();
		}
		return Optional.empty();
	}

	/** Opens a bare repository. **/
	private static Repository openBareRepository(File repoPath) {
		// A missing directory yields null so the upward search simply continues with the parent.
		if (!repoPath.exists()) {
			return null;
		}

		try {
			// Only a bare repository is returned, so the first bare ancestor wins; the repository
			// of a work tree that encloses the path lies above the ceiling.
			Repository repository = Git.open(repoPath).getRepository();
			if (repository.isBare()) {
				return repository;
			}
			repository.close();
		} catch (IOException e) {
			// ignore missing repo directory
		}
		return null;
	}

	/**
	 * Opens the repository in the local directory if a clone already exists
	 * there, otherwise clones the repository at the given location as a bare
	 * repository into the local directory.
	 * 
	 * @param localDirectory
	 *            the local directory of the clone
	 * @param location
	 *            the location of the remote repository
	 * @param credentials
	 *            the credentials used for cloning
	 * @return the repository
	 * @throws RepositoryException
	 *             if the repository cannot be opened or cloned
	 */
	public static Repository cloneAndSetUpRepository(File localDirectory, URL location, CredentialsProvider credentials)
			throws RepositoryException {
		// An existing clone is reused as is; no fetch happens here.
		if (localGitCloneExists(localDirectory)) {
			return getExistingRepository(localDirectory.getAbsolutePath());
		}
		try {
			return Git.cloneRepository().setBare(true).setCredentialsProvider(credentials)
					.setURI(location.toExternalForm()).setDirectory(localDirectory).call().getRepository();
		} catch (GitAPIException e) {
			// remove the partial clone
			FileSystemUtils.deleteRecursively(localDirectory);
			throw new RepositoryException(e);
		}
	}

	/**
	 * If a non-bare repository exists in the local folder after a clone
	 * operation has finished, a new indexing process should still be able to
	 * index from the same location. This can be reproduced by storing the
	 * transport protocol using the path to the local folder (e.g.,
	 * file://C:/so/my/repo) and the aim is that a file repository in a local
	 * folder can be opened (e.g., C:/so/my/repo).
	 * 
	 * @param localDir
	 *            the local directory to try open the repository
	 * @return true, if the repository could be opened or if the local file
	 *         system folder is a bare repository
	 */
	public static boolean localGitCloneExists(File localDir) {
		try {
			// Whether Git.open succeeds decides the result; any IOException means no repository.
			return Git.open(localDir) != null;
		} catch (IOException e) {
			// no repository was found
		}
		return false;
	}

	/**
	 * Creates a {@link org.eclipse.jgit.transport.CredentialsProvider} instance
	 * based on provided credentials.
	 * 
	 * @param userName
	 *            the user name which gets used
	 * @param password
	 *            the corresponding password
	 * @return the credentials provider instance or null, if credentials are
	 *         invalid
	 */
	public static CredentialsProvider createCredentialsProvider(String userName, String password) {
		// Returns null if either value is empty, so callers must accept a null provider.
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
			return null;
		}
		return new UsernamePasswordCredentialsProvider(userName, password);
	}

	/**
	 * A git clone operation can be non-bare or bare. It depends on the
	 * currently stored location (absolute path) of the local clone if the .git
	 * folder lies in the local repository (non-bare) or more interestingly
	 * (bare), if the .git folder has the same hierarchical level as the local
	 * repository.<br>
	 * Additionally, in case the repository is non-bare, this method will return
	 * a canonicalized path.
	 * 
	 * @param repository
	 *            the local repository
	 * @return an absolute path to the root folder
	 * @throws RepositoryException
	 *             thrown if the repository path is invalid
	 */
	public static String getRootPathFromLocalRepository(Repository repository) throws RepositoryException {
		try {
			// A bare repository has no work tree, so its git directory serves as the root.
			if (repository.isBare()) {
				return repository.getDirectory().getCanonicalPath();
			}
			// Canonical paths resolve symbolic links and "..", so the same repository always
			// yields the same string.
			return repository.getWorkTree().getCanonicalPath();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the commit for the provided revision, branch or tag.
	 * 
	 * @param repository
	 *            the repository
	 * @param revisionBranchOrTag
	 *            the revision, branch or tag name to search for
	 * @return the commit
	 * @throws RepositoryException
	 *             thrown if the commit cannot be parsed from the repository
	 *             (e.g., because the repository is invalid)
	 */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try {
			RevWalk revWalk = new RevWalk(repository);
			// A ref is used so that a tag or branch can be used (in contrast to
			// a plain revision)
			Ref head = repository.getRef(revisionBranchOrTag);
			if (head != null) {
				// getLeaf follows symbolic refs, for example HEAD, to the ref that holds the
				// object id.
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			// No branch or tag has been provided, we treat the argument as a
			// revision
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));

		} catch (IOException | IllegalArgumentException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finds the Blob object for the given file in a tree.
	 * 
	 * @param repository
	 *            the repository
	 * @param commit
	 *            the commit
	 * @param path
	 *            the file
	 * @return the object or <code>empty</code> if the file does not exist in
	 *         the commit
	 * @throws RepositoryException
	 *             if an error occurs
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		try {
			TreeWalk walk = new TreeWalk(repository);
			walk.addTree(commit.getTree());
			walk.setFilter(PathFilter.create(path));
			if (!walk.next()) {
				return Optional.empty();
			}
			// Index 0 is the commit's tree, the only tree added to this walk.
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Configures and returns a DiffFormatter.
	 * 
	 * @param repository
	 *            the repository
	 * @return the configured DiffFormatter
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		// Output is discarded; the formatter is used for computing diff entries, not for printing
		// text.
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		// Pairs a deleted and an added file into a rename when their contents are similar.
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Configures and returns a TreeWalk
	 * 
	 * @param repository
	 *            the repository
	 * @return the configured TreeWalk
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// ANY_DIFF yields only paths that differ between the trees the caller adds; recursion
		// lists files inside subdirectories instead of the subdirectories.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Extracts the protocol from the provided url.
	 * 
	 * @param url
	 *            the url
	 * @return the {@link EGitProtocol} or null if the provided url has an
	 *         invalid format
	 */
	public static EGitProtocol getProtocolFromUrl(String url) {
		try {
			// java.net.URL rejects a plain path like /repos/x, which gives null; a known scheme is
			// matched to the enum ignoring case.
			return EnumUtils.valueOfIgnoreCase(EGitProtocol.class, new URL(url).getProtocol());
		} catch (MalformedURLException e) {
			// Invalid URL
			return null;
		}
	}

	/**
	 * Computes the commit timestamp from the given revision/hash
	 */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try {
			// Accepts any revision expression Git can resolve; null means it names no object.
			ObjectId commitId = repository.resolve(revision);
			if (commitId == null) {
				return Optional.empty();
			}
			
			RevWalk revWalk = new RevWalk(repository);
			RevCommit commit = revWalk.parseCommit(commitId);
			
			// Uses the committer time, not the author time, in milliseconds since the epoch.
			return Optional.of(commit.getCommitterIdent().getWhen().getTime());
		} catch (IOException e) {
			// Read errors and unknown revisions both give empty, so callers cannot tell them
			// apart.
			return Optional.empty();
		}
	}

	/** Returns true if the given revision is a Git commit hash. */
	public static boolean isCommitHash(String revision) {
		// The literal HEAD is accepted alongside full hashes; revision must not be null.
		return revision.equals(HEAD) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}
	

}
