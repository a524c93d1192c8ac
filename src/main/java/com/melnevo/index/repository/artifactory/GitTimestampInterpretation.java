/*
 * Maps a git commit hash to its commit time by looking it up in a local repository. The repository
 * is opened once in the constructor from the credentials' uri and is released by close, which
 * ArtifactoryRepositoryInfo.close calls.
 */
package com.melnevo.index.repository.artifactory;

import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/** Interprets the timestamp using GIT. */
public class GitTimestampInterpretation implements ITimestampInterpretation {

	/** Git repository. */
	private final Repository repository;

	/** Constructor */
	public GitTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		// Only file URLs pass; any other protocol fails at construction.
		if (GitUtils.getProtocolFromUrl(credentials.uri) != EGitProtocol.FILE) {
			throw new RepositoryException(
					"Only local (file url) git repositories supported for timestamp lookup!");
		}
		try {
			// The credentials' URL is converted to a URI and must point to a repository that
			// already exists.
			repository = GitUtils.getExistingRepository(UrlUtils.convertUriFromUrl(credentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public long interpretTimestamp(String value) throws RepositoryException {
		// An unknown hash leaves the Optional empty and is reported as an exception.
		return GitUtils.getTimestampFromRevision(repository, value)
				.orElseThrow(() -> new RepositoryException("Could not find git revision '" + value + "'"));
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		repository.close();
	}
}
