package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Imports the content of exported ZIP files into a Git repository: files are written to the work tree, staged and
 * committed with the author and time of the exported changes. On errors the work tree can be reset to the revision
 * the import started from.
 */
public class ZipToGitImporter implements AutoCloseable {

	/** The Git repository. */
	private final Git git;

	/** The revision {@link #resetGit()} returns to; null for the empty repository. */
	private ObjectId resetRevision;

	/** The transformation applied to the paths of imported files. */
	private Function<String, String> pathTransformation = Function.identity();

	/** Opens the Git repository at the given location, creating it if it does not exist. */
	public ZipToGitImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		try {
			if (new File(repositoryLocation, Constants.DOT_GIT).isDirectory()) {
				git = Git.open(repositoryLocation);
			} else {
				git = Git.init().setDirectory(repositoryLocation).call();
			}
		} catch (IOException | GitAPIException e) {
			throw new GitBridgeException("Can not open Git repository at " + repositoryLocation, e);
		}
	}

	/** Returns the work tree of the repository. */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/** Returns whether the repository has no commit yet. */
	public boolean isInitialRepository() throws GitBridgeException {
		return getHead() == null;
	}

	/** Returns the time of the last commit, or the epoch for the empty repository. */
	public Instant getLastCommitTime() throws GitBridgeException {
		ObjectId head = getHead();
		if (head == null) {
			return Instant.EPOCH;
		}
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			RevCommit commit = walk.parseCommit(head);
			return commit.getAuthorIdent().getWhen().toInstant();
		} catch (IOException e) {
			throw new GitBridgeException("Can not read the last commit", e);
		}
	}

	/** Returns the head revision, or null for the empty repository. */
	private ObjectId getHead() throws GitBridgeException {
		try {
			return git.getRepository().resolve(Constants.HEAD);
		} catch (IOException e) {
			throw new GitBridgeException("Can not resolve HEAD", e);
		}
	}

	/** Sets the transformation applied to the paths of imported files. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Returns the path of the imported file with the given path in the work tree. */
	public String transformPath(String path) {
		return pathTransformation.apply(path);
	}

	/** Uses the current head as the revision {@link #resetGit()} returns to. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		resetRevision = getHead();
	}

	/** Stages the files with the given work tree paths (added or changed; deleted ones with {@link #update()}). */
	public void add(List<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		try {
			org.eclipse.jgit.api.AddCommand add = git.add();
			for (String path : paths) {
				add.addFilepattern(path);
			}
			add.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Can not stage files", e);
		}
	}

	/** Stages all changes of the work tree, including deletions. */
	public void update() throws GitBridgeException {
		try {
			git.add().addFilepattern(".").setUpdate(true).call();
			git.add().addFilepattern(".").call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Can not stage the work tree", e);
		}
	}

	/**
	 * Commits the staged changes with the given author, time and message; returns whether a commit was made (there
	 * is nothing to commit if nothing changed, unless empty commits are allowed).
	 */
	public boolean commit(String userName, String email, Instant time, String message, boolean allowEmpty)
			throws GitBridgeException {
		try {
			Status status = git.status().call();
			if (!allowEmpty && status.getAdded().isEmpty() && status.getChanged().isEmpty()
					&& status.getRemoved().isEmpty()) {
				return false;
			}
			PersonIdent author = new PersonIdent(userName, email, java.util.Date.from(time),
					TimeZone.getTimeZone("UTC"));
			git.commit().setAuthor(author).setCommitter(author).setMessage(message).call();
			return true;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Can not commit", e);
		}
	}

	/** Throws an exception if the work tree has changes that were not committed during the import of the file. */
	public void checkCleanWorkTree(String importedFileName) throws GitBridgeException {
		try {
			Status status = git.status().call();
			if (!status.isClean()) {
				throw new GitBridgeException("Work tree not clean after importing " + importedFileName + ": "
						+ status.getUncommittedChanges() + status.getUntracked(), null);
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Can not determine the status of the work tree", e);
		}
	}

	/** Deletes all files of the work tree (not the repository itself). */
	public void deleteWorkTreeContent() throws GitBridgeException {
		File[] files = getWorkTree().listFiles();
		if (files == null) {
			throw new GitBridgeException("Can not list the work tree " + getWorkTree(), null);
		}
		for (File file : files) {
			if (!file.getName().equals(Constants.DOT_GIT)) {
				FileSystemUtils.deleteRecursively(file);
			}
		}
	}

	/** Resets the work tree and index to the reset revision, dropping all uncommitted changes. */
	public void resetGit() throws GitBridgeException {
		try {
			if (resetRevision != null) {
				git.reset().setMode(ResetType.HARD).setRef(resetRevision.name()).call();
			}
			git.clean().setCleanDirectories(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Can not reset the repository", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		git.close();
	}
}
