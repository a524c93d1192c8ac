package org.solmerio.engine.index.shared;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Utility class with helper methods for interactions with git.
 */
public class GitUtils {
	/**
	 * The timeout to use for remote operations such as git clone and git fetch.
	 */
	public static final int REMOTE_OPERATION_TIMEOUT_SECONDS = 60;

	/**
	 * Error message passed with the exception if no git directory can be found for
	 * the former pointed to by the respective local-git-project-repository-directory parameter.
	 */
	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	/** The name of the master branch in git. */
	public static final String MASTER_BRANCH = "master";

	/**
	 * Path separator for git branches. Git stores branches with tags, so the name
	 * of a branch "trunk" is "refs/heads/trunk".
	 */
	public static final String SEPARATOR = "/";

	/**
	 * Pattern for the "regular" representation of Git commit hashes to recognize a
	 * string as a commit hash and distinguish it from a branch.
	 * 
	 * @see #isCommitHash(String)
	 */
	public static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{40}$");

	/* Reference to the HEAD revision in GIT */
	public static final String HEAD = "HEAD";

	/**
	 * Looks for an existing GIT repo at the given location, returning the bare repository representation for this location, if it exists.
	 *
	 * @param localGitRepoURI the URI of the local GIT repository which should be searched for.
	 *
	 * @throws RepositoryException when the repository cannot be obtained.
	 *
	 * @return a {@link Repository} object corresponding to the localGitRepoURI.
	 */
	public static Repository getExistingRepository(URI localGitRepoURI) throws RepositoryException {
		File localGitRepo = new File(localGitRepoURI);

		FileRepositoryBuilder builder = new FileRepositoryBuilder();

		File parentObtainedFromLocalGitRepo = localGitRepo.getParentFile();
		if (parentObtainedFromLocalGitRepo != null) {
			// The ceiling at the parent keeps findGitDir from climbing above the given directory,
			// so a working tree that merely encloses it is not picked up.
			builder.addCeilingDirectory(parentObtainedFromLocalGitRepo);
		}
		builder.findGitDir(localGitRepo);

		try {
			if (builder.getGitDir() != null) {
				//git dir is found! this is a cloned repo
				return builder.build();
			}

			// A bare repository has no .git subdirectory, so findGitDir cannot see it. This
			// fallback instead tries every ancestor up to the filesystem root, without the
			// ceiling.
			Optional<Repository> maybeBareRepo = searchForBareRepositoryAlongPath(localGitRepo);
			if(!maybeBareRepo.isPresent()){
				throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath());
			}
			return maybeBareRepo.get();
		} catch (IOException e) {
			throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath(), e);
		}
	}

	private static Optional<Repository> searchForBareRepositoryAlongPath(File repoPath){
		// The first directory that opens as a bare repository wins, so the deepest match along the path is returned.
		// The loop ends at the root, where getParentFile yields null.
		while(true) {
			Repository repo = openBareRepository(repoPath);
			if(repo != null){
				return Optional.of(repo);
			}
			repoPath = repoPath.getParentFile();
			if(repoPath == null){
				return Optional.empty();
			}
		}
	}

	private static Repository openBareRepository(File object) {
		// Missing paths are skipped without calling Git.open. Open failures count as "not a
		// repository" and the walk goes on to the parent.
		if(!object.exists()){
			return null;
		}
		try{
			Repository repository = Git.open(object).getRepository();
			// The repository of a work tree that encloses the path lies above the ceiling.
			if (repository.isBare()) {
				return repository;
			}
			repository.close();
			return null;
		}catch(IOException ex){
			return null;
		}
	}

	/**
	 * Clones the remote git repository at the given location into the given directory and returns a Repository.
	 *
	 * @param localDirectory the local directory of the local git clone.
	 * @param location the location/URL of the remote repository.
	 * @param credentials the credentials object for cloning the repository.
	 *
	 * @return the local repository containing a clone of the remote repository.
	 * @throws RepositoryException when the repository cannot be cloned (for various reasons).
	 */
	public static Repository cloneAndSetUpRepository(File localDirectory, URI location,
			MelnevoGitCredentialsProvider credentials) throws RepositoryException {

		// An existing local repository is reused as is; nothing is fetched here.
		if (localGitCloneExists(localDirectory)) {
			return getExistingRepository(localDirectory.toURI());
		}

		try {
			CloneCommand cloneCommand = Git.cloneRepository();
			// The transport callback must be registered before call(), because the transport is
			// created during the clone.
			addSshCredentials(location, credentials, cloneCommand);
			// The clone is bare, so there is no work tree and getRootPathFromLocalRepository
			// returns the git directory itself.
			return (cloneCommand.setBare(true).setCredentialsProvider(credentials).setURI(location.toString())
					.setTimeout(GitUtils.REMOTE_OPERATION_TIMEOUT_SECONDS)).setDirectory(localDirectory).call()
							.getRepository();
		} catch (GitAPIException e) {
			// A failed clone may leave a partial directory behind. It is removed so a later
			// localGitCloneExists check does not treat it as a usable repository.
			if (localDirectory.exists()) {
				FileSystemUtils.deleteRecursively(localDirectory);
			}
			throw new RepositoryException(e);
		}
	}

	/** Adds the SSH private key authentication method if required to the given command. */
	public static void addSshCredentials(final URI location, final MelnevoGitCredentialsProvider credentials,
			TransportCommand<?, ?> command) {
		// Without a key the command is left untouched, and authentication relies only on the
		// username and password of the provider.
		if (credentials == null || StringUtils.isEmpty(credentials.sshPrivateKey)) {
			return;
		}

		final SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
			@Override
			protected JSch createDefaultJSch(FS fs) throws JSchException {
				JSch jsch = super.createDefaultJSch(fs);

				URIish wrappedUrl;
				try {
					wrappedUrl = new URIish(location.toString());
				} catch (URISyntaxException e) {
					throw new JSchException("Should never happen.", e);
				}

				CredentialItem.Password password = new CredentialItem.Password();
				// The provider's password is used as the passphrase of the private key.
				credentials.get(wrappedUrl, password);

				// The identity is named after the repository URI. Key and passphrase are encoded
				// in the platform default charset.
				jsch.addIdentity(location.toASCIIString(), credentials.sshPrivateKey.getBytes(), null,
						new String(password.getValue()).getBytes());
				return jsch;
			}

			@Override
			protected void configure(OpenSshConfig.Host hc, Session session) {
				// no need to do anything here
			}
		};

		command.setTransportConfigCallback(new TransportConfigCallback() {
			@Override
			public void configure(Transport transport) {
				if (transport instanceof SshTransport) {
					SshTransport sshTransport = (SshTransport) transport;
					sshTransport.setSshSessionFactory(sshSessionFactory);
				}
			}
		});
	}

	/**
	 * Returns <code>true</code> if the local directory contains a Git repository,
	 * <code>false</code> otherwise.
	 *
	 * @param localDir the local Git clone we will check.
	 *
	 * @return true if the local directory basically holds a Git repository.
	 */
	public static boolean localGitCloneExists(File localDir) {
		try {
			return Git.open(localDir) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates a credentials provider for the given credentials. The username and password sanitised
	 * such that null-values get transformed into empty strings before they are stored.
	 */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String userName, String password,
			String sshPrivateKey) {
		// Only username and password are turned into empty strings. The key may stay null, which
		// addSshCredentials treats the same as an empty key.
		return new MelnevoGitCredentialsProvider(StringUtils.emptyIfNull(userName), StringUtils.emptyIfNull(password),
				sshPrivateKey);
	}

	/**
	 * Finds the root directory of the local cloned git repository corresponding to the given URI.
	 *
	 * This method is able to differentiate between instances where the local git repository is a bare repository or
	 * a cloned one, and returns the correspondingly correct root path.
	 *
	 * @param repository the git repository to be used.
	 *
	 * @throws RepositoryException if the root of the local git repository could not be found.
	 *
	 * @return the root path of the local git repository, as a String.
	 */
	public static String getRootPathFromLocalRepository(Repository repository) throws RepositoryException{
		try {
			// A bare repository has no work tree, so its git directory is the root. Canonical
			// paths resolve ".." and symbolic links, so results can be compared.
			if(repository.isBare()) {
				return repository.getDirectory().getCanonicalPath();
			}else{
				return repository.getWorkTree().getCanonicalPath();
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finds the commit taking a branch, a tag or a hash from user input into account.
	 *
	 * @param repository Git's representation of the underlying repository.
	 * @param revisionBranchOrTag branch or tag name as a string.
	 *
	 * @return the Git representation of the commit that matches the user input.
	 */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// Refs take precedence over hashes. findRef resolves short names, e.g. "master" to
			// "refs/heads/master", and getLeaf follows symbolic refs such as HEAD to the branch.
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			// Reached only when no ref matches. ObjectId.fromString expects a full 40-character
			// hex id.
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException | InvalidObjectIdException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Gets the optional objectId of the commit matching the given path. If present, this id is a pseudo hash
	 * for the commit in terms of the path only.
	 *
	 * @param repository 			the git repository.
	 * @param commit 				the commit we want to get the object id of.
	 * @param relevantFilePath		the file path we care about.
	 * @return						the object id as an {@link Optional}.
	 *
	 * @throws RepositoryException	if any occurs problem.
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String relevantFilePath)
			throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, relevantFilePath, commit.getTree())) {
			// forPath yields null when the path is absent in the commit's tree. The returned blob
			// or tree id stays equal across commits whose content at that path is unchanged.
			return walk == null ? Optional.empty() : Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a Formatter for Diffs using disabled output stream
	 * See {@link DisabledOutputStream}
	 *
	 * @param repository repository
	 *
	 * @return created Diff Formatter
	 */
	public static DiffFormatter createDiffFormatter(final Repository repository) {
		// The output is discarded; the formatter is meant for computing diff entries, with rename
		// detection on.
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates a Tree walk filtering for any difference
	 *
	 * @param repository repository
	 *
	 * @return created tree walk
	 */
	public static TreeWalk createTreeWalk(final Repository repository) {
		final TreeWalk treeWalk = new TreeWalk(repository);
		// ANY_DIFF reports only entries that differ between the trees added to the walk. Recursive
		// mode descends into subtrees, so files rather than folders are reported.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Determines the {@link EGitProtocol} from a repository URL. Returns null if the protocol is unknown.
	 */
	public static EGitProtocol getProtocolFromUrl(String repositoryUrl) {
		return EGitProtocol.fromUrl(repositoryUrl).orElse(null);
	}

	/** Returns the timestamp of the given revision in milliseconds (see {@link PersonIdent#getWhen()}) if found or {@link Optional#empty()}. */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// resolve accepts any revision expression and returns null for unknown ones. The time
			// is the committer's, not the author's, in epoch milliseconds.
			ObjectId commitId = repository.resolve(revision);
			if (commitId == null) {
				return Optional.empty();
			}
			RevCommit commit = revWalk.parseCommit(commitId);
			return Optional.of(commit.getCommitterIdent().getWhen().getTime());
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns whether the given string is either the {@value #HEAD} identifier or a Git commit
	 * hash (a 40 char hex string).
	 *
	 * @param revision revision string to check
	 * @return {@code true} if the given string is either the {@value #HEAD} identifier or a
	 *         40-character hex string.
	 */
	public static boolean isCommitHash(String revision) {
		// Only lowercase, full-length hashes match. Abbreviated or uppercase hashes are treated as
		// branch names.
		return revision.equals(HEAD) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/**
	 * Extension of {@link UsernamePasswordCredentialsProvider} to sign usage of a credentials
	 * object AND to provide the SSH private key.
	 */
	public static final class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

		/** The SSH private key */
		private final String sshPrivateKey;

		private MelnevoGitCredentialsProvider(String username, String password, String sshPrivateKey) {
			super(username, password);
			this.sshPrivateKey = sshPrivateKey;
		}

		@Override
		public boolean supports(CredentialItem... items) {
			// Yes/no items are accepted even if the superclass does not support them, so such a
			// prompt does not make the whole request unsupported.
			for (CredentialItem item : items) {
				if (item instanceof CredentialItem.YesNoType) {
					continue;
				}
				if (!super.supports(item)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
			for (CredentialItem item : items) {
				// Every yes/no question is answered "no", and true is returned whatever the
				// superclass reports for the other items.
				if (item instanceof CredentialItem.YesNoType) {
					((CredentialItem.YesNoType) item).setValue(false);
				} else if (!super.get(uri, item)) {
					// the result is ignored
				}
			}
			return true;
		}

		/** Returns the SSH private key of this credentials object. */
		public String getSshPrivateKey() {
			return sshPrivateKey;
		}
	}

	/** Rewrite git@ URLs to "real" URLs to avoid the need for a special URI parser */
	public static String rewriteGitAtUrl(String url) {
		if (url.startsWith("git@")) {
			return "ssh://" + url.replaceFirst(":", "/");
		}
		return url;
	}
}
