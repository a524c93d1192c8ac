package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides the <code>ls-remote</code> command used to validate a remote Git repository. Some transports need a local
 * repository to run the command from; for these, a temporary empty repository is created and deleted on
 * {@link #close()}.
 */
public class LsRemoteGitProxy implements AutoCloseable {

	/** The temporary local repository, or null if none is used. */
	private final Git localDummy;

	/** The directory of the temporary local repository, or null if none is used. */
	private final File localDummyDirectory;

	/** Constructor. */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) throws IOException, GitAPIException {
		if (createLocalDummy) {
			localDummyDirectory = Files
					.createTempDirectory("ls-remote-" + repositoryIdentifier.replaceAll("[^A-Za-z0-9_-]", "_")).toFile();
			localDummy = Git.init().setDirectory(localDummyDirectory).call();
		} else {
			localDummyDirectory = null;
			localDummy = null;
		}
	}

	/** Returns a new ls-remote command, run from the temporary local repository if there is one. */
	public LsRemoteCommand lsRemote() {
		if (localDummy != null) {
			return localDummy.lsRemote();
		}
		return Git.lsRemoteRepository();
	}

	/** Deletes the temporary local repository. */
	@Override
	public void close() {
		if (localDummy != null) {
			localDummy.close();
			FileSystemUtils.deleteRecursively(localDummyDirectory);
		}
	}
}
